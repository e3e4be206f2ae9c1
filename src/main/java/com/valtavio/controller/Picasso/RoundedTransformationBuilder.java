/*
 * The setters store values on the builder and return it for chaining. build copies them into
 * finals, so later builder calls don't change a Transformation already built. Each transform
 * paints the source through a BitmapShader into a new ARGB_8888 bitmap of the same size,
 * optionally strokes a border over it, and recycles the source.
 */
package com.valtavio.controller.Picasso;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.squareup.picasso.Transformation;

/**
 * Builds a Picasso Transformation that clips the image to a rounded rectangle (or an oval) and
 * draws a border along the edge. Sizes given in dp are converted with the system's metrics.
 */
public class RoundedTransformationBuilder {

    /**
     * Taken from Resources.getSystem(), so dp sizes use the device's display metrics rather than
     * any Context's.
     */
    private final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    private float cornerRadius = 0;
    private float borderWidth = 0;
    private int borderColor = Color.BLACK;
    private boolean oval = false;

    public RoundedTransformationBuilder borderColor(int color) {
        borderColor = color;
        return this;
    }

    public RoundedTransformationBuilder borderWidthDp(float width) {
        // The value is stored in pixels. For example, 2 dp on a density of 3.0 is stored as 6.
        borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, displayMetrics);
        return this;
    }

    public RoundedTransformationBuilder cornerRadiusDp(float radius) {
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, displayMetrics);
        return this;
    }

    public RoundedTransformationBuilder oval(boolean oval) {
        this.oval = oval;
        return this;
    }

    public Transformation build() {
        // Snapshot of the builder's settings; the anonymous Transformation below captures these
        // finals.
        final float radius = cornerRadius;
        final float border = borderWidth;
        final int color = borderColor;
        final boolean isOval = oval;
        return new Transformation() {

            @Override
            public Bitmap transform(Bitmap source) {
                Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                // The rect is inset by half the border so a stroke centred on its edge stays
                // inside the bitmap. With border 6 on a 100x100 image, the rect spans 3 to 97.
                RectF rect = new RectF(border / 2, border / 2,
                        source.getWidth() - border / 2, source.getHeight() - border / 2);

                Paint image = new Paint(Paint.ANTI_ALIAS_FLAG);
                image.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                // The image is filled first and the border drawn after, so the stroke covers the
                // picture's outer rim.
                draw(canvas, rect, image);

                // A zero width skips the stroke, because Paint treats stroke width 0 as a hairline
                // and would still draw a line.
                if (border > 0) {
                    Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
                    edge.setStyle(Paint.Style.STROKE);
                    edge.setStrokeWidth(border);
                    edge.setColor(color);
                    draw(canvas, rect, edge);
                }
                // Picasso wants the source recycled when a new bitmap is returned.
                source.recycle();
                return output;
            }

            private void draw(Canvas canvas, RectF rect, Paint paint) {
                // Oval ignores the corner radius. With a radius of 0, drawRoundRect gives square
                // corners.
                if (isOval)
                    canvas.drawOval(rect, paint);
                else
                    canvas.drawRoundRect(rect, radius, radius, paint);
            }

            @Override
            public String key() {
                // Every setting is part of the key, so Picasso's cache keeps differently shaped or
                // bordered results apart. Anything that changes the output must be added here.
                return "rounded(radius=" + radius + ", border=" + border + ", color=" + color
                        + ", oval=" + isOval + ")";
            }
        };
    }
}
