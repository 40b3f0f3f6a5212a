/*
 * Draws progress as a filled pie wedge from startAngle, with an optional inner wedge, inset by
 * thickness, covering the remaining angle, and text drawn last. updateAngles turns progress and
 * direction into the progress sweep and the background start and sweep, and is rerun whenever the
 * start angle or the direction changes. onSizeChanged fixes square bounds and the inset inner
 * bounds, then builds the gradient shader for the progress paint. A sweep gradient is rotated to
 * the start angle through the shader matrix, except in edit mode, where draw rotates the canvas
 * instead.
 */
package app.ui.arc;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;

import host.ViewHost;
import scheme.ColorScheme;

public class SweepArcView extends ArcProgressBase implements DirectionalArc, ThicknessAdjustable {

    /**
     * Start of the background wedge, which depends on startAngle and on the direction.
     */
    private float backgroundStart;
    /**
     * Sweep of the background wedge, always the part of 360 degrees not taken by progress.
     */
    private float backgroundSweep;
    
    public SweepArcView(ViewHost v) {
        super(v);
        initialize();
    }
    
    public SweepArcView(ViewHost v,TypedArray ta) {
        super(v,ta);
        initialize();
    }
    
    @Override
    void initialize() {
        super.initialize();
        updateAngles();
    }
    
    @Override
    public void onSizeChanged(int width, int height,int ow,int oh,int px,int py) {
        RectF r=bounds;
        // Half the shorter side, so the circle fits inside the view.
        float radius=0.5f*Math.min(width,height);
        float x=width*0.5f,y=height*0.5f;
        r.set(x-radius,y-radius,x+radius,y+radius);
        // The angles do not depend on size, so only the bounds and the shader are updated here.
        updateInnerBounds();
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
     * Set the rotation (start angle) in degrees.
     *
     * @param rotation Degrees
     */
    @Override
    public void setRotation(float rotation) {
        if (startAngle == rotation) {
            return;
        }
        startAngle = rotation;
        // Rerun because backgroundStart is derived from startAngle.
        updateAngles();
        if (gradientType==2) {
            rotateShader(rotation);
        }
    }

    /**
     * Set the thickness of the view.
     *
     * @param thickness the thickness in pixels
     */
    @Override
    public void setThickness(int thickness) {
        if (!hasInnerArc) return;
        if (this.thickness == thickness) return;
        this.thickness = thickness;
        // The angles do not depend on thickness, so only the inner bounds change.
        updateInnerBounds();
    }

    /**
     * Set the sweep direction.
     *
     * @param direction can be 0 (clockwise) or 1 (counterclockwise)
     */
    @Override
    public void setDirection(int direction) {
        if (this.direction == direction) {
            return;
        }
        this.direction = direction;
        updateAngles();
    }

    @Override
    void updateAngles() {
        if (direction != 1) {
            progressSweep = 360f * (progress / 100f);
            // Clockwise at progress 25: progress covers 90 degrees and the background starts 90
            // degrees later, covering the other 270.
            backgroundStart = startAngle+progressSweep;
            backgroundSweep = 360f-progressSweep;
        } else {
            progressSweep = -360f * (progress / 100f);
            // Counterclockwise at progress 25: progress sweeps -90, and the background starts at
            // startAngle and sweeps 270 forward, which is exactly the remaining part.
            backgroundStart = startAngle;
            backgroundSweep = 360f+progressSweep;
        }
    }

    void createShader(RectF bounds) {
        // A zero height would give a radial gradient of zero radius, which the platform rejects,
        // so no shader is built before layout.
        if (gradientType == -1 || bounds.height() == 0) {
            return;
        }
        if (gradientType == 2) {
            shader = new SweepGradient(bounds.centerX(), bounds.centerY(), gradientColors, gradientPositions);
            if (!view.isInEditMode()) {
                rotateShader(startAngle);
            }
        } else if (gradientType == 1) {
            shader = new RadialGradient(bounds.centerX(), bounds.centerY(), bounds.bottom - bounds.centerY(), gradientColors, gradientPositions, Shader.TileMode.MIRROR);
        } else {
            shader = new LinearGradient(bounds.centerX(), bounds.top, bounds.centerX(), bounds.bottom, gradientColors, gradientPositions, Shader.TileMode.CLAMP);
            // The linear gradient uses its own gradientAngle, not the start angle.
            rotateShader(gradientAngle);
        }
        progressPaint.setShader(shader);
    }

    @Override
    public void draw(Canvas canvas) {
        // In edit mode the sweep gradient is left unrotated, so the canvas is rotated about the
        // centre instead.
        if (gradientType==2 && view.isInEditMode()) {
            canvas.save();
        	canvas.rotate(startAngle,bounds.centerX(),bounds.centerY());
        }
        
        // The last argument true fills the wedge through the centre instead of stroking an arc.
        canvas.drawArc(bounds, startAngle, progressSweep, true, progressPaint);
        if (hasInnerArc) {
            canvas.drawArc(innerBounds, backgroundStart, backgroundSweep, true, innerPaint);
        }
        if (gradientType==2 && view.isInEditMode()) {
        	// Restored before the text, so the labels are drawn without the rotation.
        	canvas.restore();
        }
        drawText(canvas);
    }

    void rotateShader(float rotate) {
        if (gradientType==-1 || gradientType==1) {
            return;
        }
        Matrix gradientMatrix = new Matrix();
        // A fresh matrix each call makes the angle absolute instead of adding to an earlier
        // rotation.
        gradientMatrix.postRotate(rotate,bounds.centerX(),bounds.centerY());
    	shader.setLocalMatrix(gradientMatrix);
    }

    private void updateInnerBounds() {
        // Insets by thickness on every side; a thickness larger than the radius gives inverted
        // bounds.
        innerBounds.set(bounds.left+thickness, bounds.top+thickness, bounds.right-thickness, bounds.bottom-thickness);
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
     * Get the sweep direction.
     *
     * @return 0 for clockwise, 1 for counterclockwise
     */
    @Override
    public int getDirection() {
        return direction;
    }

}
