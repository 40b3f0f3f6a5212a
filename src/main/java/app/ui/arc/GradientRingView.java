/*
 * Draws progress as an arc centred on a chosen rotation angle, with an optional inner arc behind
 * it and text drawn last. The arc's angle is the central angle cut off by a chord at a distance
 * from the centre that moves from +radius to -radius as progress goes from 0 to 100. onSizeChanged
 * fixes the square bounds and the radius, then derives the inner bounds, the angles and the shader
 * in that order, because updateAngles reads both radius and thickness. The setters only change
 * inputs and recompute; draw reads the stored bounds, angles and paints.
 */
package app.ui.arc;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import host.ViewHost;
import scheme.ColorScheme;

public class GradientRingView extends ArcProgressBase implements ThicknessAdjustable {

    /**
     * Half the shorter view side in pixels, set in onSizeChanged and read by updateAngles.
     */
    private float radius;
    /**
     * The angle the progress arc is centred on; startAngle is derived from it in updateAngles, not
     * the other way round.
     */
    private float rotation;
    /**
     * Sweep of the inner arc, chosen in updateAngles from the thickness.
     */
    private float sweepAngle;

    public GradientRingView(ViewHost v) {
        super(v);
        initialize();
    }

    public GradientRingView(ViewHost v, TypedArray ta) {
        super(v, ta);
        initialize();
    }

    @Override
    public void onSizeChanged(int width, int height,int ow,int oh,int px,int py) {
        RectF r=bounds;
        int x = width/2;
        int y = height/2;
        radius = Math.min(width,height)/2f;
        r.set(x - radius,y - radius,x + radius,y + radius);
        updateInnerBounds();
        updateAngles();
        createShader(r);
        updateLayout();
    }

    @Override
    public void setColorScheme(ColorScheme scheme) {
        if (scheme == null) {
            progressColors = null;
            trackColors = null;
            innerColors = null;
            colorScheme = null;
            basePaint.setColor(baseColor);
            innerPaint.setColor(innerColor);
            progressPaint.setColor(progressColor);
            view.postInvalidate();
        }else{
            colorScheme = scheme;
            createAnimators();
            updateColor(progress);
            view.postInvalidate();
        }
    }

    /**
     * Set the rotation in degrees; the arc is centered on it.
     *
     * @param secondaryRotation Degrees
     */
    @Override
    public void setRotation(float secondaryRotation) {
        if (rotation == secondaryRotation) return;
        rotation = secondaryRotation;
        updateAngles();
    }

    /**
     * Set the thickness, the inset of the inner arc from the bounds.
     *
     * @param secondaryWidth the thickness in pixels
     */
    @Override
    public void setThickness(int secondaryWidth) {
        if (!hasInnerArc) return;
        if (thickness == secondaryWidth) return;
        thickness = secondaryWidth;
        updateInnerBounds();
        updateAngles();
    }

    @Override
    void initialize() {
        super.initialize();
        // Seeds rotation from the start angle left by base initialization, so the arc is first
        // centred on that angle.
        rotation = startAngle;
    }

    @Override
    public void draw(Canvas canvas) {
        if (hasInnerArc) {
            canvas.drawArc(innerBounds, startAngle, sweepAngle, false, innerPaint);
        }
        canvas.drawArc(bounds, startAngle, progressSweep, false, progressPaint);
        drawText(canvas);
    }

    @Override
    void updateAngles() {
        float r = radius;
        // Signed distance of the chord from the centre: with r=100, progress 0 gives 100, progress
        // 25 gives 50, progress 50 gives 0 and progress 100 gives -100.
        float ir = r-2f*r*progress/100f;

        double r2 = Math.pow(r, 2);
        double ir2 = Math.pow(ir, 2);
        float alpha;
        // At the centre the chord is a diameter, so the angle is exactly 180 and the division
        // below by ir is avoided.
        if (ir==0) {
            alpha=180f;
        }else{
            // Within the range above, the argument reduces to ir/r; for r=100 and ir=50, acos(0.5)
            // is 60 degrees, doubled to a sweep of 120.
            float alpha2 = (float) Math.toDegrees(
                Math.acos((r2+ir2-Math.pow(Math.sqrt(r2-ir2),2)) / (ir*2f*radius))
            )*2f;
            alpha=alpha2;
        }
        progressSweep = alpha;
        // Starts half the sweep before rotation so the arc is symmetric about it.
        startAngle = rotation - alpha / 2f;
        // With no thickness the inner arc covers only the remainder, drawn backwards from the same
        // start: a 120 sweep leaves -240.
        sweepAngle = thickness <= 0 ? alpha - 360f : 360f;
    }

    private void updateInnerBounds() {
        innerBounds.set(bounds.left + thickness, bounds.top + thickness, bounds.right - thickness, bounds.bottom - thickness);
    }

    void createShader(RectF arcBounds) {
        // Type -1 and type 2 leave the progress paint without a shader; 1 is radial and anything
        // else is linear.
        if (gradientType == -1 || gradientType == 2) {
            return;
        }
        if (gradientType == 1) {
            shader = new RadialGradient(arcBounds.centerX(),arcBounds.centerY(),arcBounds.bottom - arcBounds.centerY(),gradientColors,gradientPositions,Shader.TileMode.MIRROR);
        } else {
            shader = new LinearGradient(arcBounds.centerX(),arcBounds.top,arcBounds.centerX(),arcBounds.bottom,gradientColors,gradientPositions,Shader.TileMode.CLAMP);
            rotateShader(gradientAngle);
        }
        progressPaint.setShader(shader);
    }

    void rotateShader(float currentAngle) {
        if (gradientType == -1 || gradientType == 1) {
            return;
        }
        Matrix gradientMatrix = new Matrix();
    	// A fresh matrix each call makes the angle absolute instead of adding to an earlier
    	// rotation.
    	gradientMatrix.postRotate(currentAngle,bounds.centerX(),bounds.centerY());
    	shader.setLocalMatrix(gradientMatrix);
    }

    /**
     * Get the thickness.
     *
     * @return thickness
     */
    @Override
    public int getThickness() {
        return thickness;
    }

    /**
     * Get the rotation in degrees.
     *
     * @return Degrees
     */
    @Override
    public float getRotation() {
        return rotation;
    }
}
