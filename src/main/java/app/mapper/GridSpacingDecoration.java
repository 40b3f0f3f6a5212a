/*
 * Sets each grid cell's offsets so the outer edges and the gaps between cells all come out at
 * spacing pixels.
 */
package app.mapper;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Equal gaps around and between the cells of a grid with spanCount columns.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int spanCount;

    public GridSpacingDecoration(int spacingPx, int spanCount) {
        this.spacing = spacingPx;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int column = position % spanCount;
        // Example, spacing 30 and 3 columns: lefts 30, 20, 10 and rights 10, 20, 30, so each inner
        // gap is 10+20 or 20+10 = 30.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        if (position < spanCount) {
            // Only the first row gets a top gap; every row gets a bottom one.
            outRect.top = spacing;
        }
        outRect.bottom = spacing;
    }
}
