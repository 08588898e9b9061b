package io.dcloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Badges drawn for the widgets, which can only show bitmaps, not shapes made at run time.
 */
public class WidgetColorUtil {

    /**
     * The text on a rounded badge of the given colour, in black on a light colour and white on a
     * dark one.
     */
    public static Bitmap getRoundedTextBitmap(Context context, String text, int color) {
        float density = context.getResources().getDisplayMetrics().density;
        float padding = 6 * density;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(12 * density);
        textPaint.setColor(Color.luminance(color) > 0.5f ? Color.BLACK : Color.WHITE);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        int width = (int) Math.ceil(textPaint.measureText(text) + 2 * padding);
        int height = (int) Math.ceil(metrics.descent - metrics.ascent + padding);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(color);
        canvas.drawRoundRect(new RectF(0, 0, width, height), height / 2f, height / 2f, background);
        canvas.drawText(text, padding, (height - metrics.ascent - metrics.descent) / 2f, textPaint);
        return bitmap;
    }
}
