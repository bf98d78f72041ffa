/*
 * Binds poster rows from a cursor into card views of a RecyclerView list, filling each card's
 * text, colours, image pager and three buttons. onBindViewHolder reads one cursor row, turns its
 * bracketed gps and pics strings into arrays, and captures them with the poster id in click
 * listeners. The call button queues a sync request and then opens the dialer. The more button
 * builds a popup whose MySimpleAdapter offers report, share and map actions for that same row.
 * Status names come from a static table filled in the constructor, and report texts from one
 * filled in the static initializer.
 */
package com.calvovex.poster.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.calvovex.poster.R;
import com.calvovex.poster.sync.SyncHelper;
import com.calvovex.poster.ui.FeedbackActivity;
import com.calvovex.poster.ui.MapActivity;
import com.calvovex.poster.ui.ViewPagerActivity;
import com.calvovex.poster.ui.widgets.indicator.CirclePageIndicator;
import com.calvovex.poster.util.ImageLoader;
import com.calvovex.poster.util.LogUtils;
import com.calvovex.poster.util.PrefUtils;
import com.calvovex.poster.util.ShareManager;
import com.calvovex.poster.widget.PaginationCursorAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Row adapter whose ViewHolder caches each card's child views. The popup fields and colorIndex
 * belong to the adapter instance and are shared by every row it binds.
 */
public class PosterCursorAdapter extends PaginationCursorAdapter<PosterCursorAdapter.ViewHolder> {
  private static final String TAG = LogUtils.makeLogTag(PosterCursorAdapter.class);

  /**
   * After the constructor this holds only the last map added to mDropDownData, because a fresh map
   * is assigned on each loop pass.
   */
  Map<String, Integer> mResMap;
  /**
   * One map per popup action, each with the single key "id" mapped to an icon drawable, in the
   * same order as dropDownResIds.
   */
  List<Map<String, Integer>> mDropDownData;

  Context mContext;
  ImageLoader mImageLoader;
  /**
   * A single popup for the whole adapter, rebuilt by populatePopupWindow each time a more button
   * opens it, so it always carries the id and gps of the row last tapped.
   */
  PopupWindow mPopWindow;
  ListView mPopupList;
  /**
   * Static, so every adapter instance reads and refills the same status code to name table.
   */
  private static SparseArray<String> statusArray;

  /**
   * Backgrounds cycled through for status 2 cards; the wrap check in onBindViewHolder relies on
   * this length.
   */
  private static final int[] colorResIds = {
      R.drawable.poster_card_bg1,
      R.drawable.poster_card_bg2,
      R.drawable.poster_card_bg3,
      R.drawable.poster_card_bg4,
      R.drawable.poster_card_bg5,
      R.drawable.poster_card_bg6,
      R.drawable.poster_card_bg7,
      R.drawable.poster_card_bg8
  };

  /**
   * The order here fixes the popup positions that MySimpleAdapter.getView switches on: 0 is
   * report, 1 is share, 2 is map.
   */
  private static final int[] dropDownResIds = {
      R.drawable.ic_report_error,
      R.drawable.ic_share,
      R.drawable.ic_map
  };

  /**
   * Maps report menu item ids to the string resource sent as feedback content; something_to_say
   * and iam_so_cool are handled in the listener without reaching the lookup.
   */
  private static SparseIntArray reportStrResMap;

  static {
    if(reportStrResMap == null) {
      reportStrResMap = new SparseIntArray(5);
    }
    reportStrResMap.put(R.id.not_recruit_any_more, R.string.report_not_recruit_anymore);
    reportStrResMap.put(R.id.liar, R.string.report_liar);
    reportStrResMap.put(R.id.agent, R.string.report_agent);
    reportStrResMap.put(R.id.something_to_say, R.string.report_something_to_say);
    reportStrResMap.put(R.id.iam_so_cool, R.string.report_iam_so_cool);
  }

  public PosterCursorAdapter(Context context, Cursor c, int flags) {
    super(context, c, flags);
    mContext = context;
    mImageLoader = new ImageLoader(mContext);
    mDropDownData = new ArrayList<Map<String, Integer>>();
    Resources res = mContext.getResources();

    // The two arrays are paired by index, so the name array must be at least as long as the code
    // array or the fill loop below throws.
    String[] statusNameArray = res.getStringArray(R.array.status_name_array);
    int[] statusCodeArray = res.getIntArray(R.array.status_code_array);

    if(statusArray == null) {
      statusArray = new SparseArray<String>(statusCodeArray.length);
    }

    for (int dropDownResId : dropDownResIds) {
      mResMap = new HashMap<String, Integer>();
      mResMap.put("id", dropDownResId);
      mDropDownData.add(mResMap);
    }
    // Put overwrites existing keys, so building a second adapter rewrites the same entries rather
    // than adding duplicates.
    for (int i = 0; i < statusCodeArray.length; i ++) {
      statusArray.put(statusCodeArray[i], statusNameArray[i]);
    }
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, Cursor cursor) {
    if (cursor != null) {

      // colorIndex is one counter for the whole adapter, not the row position, and it advances only
      // for status 2 cards. Those cards therefore cycle through the eight backgrounds in bind
      // order, so a card rebound after scrolling may get a different colour.
      if(colorIndex == colorResIds.length) {
        colorIndex = 0;
      }

      final String id = cursor.getString(cursor.getColumnIndex("poster_id"));
      final String shopName = cursor.getString(cursor.getColumnIndex("poster_shop_name"));
      final String location = cursor.getString(cursor.getColumnIndex("poster_location"));
      final String distance = cursor.getString(cursor.getColumnIndex("poster_distance"));
      final int status = cursor.getInt(cursor.getColumnIndex("poster_status"));

      final String telephone = cursor.getString(cursor.getColumnIndex("poster_position_telephone"));
      final String gpsString = cursor.getString(cursor.getColumnIndex("poster_gps"));
      final String picsString = cursor.getString(cursor.getColumnIndex("poster_pics"));

      // Drops the first and last character and splits on commas, so "[a,b]" gives {"a", "b"},
      // while "[]" gives one empty string. The column must be non-null and at least two characters
      // long.
      final String[] gps = gpsString.substring(1, gpsString.length() - 1).split(",");

      final String[] pics = picsString.substring(1, picsString.length() - 1).split(",");

      long date;
      LogUtils.LOGV(TAG, "View Container tag position: " + colorIndex);

      // Cards with any status other than 2 get the plain background, dark text, a visible status
      // label and the created date. Status 2 cards instead use the verify date and a cycled
      // background.
      if(status != 2) {
        date = cursor.getLong(cursor.getColumnIndex("poster_created"));
        holder.viewContainer.setBackgroundResource(R.drawable.poster_card_bg0);
        holder.shopName.setTextColor(mContext.getResources().getColor(R.color.body_text_1));
        holder.distance.setTextColor(mContext.getResources().getColor(R.color.body_text_1));
        holder.location.setTextColor(mContext.getResources().getColor(R.color.body_text_1));
        holder.created.setTextColor(mContext.getResources().getColor(R.color.body_text_1));
        holder.status.setTextColor(mContext.getResources().getColor(R.color.body_text_1));
        holder.status.setVisibility(View.VISIBLE);
        // A code missing from statusArray yields null here, which leaves the label empty.
        holder.status.setText(statusArray.get(status));
        holder.divider.setVisibility(View.GONE);
      } else {
        date = cursor.getLong(cursor.getColumnIndex("poster_verify_date"));
        // Post-increment uses the current index, then advances it; for example, index 7 picks the
        // eighth background and the next bind wraps to 0 through the check above.
        holder.viewContainer.setBackgroundResource(colorResIds[colorIndex++ % colorResIds.length]);
        holder.status.setVisibility(View.GONE);
        // The divider only shows when there is a distance to separate from the neighbouring text.
        if(distance == null || distance.isEmpty()) {
          holder.divider.setVisibility(View.GONE);
        } else {
          holder.divider.setVisibility(View.VISIBLE);
        }
      }

      // Shown relative to now at minute resolution, for example "5 minutes ago".
      holder.created.setText(DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
      holder.shopName.setText(shopName);
      holder.distance.setText(distance);
      holder.location.setText(location);

      // The listener captures this row's final id and telephone, so a recycled holder gets a fresh
      // listener on every bind.
      holder.call.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Bundle args = new Bundle();
          Map<String, String> params = new HashMap<String, String>();
          params.put("poster_id", id);
          params.put("device_token", PrefUtils.getDeviceTokenGuid(mContext));

          // The sync request, naming the API path and JSON params, is queued before the dialer
          // opens, so the helped count is sent even if the user never places the call.
          args.putString("arg_api_name", "/api/poster/add_helped");
          args.putString("arg_params", new Gson().toJson(params));
          SyncHelper.requestManualSync(mContext, args);

          Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telephone));
          mContext.startActivity(intent);
        }
      });

      // Opens the full-screen pager with this row's parsed picture array.
      holder.cardView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(mContext, ViewPagerActivity.class);
          intent.putExtra("posters", pics);
          mContext.startActivity(intent);
        }
      });

      holder.more.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Acts as a toggle: a second tap on any row's more button closes the open popup instead
          // of opening another.
          if (mPopWindow != null && mPopWindow.isShowing()) {
            mPopWindow.dismiss();
          } else {
            populatePopupWindow(holder.cardView, id, gps);
            mPopWindow.showAsDropDown(holder.more);
          }
        }
      });


      // A new pager adapter is made on every bind, so the pager always shows the current row's
      // pictures.
      PosterPagerAdapter adapter = new PosterPagerAdapter(mContext, pics);
      holder.pager.setOffscreenPageLimit(1);
      holder.pager.setAdapter(adapter);
      holder.pageIndicator.setViewPager(holder.pager);
    }
  }

  /**
   * Left empty, so a change in the cursor's content triggers nothing in this class.
   */
  @Override
  protected void onContentChanged() {
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_poster, parent, false);
    return new ViewHolder(v);
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout viewContainer;

    public CardView cardView;
    public ViewPager pager;
    public TextView shopName;
    public TextView distance;
    public TextView created;
    public TextView status;
    public CirclePageIndicator pageIndicator;
    public TextView location;
    public ImageButton call;
    public ImageButton more;
    public View divider;

    public ViewHolder(View v) {
      super(v);

      cardView = (CardView) v.findViewById(R.id.card_container);
      viewContainer = (RelativeLayout) v.findViewById(R.id.view_container);
      pager = (ViewPager) v.findViewById(R.id.pager);
      pageIndicator = (CirclePageIndicator) v.findViewById(R.id.pager_indicator);
      shopName = (TextView) v.findViewById(R.id.shop_name);
      distance = (TextView) v.findViewById(R.id.distance);
      created = (TextView) v.findViewById(R.id.created);
      location = (TextView) v.findViewById(R.id.location);
      status = (TextView) v.findViewById(R.id.status);
      call = (ImageButton) v.findViewById(R.id.phone_call);
      more = (ImageButton) v.findViewById(R.id.more);
      divider = v.findViewById(R.id.divider);
    }
  }

  /**
   * Inflates the list layout and creates a new focusable popup around it. The popup's list adapter
   * receives this row's id and gps together with the popup itself, so a tapped action can dismiss
   * it.
   */
  private void populatePopupWindow(ViewGroup parent, String id, String[] gps) {
    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    View custom = inflater.inflate(R.layout.list_view, parent, false);
    mPopupList = (ListView) custom.findViewById(R.id.list_view);

    mPopWindow = new PopupWindow(custom, ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        true
    );
    mPopWindow.setFocusable(true);

    mPopupList.setAdapter(new MySimpleAdapter(mContext, mDropDownData, R.layout.popup_item_view,
        new String[]{}, new int[]{}, id, gps, mPopWindow));
    // Measures the list with unspecified size specs before the fixed width and height from
    // resources replace the wrap_content size.
    mPopupList.measure(0, 0);

    // use fixed dimensions from resources instead of the wrap_content size
    mPopWindow.setWidth(mContext.getResources().getDimensionPixelSize(
        R.dimen.drop_down_menu_width));
    mPopWindow.setHeight(mContext.getResources().getDimensionPixelSize(
        R.dimen.drop_down_menu_total_height
    ));
    // A background drawable is set together with outside touchability so that touches outside the
    // popup dismiss it.
    mPopWindow.setBackgroundDrawable(new BitmapDrawable());
    mPopWindow.setOutsideTouchable(true);
  }

  /**
   * Advanced only by status 2 cards and wrapped back to 0 at the top of onBindViewHolder.
   */
  int colorIndex = 0;

  /**
   * The empty from and to arrays give SimpleAdapter nothing to bind; getView sets each icon and
   * click action itself, using the row's id, gps and popup passed in.
   */
  public static class MySimpleAdapter extends SimpleAdapter {
    LayoutInflater inflater = null;
    Context mContext;
    String mId;
    String[] mGps;
    PopupWindow mPopupWindow;

    public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data,
                           int resource, String[] from, int[] to, String id, String[] gps,
                           PopupWindow popupWindow) {
      super(context, data, resource, from, to);
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mContext = context;
      mId = id;
      mGps = gps;
      mPopupWindow = popupWindow;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.popup_item_view, parent, false);
      }

      // The cast holds because the outer adapter fills the data list with HashMap instances.
      HashMap<String, Integer> data = (HashMap<String, Integer>) getItem(position);

      ImageButton item = (ImageButton) convertView.findViewById(R.id.popup_item);
      item.setImageResource(data.get("id"));
      item.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Chooses the action by list position, which follows the order of dropDownResIds.
          switch (position) {
            case 0:
              final Bundle args = new Bundle();
              final Map<String, String> params = new HashMap<String, String>();
              new BottomSheet.Builder(mContext, R.style.BottomSheet_StyleDialog)
                  .title(mContext.getString(R.string.choose_reason)).sheet(R.menu.report)
                  .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // iam_so_cool closes the sheet with no request, and something_to_say hands
                      // the poster id to the feedback screen.
                      if (which == R.id.iam_so_cool) {
                        return;
                      } else if (which == R.id.something_to_say) {
                        Intent intent = new Intent(mContext, FeedbackActivity.class);
                        intent.putExtra("poster_id", mId);
                        mContext.startActivity(intent);
                      } else {
                        // Every remaining reason sends its report string as content with the
                        // poster id, and the device token goes under the key "username".
                        params.put("content", mContext.getResources().
                            getString(reportStrResMap.get(which)));
                        params.put("poster_id", mId);
                        params.put("username", PrefUtils.getDeviceTokenGuid(mContext));
                        args.putString("arg_api_name", "/api/poster/feedback");
                        args.putString("arg_params", new Gson().toJson(params));
                        SyncHelper.requestManualSync(mContext, args);
                      }
                    }
                  }).show();
              break;
            case 1:
              // Shares a fixed title and text together with a detail address built from this
              // poster's id.
              ShareManager.getInstance().share(mContext,
                  mContext.getString(R.string.share_title),
                  mContext.getString(R.string.share_content),
                  "http://poster.example/api/poster/detail?poster_id=" + mId);
              break;
            case 2:
              Intent intent = new Intent(mContext, MapActivity.class);
              intent.putExtra("gps", mGps);
              // Index 1 is logged as latitude and index 0 as longitude; fewer than two parts logs
              // an error line, but the map screen is started anyway.
              LogUtils.LOGD(TAG, mGps != null && mGps.length >= 2 ? (
                  "Latitude is: " + mGps[1] + ", Longitude is: " + mGps[0]) : "GPS INFO ERROR!");
              mContext.startActivity(intent);
              break;
            default:
              break;
          }
          // Runs after every action, including report, so the popup closes as soon as the bottom
          // sheet opens.
          mPopupWindow.dismiss();
        }
      });

      return convertView;
    }
  }
}
