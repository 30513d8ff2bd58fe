package com.braviza.filmizaade.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    private static final String TAG = "*** BitmapUtils";

    /**
     * Decodes a picture stored in the app's assets.
     *
     * @return the bitmap, or null when the asset cannot be read
     */
    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        // Null comes back both when the asset cannot be opened and when BitmapFactory cannot
        // decode its bytes. Only the first case is logged.
        try {
            InputStream inputStream = context.getAssets().open(filePath);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bitmap;
        } catch (IOException e) {
            Log.e(TAG, "Cannot read asset " + filePath + ": " + e.getMessage());
            return null;
        }
    }
}
