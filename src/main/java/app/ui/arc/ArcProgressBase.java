/*
 * Holds the paints, colours and progress that the arc progress views share, plus the animation
 * that moves them. A subclass builds it from a host view and, optionally, its styled attributes,
 * then calls initialize to load the colours into the paints. After that the host calls
 * onSizeChanged, draw and setProgress. setProgress animates the progress from its current value
 * and, when a colour scheme gives a colour for the target, animates the inner arc's colour too.
 * Every frame calls the subclass's updateAngles and asks the host to redraw.
 */
package app.ui.arc;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import host.ViewHost;
import scheme.ColorScheme;

/**
 * State and steps shared by the arc progress views. A host view hands in its size
 * (onSizeChanged) and canvas (draw); progress runs from 0 to 100 and moves with setProgress.
 * <p>
 * TypedArray indices read here: 0 progress, 1 startAngle, 4 innerColor, 5 progressColor,
 * 6 hasInnerArc, 8 thickness, 9 direction, 10 gradientType, 11 gradientAngle,
 * 12 animationDuration, 13 textSize, 14 textColor, 17 gradientColors (integer-array).
 * StrokeArcView reads 2, 3, 7, 15 and 16.
 */
public abstract class ArcProgressBase {

    /**
     * The host that owns this state; postInvalidate on it is the only way redraws are requested
     * here.
     */
    final ViewHost view;
    final RectF bounds = new RectF();
    final RectF innerBounds = new RectF();
    /** Paint of the progress text. */
    final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int baseColor = Color.BLACK;
    int innerColor = Color.LTGRAY;
    int progressColor = Color.BLUE;
    /**
     * Animates the inner arc's colour to the scheme's colour; progressColors and trackColors stay
     * unset here.
     */
    ValueAnimator progressColors;
    ValueAnimator trackColors;
    ValueAnimator innerColors;
    ColorScheme colorScheme;
    /**
     * Progress in percent; drawText and the subclass angle maths read it on every frame of an
     * animation.
     */
    float progress;
    /**
     * -90 degrees puts the start at the top of the circle, since Canvas angles run clockwise from
     * the three o'clock position.
     */
    float startAngle = -90f;
    float progressSweep;
    int thickness;
    boolean hasInnerArc;
    int direction;
    /** -1 none, 0 linear, 1 radial, 2 sweep. */
    int gradientType = -1;
    int[] gradientColors;
    float[] gradientPositions;
    float gradientAngle;
    Shader shader;
    ValueAnimator colorAnimator;
    long animationDuration = 300;
    /**
     * Stays 0 unless the attribute sets it, and at 0 drawText draws nothing.
     */
    private float textSize;
    private float textY;
    private ValueAnimator progressAnimator;

    ArcProgressBase(ViewHost view) {
        this.view = view;
    }

    ArcProgressBase(ViewHost view, TypedArray a) {
        this(view);
        progress = a.getFloat(0, 0f);
        startAngle = a.getFloat(1, startAngle);
        innerColor = a.getColor(4, innerColor);
        progressColor = a.getColor(5, progressColor);
        hasInnerArc = a.getBoolean(6, false);
        thickness = a.getDimensionPixelSize(8, 0);
        direction = a.getInt(9, 0);
        gradientAngle = a.getFloat(11, 0f);
        animationDuration = a.getInt(12, (int) animationDuration);
        textSize = a.getDimension(13, 0f);
        baseColor = a.getColor(14, baseColor);
        // A gradient is set up only when an integer-array resource is given. Without one,
        // gradientType stays -1 even if attribute 10 is set.
        int colors = a.getResourceId(17, 0);
        if (colors != 0) {
            gradientColors = view.getViewContext().getResources().getIntArray(colors);
            gradientType = a.getInt(10, 0);
        }
    }

    /**
     * Must run after the constructor has read the attributes, because the paints take their
     * colours from the fields only here.
     */
    void initialize() {
        basePaint.setColor(baseColor);
        basePaint.setTextSize(textSize);
        basePaint.setTextAlign(Paint.Align.CENTER);
        innerPaint.setColor(innerColor);
        progressPaint.setColor(progressColor);
    }

    void createAnimators() {
        // Built lazily and only once. Later calls just reuse the same animator with new end
        // values.
        if (innerColors == null) {
            // ArgbEvaluator blends each colour channel separately, so a move from red to blue
            // passes through purple shades, not through raw integer values.
            innerColors = ValueAnimator.ofObject(new ArgbEvaluator(), innerColor, innerColor);
            innerColors.addUpdateListener(animator -> {
                innerPaint.setColor((Integer) animator.getAnimatedValue());
                // postInvalidate, unlike invalidate, may be called from any thread.
                view.postInvalidate();
            });
            innerColors.setDuration(animationDuration);
        }
    }

    /** Sets the inner arc to the colour that the scheme gives for p, if it gives one. */
    void updateColor(float p) {
        if (colorScheme == null) {
            return;
        }
        // The scheme signals "no colour for this progress" with -1, so that value is never applied
        // to the paint.
        int color = colorScheme.b(p);
        if (color != -1) {
            innerPaint.setColor(color);
        }
    }

    /** Places the text in the middle of the bounds and redraws. */
    void updateLayout() {
        // Text is drawn on its baseline. Ascent is negative and descent positive, so with ascent
        // -30 and descent 10 the baseline sits 10 px below the centre and the glyphs end up
        // centred vertically.
        textY = bounds.centerY() - (basePaint.descent() + basePaint.ascent()) / 2f;
        view.postInvalidate();
    }

    /** Draws the progress in percent in the middle, when a text size is set. */
    void drawText(Canvas canvas) {
        if (textSize > 0) {
            // Rounds to a whole percent, so 42.6 shows as "43%".
            canvas.drawText(Math.round(progress) + "%", bounds.centerX(), textY, basePaint);
        }
    }

    /** Moves the progress to p over animationDuration, and the inner arc's colour with it. */
    void animateTo(float p) {
        // Stops the running animations first, so two progress animators never write progress at
        // the same time; the new one starts from wherever the old one stopped.
        cancelAnimations();
        progressAnimator = ValueAnimator.ofFloat(progress, p);
        progressAnimator.setDuration(animationDuration);
        progressAnimator.addUpdateListener(animator -> {
            progress = (Float) animator.getAnimatedValue();
            // The subclass recomputes its sweep from the new progress before the redraw.
            updateAngles();
            view.postInvalidate();
        });
        progressAnimator.start();
        if (colorScheme != null && colorScheme.b(p) != -1) {
            createAnimators();
            // Starts from the paint's current colour, not from innerColor, so a colour change cut
            // short by a new call goes on smoothly from where it was.
            innerColors.setIntValues(innerPaint.getColor(), colorScheme.b(p));
            innerColors.start();
        }
    }

    void cancelAnimations() {
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        if (innerColors != null && innerColors.isRunning()) {
            innerColors.cancel();
        }
    }

    public void setProgress(float p) {
        animateTo(p);
    }

    public float getProgress() {
        return progress;
    }

    public float getRotation() {
        return startAngle;
    }

    abstract void updateAngles();

    public abstract void onSizeChanged(int width, int height, int oldWidth, int oldHeight, int paddingX, int paddingY);

    public abstract void setColorScheme(ColorScheme scheme);

    public abstract void setRotation(float rotation);

    public abstract void draw(Canvas canvas);
}
