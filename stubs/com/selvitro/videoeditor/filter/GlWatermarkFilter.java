/*
 * Stand-in for the video renderer library com.selvitro.videoeditor, which cannot run here: only the
 * members that the app calls. The stand-in renderer keeps a filter's settings but does not apply them.
 */
package com.selvitro.videoeditor.filter;

import android.graphics.Bitmap;

public class GlWatermarkFilter extends GlFilter {

    public enum Position {
        LEFT_TOP
    }

    private final Bitmap bitmap;
    private final Position position;

    public GlWatermarkFilter(Bitmap bitmap, Position position) {
        this.bitmap = bitmap;
        this.position = position;
    }
}
