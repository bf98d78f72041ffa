/*
 * Rewrites image files in place. Each of the three transforms decodes the file down to fit a box,
 * optionally draws a watermark drawable on it, and writes JPEG back over the same path. Each
 * returns false when the file can't be decoded or written. decodeScaled sizes the image in two
 * steps, a power-of-two sample while decoding and an exact scale afterwards, and write does the
 * final encode. copyBitmapFile is a separate step that copies content from a uri into a local
 * file.
 */
package com.calvovex.poster.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compresses and watermarks image files in place.
 */
public class ImageUtils {

    /**
     * Scales the image down to fit width x height, keeping its shape, and writes it back as JPEG.
     */
    public static boolean compress(String path, int width, int height, int quality) {
        Bitmap bitmap = decodeScaled(path, width, height);
        // Decoding finishes before write opens the file, which truncates it, so one path can be
        // both read and overwritten.
        return bitmap != null && write(bitmap, path, quality);
    }

    /**
     * Compresses the image and draws the watermark over all of it.
     */
    public static boolean watermark(Context context, String path, int drawableRes, int width, int height, int quality) {
        Bitmap bitmap = decodeScaled(path, width, height);
        if (bitmap == null) return false;
        Bitmap mark = BitmapFactory.decodeResource(context.getResources(), drawableRes);
        // The null source rect takes the whole mark and stretches it to the image's size, whatever
        // its shape.
        new Canvas(bitmap).drawBitmap(mark, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
        return write(bitmap, path, quality);
    }

    /**
     * Compresses the image and draws the watermark at its right bottom corner, at most a quarter of
     * the image wide.
     */
    public static boolean watermarkAtRightBottom(Context context, String path, int drawableRes, int width, int height, int quality) {
        Bitmap bitmap = decodeScaled(path, width, height);
        if (bitmap == null) return false;
        Bitmap mark = BitmapFactory.decodeResource(context.getResources(), drawableRes);
        // An image 1000 wide with a mark 300 wide gives side 250, drawn into a 250 by 250 square
        // at the corner; the square target stretches a mark that isn't square.
        int side = Math.min(mark.getWidth(), bitmap.getWidth() / 4);
        new Canvas(bitmap).drawBitmap(mark, null, new Rect(bitmap.getWidth() - side, bitmap.getHeight() - side,
                bitmap.getWidth(), bitmap.getHeight()), null);
        return write(bitmap, path, quality);
    }

    public static void copyBitmapFile(Context context, Uri uri, String path) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Can't open " + uri);
        OutputStream out = new FileOutputStream(path);
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end; the check also stops on 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams close even when copying fails.
            in.close();
            out.close();
        }
    }

    /**
     * A mutable bitmap of the file that fits width x height, or null when the file is no image.
     */
    private static Bitmap decodeScaled(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // This bounds-only pass allocates no pixels; a zero or negative size means the file isn't
        // a readable image.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample while the next halving still covers the box: 4000x3000 into 1000x1000
        // stops at 2, since 4000/4 = 1000 passes but 3000/4 = 750 fails.
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;
        // Capping at 1 keeps small images from growing; continuing the example, 2000x1500 scales
        // by 0.5 to 1000x750.
        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
        // Sizes are kept at least 1 px, because createScaledBitmap rejects zero.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // Canvas needs a mutable bitmap, so an immutable result is copied.
        return scaled.isMutable() ? scaled : scaled.copy(Bitmap.Config.ARGB_8888, true);
    }

    private static boolean write(Bitmap bitmap, String path, int quality) {
        try {
            OutputStream out = new FileOutputStream(path);
            // quality runs from 0 to 100; the result is false when the encoder fails.
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.close();
            return written;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
