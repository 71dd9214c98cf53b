/*
 * Clips a bitmap to a rounded rectangle inset by a margin, for Glide loads. transform paints the
 * source through a shader into a transparent bitmap of the same size, taken from Glide's pool. The
 * radius and margin feed the disk cache key, equals and hashCode alike, so two instances with
 * equal values share cached results.
 */
package com.selvitro.filtercamera.Animations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Rounds the corners of a picture by radius, drawing it inside a transparent margin.
 */
public class RoundedCornersTransformation extends BitmapTransformation {

    private static final String ID = "com.selvitro.filtercamera.Animations.RoundedCornersTransformation";
    private final int mRadius;
    private final int mMargin;

    public RoundedCornersTransformation(Context context, int radius, int margin) {
        mRadius = radius;
        mMargin = margin;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // The result keeps the source size rather than outWidth and outHeight. pool.get, unlike
        // getDirty, returns a bitmap cleared to transparent, so the margin and the cut corners
        // stay see-through.
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader maps source pixels one to one from the canvas origin, so the picture is
        // cropped by the margin, not scaled. For 200x100 with margin 10 and radius 20, the drawn
        // area is (10,10)-(190,90) with 20-pixel corners.
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawRoundRect(new RectF(mMargin, mMargin, width - mMargin, height - mMargin), mRadius, mRadius, paint);
        return bitmap;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Radius and margin are part of the key, so each setting is cached apart.
        messageDigest.update((ID + mRadius + "," + mMargin).getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundedCornersTransformation && ((RoundedCornersTransformation) o).mRadius == mRadius
                && ((RoundedCornersTransformation) o).mMargin == mMargin;
    }

    @Override
    public int hashCode() {
        return (ID + mRadius + "," + mMargin).hashCode();
    }
}
