/*
 * Rasterises one font glyph into a square bitmap drawable, sized in dp and coloured from a colour
 * resource. It uses the context returned by a4.e_2.a() and a typeface loaded on the first call and
 * cached in a static field.
 */
package com.elbetec.praxis_app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Draws glyphs of the Material Icons font (assets/fonts) as drawables.
 */
public class Icons {

    private static Typeface font;

    public static Drawable getIcon(String glyph, float sizeDp, int colorResId) {
        Context context = a4.e_2.a();
        if (font == null) font = Typeface.createFromAsset(context.getAssets(), "fonts/MaterialIcons-Regular.ttf");
        // dp to pixels: with sizeDp 24 and density 2.0 the bitmap is 48 by 48 pixels.
        int size = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(font);
        paint.setTextSize(size);
        paint.setColor(ContextCompat.getColor(context, colorResId));
        paint.setTextAlign(Paint.Align.CENTER);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The baseline is the centre minus half of ascent plus descent; ascent is negative, so the
        // glyph's visual middle lands on the bitmap's middle.
        new Canvas(bitmap).drawText(glyph, size / 2f, size / 2f - (metrics.ascent + metrics.descent) / 2f, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
