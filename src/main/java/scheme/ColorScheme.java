/*
 * Maps a progress value to a colour through ascending stops, each paired with one colour.
 */
package scheme;

/**
 * Colours by progress: each colour applies from its stop (a progress value) up to the next stop.
 */
public class ColorScheme {
    private final float[] stops;
    private final int[] colors;

    /** stops in ascending order, one colour for each. */
    public ColorScheme(float[] stops, int[] colors) {
        this.stops = stops;
        this.colors = colors;
    }

    /**
     * The colour for progress p: that of the highest stop at or below p, or -1 (none) when p is
     * below the first stop.
     */
    public int b(float p) {
        int color = -1;
        // The loop stops at the first stop above p, so it relies on ascending order. With stops
        // {0, 0.5} and colours {A, B}, p = 0.7 passes both stops and yields B, while p = -0.1
        // passes neither and yields -1.
        for (int i = 0; i < stops.length && stops[i] <= p; i++) {
            color = colors[i];
        }
        return color;
    }
}
