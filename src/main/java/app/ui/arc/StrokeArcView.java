/*
 * Draws a circular progress bar whose progress stroke runs over a separate track stroke, with an
 * optional inner disk and text drawn last. The constructors load stroke widths, colours and cap
 * from attributes or defaults before initialize copies them into the paints. onSizeChanged sizes
 * the circle so the wider stroke fits, then createShader also works out gapAngle, which both the
 * track and the progress arc start from. When a colour scheme is set, the track colour follows
 * progress, either at once through updateColor or animated through animateTo and colorAnimator.
 */
package app.ui.arc;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.TypedValue;

import host.ViewHost;
import scheme.ColorScheme;

/**
 * 进度条外另有轨道
 */
public class StrokeArcView extends ArcProgressBase implements DirectionalArc {

    /**
     * Track colour used when no scheme colour applies; also the starting colour of the first
     * animation.
     */
    private int trackColor;
    /**
     * Last scheme colour applied to the track; -1 means none has been applied yet.
     */
    private int currentColor;
    /**
     * Paint used for the track stroke.
     */
    private Paint currentPaint;
    private Paint.Cap strokeCap;
    /**
     * Angle by which the track and progress arcs are shifted from startAngle, so the start cap
     * stays off it; 0 until createShader sets it.
     */
    private float gapAngle;
    private float progressStrokeWidth;
    private boolean showTrack;
    private float trackStrokeWidth;

    public StrokeArcView(ViewHost v) {
        super(v);
		// Defaults must be in place before initialize, which copies them into the paints.
		applyDefaults();
        initialize();
    }

    public StrokeArcView(ViewHost v,TypedArray a) {
        super(v,a);
        readAttributes(a);
        initialize();
    }

    private void applyDefaults() {
        showTrack=true;
        // 16 dp converted to pixels for the current display and truncated to an int.
        trackStrokeWidth=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16f,view.getViewContext().getResources().getDisplayMetrics());
        trackColor=Color.BLACK;
        progressStrokeWidth=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16f,view.getViewContext().getResources().getDisplayMetrics());
        strokeCap=Paint.Cap.ROUND;
    }

    private void readAttributes(TypedArray a) {
        showTrack=a.getBoolean(7,true);
        trackStrokeWidth=a.getDimensionPixelSize(3,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16f,view.getViewContext().getResources().getDisplayMetrics()));
        trackColor=a.getColor(2,Color.BLACK);
        progressStrokeWidth=a.getDimensionPixelSize(16,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16f,view.getViewContext().getResources().getDisplayMetrics()));
        // Attribute value 0 selects a round cap; any other value selects a butt cap.
        strokeCap=a.getInt(15,0)==0?Paint.Cap.ROUND:Paint.Cap.BUTT;
    }

    private void onColorAnimationUpdate(ValueAnimator animator) {
        // Keeps currentColor in step with the animation, so a later animateTo starts from the
        // colour on screen.
        currentColor = (Integer) animator.getAnimatedValue();
        currentPaint.setColor(currentColor);
    }

    @Override
    void initialize() {
        super.initialize();
        // Marks that no scheme colour has been applied to the track yet.
        currentColor = -1;
        gapAngle=0f;
        updateAngles();
        currentPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        currentPaint.setStyle(Paint.Style.STROKE);
        currentPaint.setColor(trackColor);
        currentPaint.setStrokeWidth(trackStrokeWidth);
        currentPaint.setStrokeCap(strokeCap);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressStrokeWidth);
        progressPaint.setStrokeCap(strokeCap);
    }

    @Override
    public void onSizeChanged(int width, int height,int ow,int oh,int px,int py) {
        int minr = Math.min(width,height);
        float extend=Math.max(progressStrokeWidth,trackStrokeWidth);
        int x = width/2;
        int y = height/2;
        // Subtracting the wider stroke keeps half of it inside the view: a 200 px view with
        // strokes 16 and 24 gives r=88, so the 24 px stroke reaches from 0 to 200.
        float r = (minr-extend)/2f;
        bounds.set(x - r,y - r,x + r,y + r);
        // The inner disk reaches one pixel past the inner edge of the track: with r=88 and a 16 px
        // track it gets radius 81.
        r = r - trackStrokeWidth/2f + 1f;
        innerBounds.set(x - r,y - r,x + r,y + r);
        createShader(bounds);
        updateLayout();
    }

    @Override
    void createAnimators() {
        super.createAnimators();
        // Built only once; setColorScheme(null) drops it, so the next scheme builds a new one.
        if (colorAnimator==null) {
            colorAnimator=ValueAnimator.ofObject(new ArgbEvaluator(),trackColor,currentColor);
            colorAnimator.addUpdateListener(animator->onColorAnimationUpdate(animator));
            colorAnimator.setDuration(animationDuration);
           
        }
    }

    @Override
    public void setColorScheme(ColorScheme scheme) {
        if (scheme == null) {
            // Drops the track colour animator and puts the track paint back to its plain colour
            // along with the other paints.
            colorAnimator=null;
            progressColors = null;
            trackColors = null;
            innerColors = null;
            colorScheme = null;
            basePaint.setColor(baseColor);
            currentPaint.setColor(trackColor);
            innerPaint.setColor(innerColor);
            progressPaint.setColor(progressColor);
            view.postInvalidate();
        } else {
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
        // Only the sweep gradient is rotated with the start angle here.
        if (gradientType==2) {
            rotateShader(rotation);
        }
    }

    /**
     * 未检测line_width是否小于1，和是否超过最大半径
     */
    public void setTrackWidth(float width) {
        if (trackStrokeWidth == width) {
            return;
        }
        trackStrokeWidth = width;
        currentPaint.setStrokeWidth(width);
        // Lays the circle out again at the current view size so the new stroke still fits; the
        // zero arguments are not read by this onSizeChanged.
        onSizeChanged(view.getWidth(),view.getHeight(),0,0,0,0);
    }

    public void setProgressStrokeWidth(float width) {
        if (progressStrokeWidth == width) {
            return;
        }
        progressStrokeWidth=width;
        progressPaint.setStrokeWidth(width);
        onSizeChanged(view.getWidth(),view.getHeight(),0,0,0,0);
    }

    public void setStrokeCap(int ik) {
        // Only 0 (round) and 1 (butt) are accepted; any other value throws before anything is
        // changed.
        if (ik < 0 || ik > 1) {
            throw new IllegalArgumentException("Text style must be a valid TextStyle " +"constant.");
        }
        strokeCap = (ik==0) ? Paint.Cap.ROUND : Paint.Cap.BUTT;
        progressPaint.setStrokeCap(strokeCap);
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
        // Any direction other than 1 sweeps clockwise; progress 25 gives 90 degrees, or -90 for
        // direction 1.
        if (direction != 1) {
            progressSweep = 360f*(progress/100f);
        } else {
            progressSweep = -360f*(progress/100f);
        }
    }

    @Override
    void animateTo(float p) {
        super.animateTo(p);
        if (colorScheme == null) {
            return;
        }
        int newColor = colorScheme.b(p);
        // -1 from the scheme means it has no colour for this progress; no animation starts then or
        // when the colour is unchanged.
        if (newColor == -1 || newColor == currentColor) {
            return;
        }
        // The first animation starts from the plain track colour, because no scheme colour has
        // been applied yet.
        int startColor = currentColor == -1 ? trackColor : currentColor;
        colorAnimator.setIntValues(startColor, newColor);
        colorAnimator.start();
    }

    @Override
    void updateColor(float p) {
        super.updateColor(p);
        if (colorScheme==null) {
            return;
        }
        int newColor = colorScheme.b(p);
        if (newColor == -1 || newColor == currentColor) {
            return;
        }
        // Applies the scheme colour at once, without animation, and remembers it for later
        // animateTo calls.
        currentColor = newColor;
        currentPaint.setColor(newColor);
    }

    @Override
    void cancelAnimations() {
        super.cancelAnimations();
        if (colorAnimator!=null && colorAnimator.isRunning()) {
            colorAnimator.cancel();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (hasInnerArc) {
            canvas.drawArc(innerBounds, 0, 360, false, innerPaint);
        }
        if (showTrack) {
            // A track no wider than the progress stroke is drawn backwards from the start over the
            // unfilled part: at progress 25 with no gap, the sweep is -270.
            if (trackStrokeWidth <= progressStrokeWidth) {
                canvas.drawArc(bounds, startAngle+gapAngle, -(360f-progressSweep+gapAngle), false, currentPaint);
            } else {
                // A wider track is drawn as a full ring under the progress stroke.
                canvas.drawArc(bounds, 0, 360, false, currentPaint);
            }
        }
        // Skipped at zero progress, so a round cap does not leave a dot on the track.
        if (progress!=0){
            canvas.drawArc(bounds, startAngle+gapAngle, progressSweep, false, progressPaint);
        }
        drawText(canvas);
    }

    void createShader(RectF arcBounds) {
        if (gradientType == -1) {
            return;
        }
        // Despite its name this holds 2R squared, where R is the arc radius.
        double innerCircleRadius = 2*Math.pow((arcBounds.bottom - arcBounds.centerY()),2);
        // Law of cosines: the angle a chord of half the stroke width cuts off on the circle. With
        // R=100 and a 20 px stroke, acos(0.995) is about 5.73 degrees.
        float gapAngleF = (float)Math.toDegrees(Math.acos((innerCircleRadius-Math.pow(progressStrokeWidth/2.0f,2))/innerCircleRadius));
        gapAngle=gapAngleF;
        if (gradientType == 1) {
            shader = new RadialGradient(arcBounds.centerX(),arcBounds.centerY(),arcBounds.bottom - arcBounds.centerY(),gradientColors,gradientPositions,Shader.TileMode.MIRROR);
        } else if (gradientType == 2) {
            shader = new SweepGradient(arcBounds.centerX(),arcBounds.centerY(),gradientColors,gradientPositions);
            // Rotation is skipped in edit mode, so the sweep gradient keeps its default
            // orientation there.
            if (!view.isInEditMode()) {
                rotateShader(startAngle);
            }
        } else {
            shader = new LinearGradient(arcBounds.centerX(),arcBounds.top,arcBounds.centerX(),arcBounds.bottom,gradientColors,gradientPositions,Shader.TileMode.CLAMP);
            rotateShader(startAngle);
        }
        progressPaint.setShader(shader);
    }

    void rotateShader(float rotate) {
        if (gradientType == -1 || gradientType == 1) {
            return;
        }
        Matrix gradientMatrix = new Matrix();
    	gradientMatrix.postRotate(rotate,bounds.centerX(),bounds.centerY());
    	shader.setLocalMatrix(gradientMatrix);
    }

    public int getTrackColor() {
        // -1 tells callers the track is hidden.
        return showTrack?trackColor:-1;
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

    public float getTrackStrokeWidth() {
        return trackStrokeWidth;
    }

    public int getStrokeCapIndex() {
        return strokeCap==Paint.Cap.ROUND ? 0 : 1;
    }

    public float getProgressStrokeWidth() {
        return progressStrokeWidth;
    }

    public boolean isTrackVisible() {
        return showTrack;
    }

    public void setTrackColor(int color) {
        if (!showTrack) {
            return;
        }
        // A scheme colour for the current progress takes priority, so a manual colour is ignored
        // while one applies.
        if (colorScheme!=null && colorScheme.b(progress)!=-1) {
            return;
        }
        if (trackColor != color) {
            trackColor=color;
            currentPaint.setColor(color);
        }
    }

    public void setTrackVisible(boolean visible) {
        if (showTrack == visible) return;
        // Takes effect the next time the view is drawn.
        showTrack = visible;
    }

}
