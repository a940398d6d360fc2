/*
 * Picasso transformation that builds a new ARGB_8888 bitmap the size of the source and paints the
 * source into it through a clamped BitmapShader. Only the rounded rectangle is filled, so the
 * margin strip and the corners stay transparent. key() includes both values, so instances with
 * different settings are cached separately.
 */
package it.lannorio.localnews.transformations;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Draws the image with rounded corners of the given radius, inset by margin on every side.
 */
public class RoundedCornersTransformation implements Transformation {
    public final int radius;
    public final int margin;

    public RoundedCornersTransformation(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Example: a 100 by 80 source with margin 4 fills the rectangle from 4,4 to 96,76, with
        // corners of the given radius.
        new Canvas(bitmap).drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);
        // The source is recycled because a new bitmap is returned in its place.
        source.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        return "RoundedTransformation(radius=" + radius + ", margin=" + margin + ")";
    }
}
