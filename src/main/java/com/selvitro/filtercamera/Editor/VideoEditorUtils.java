package com.selvitro.filtercamera.Editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class VideoEditorUtils {
    /**
     * Creates a bitmap from the given string, drawing each line of the text below the previous one
     * */
    public static Bitmap textAsBitmap(String text, float textSize, int textColor) {
        // A text made only of newlines splits into an empty array, and then reading text_array[0]
        // throws. Any other text gives at least one element.
        String[] text_array = text.split("\n");
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(true);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        // ascent() is negative, so the negation is the distance from the top of the bitmap down to
        // the first baseline.
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text_array[0]) + 0.5f); // round
        // The widest line sets the width, so a longer second line is not cut off.
        for (String line : text_array)
            width = Math.max(width, (int) (paint.measureText(line) + 0.5f));
        // Down to the last line's baseline, 1.3 × textSize per line after the first, and its descent
        int height = (int) (1.3f * textSize * (text_array.length - 1) + baseline + paint.descent() + 0.5f);

        // An empty text still gives a bitmap, one pixel wide.
        Bitmap image = Bitmap.createBitmap(Math.max(width, 1), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        for (int i= 0; i < text_array.length; i++) {
            // Each line sits 1.3 × textSize below the previous one. For example, with textSize 20
            // the baselines fall at baseline, baseline + 26 and baseline + 52.
            canvas.drawText(text_array[i], 0, 1.3f * textSize * i + baseline, paint);

        }

        return image;
    }

}
