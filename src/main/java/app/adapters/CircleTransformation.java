/*
 * Picasso transformation that centre-crops a bitmap to a square and paints it as an anti-aliased
 * circle on a new bitmap of the same side.
 */
package app.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransformation implements Transformation {
    @Override public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // Offsets are halved below to centre the crop. A 200x120 source gives size 120 and xoffset
        // 80, so the square starts at x=40, y=0.
        int xoffset = (source.getWidth() - size);
        int yoffset = (source.getHeight() - size);
        Bitmap squaredBitmap = Bitmap.createBitmap(source, xoffset/2, yoffset/2, size, size);
        if (squaredBitmap != source) {
            source.recycle();
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        // The circle's centre coordinates and radius are all half the side, so the circle touches
        // all four edges of the square.
        float r = size/2f;
        canvas.drawCircle(r, r, r, paint);
        squaredBitmap.recycle();
        return bitmap;
    }





    /**
     * Picasso uses this key to tell transformed results apart in its cache.
     */
    @Override public String key() {
        return "circle";
    }
}
