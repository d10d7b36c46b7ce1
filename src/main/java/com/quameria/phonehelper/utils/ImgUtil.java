package com.quameria.phonehelper.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.quameria.phonehelper.media.Photo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImgUtil {

    /**
     * A bitmap of the image at uri whose longest side is near size; null when it isn't an image.
     */
    public static Bitmap getThumbnail(Context context, Uri uri, int size) throws IOException {
        return new Photo(context).getThumbnail(uri, size);
    }

    /**
     * Scales the bitmap to width x height and gives it as JPEG of the given quality in Base64.
     */
    public static String compressBitmapToBase64(Bitmap bitmap, int quality, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        String base64 = toBase64(scaled, Bitmap.CompressFormat.JPEG, quality);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        return base64;
    }

    /**
     * The bitmap as PNG in Base64, or null for no bitmap.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        return toBase64(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    private static String toBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
