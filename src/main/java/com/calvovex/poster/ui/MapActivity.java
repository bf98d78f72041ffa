package com.calvovex.poster.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvovex.poster.R;

/**
 * Shows a poster's place from the "gps" extra, longitude first, and hands it to a map app as a geo:
 * uri.
 */
public class MapActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        setTitle(R.string.title_map);
        String[] gps = getIntent().getStringArrayExtra("gps");
        final String longitude = gps[0].trim();
        final String latitude = gps[1].trim();
        ((TextView) findViewById(R.id.location)).setText(latitude + ", " + longitude);
        findViewById(R.id.open_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latitude + "," + longitude)));
            }
        });
    }
}
