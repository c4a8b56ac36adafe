package com.dalmevex.flashcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image cards keep their picture in the set file as one line of Base64 text (PNG, no line breaks).
 */
public class ImageUtil {
    private static final String TAG = "ImageUtil";
    private static final int MAX_SIZE = 512;

    public static String convert(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Returns null when the string is not an encoded image.
     */
    public static Bitmap convert(String base64String, boolean scaled) {
        try {
            byte[] bytes = Base64.decode(base64String, Base64.NO_WRAP);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            return (scaled && bitmap != null) ? scale(bitmap) : bitmap;
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "convert: not an image");
            return null;
        }
    }

    public Bitmap getBitmapFromUri(Uri uri, boolean scaled, Context context) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            return (scaled && bitmap != null) ? scale(bitmap) : bitmap;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap scale(Bitmap bitmap) {
        float ratio = (float) MAX_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (ratio >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), true);
    }
}
