package com.velbevex.arventosdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws the label shown under a map object: its text, one line per line of the text, on a
 * rounded box; a cluster's label is white on blue, an object's dark on white.
 */
public class LabelMaker {
    private static LabelMaker mInstance;
    private final float mDensity;

    private LabelMaker(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public static void init(Context context) {
        mInstance = new LabelMaker(context.getApplicationContext());
    }

    public static LabelMaker instance() {
        return mInstance;
    }

    public Bitmap make(boolean isCluster, String text) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(12 * mDensity);
        textPaint.setColor(isCluster ? Color.WHITE : Color.rgb(33, 33, 33));
        String[] lines = (text == null ? "" : text).split("\r?\n");
        float padding = 4 * mDensity;
        float lineHeight = textPaint.getFontSpacing();
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, textPaint.measureText(line));
        }
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(width + 2 * padding),
                (int) Math.ceil(lines.length * lineHeight + 2 * padding), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxPaint.setColor(isCluster ? Color.rgb(21, 101, 192) : Color.WHITE);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), padding, padding, boxPaint);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], padding, padding + (i + 1) * lineHeight - textPaint.descent(), textPaint);
        }
        return bitmap;
    }
}
