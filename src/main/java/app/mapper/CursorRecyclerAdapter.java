/*
 * Shows a cursor's rows in a RecyclerView, with subclasses filling each holder in bind while the
 * cursor sits on that row. changeCursor is the one place a cursor is swapped, and it closes the
 * one it replaces, so the adapter owns every cursor it has been given.
 */
package app.mapper;

import android.database.Cursor;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a cursor: one item per row, bound with the cursor moved to that
 * row. Its filter runs the FilterQueryProvider's query off the main thread and swaps in the result.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements Filterable {

    private Cursor cursor;
    private FilterQueryProvider filterQueryProvider;
    private Filter filter;

    public CursorRecyclerAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    public abstract void bind(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // One cursor serves every row, so bind must read what it needs during the call, before the
        // cursor moves for another row.
        cursor.moveToPosition(position);
        bind(holder, cursor);
    }

    @Override
    public int getItemCount() {
        // A null or closed cursor counts as empty, so nothing is bound from it.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    /** Shows the new cursor's rows and closes the old cursor. */
    public void changeCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            // Swapping in the same cursor would otherwise close the cursor still on screen.
            return;
        }
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        if (old != null) {
            // Closed only after the adapter points at the new cursor, so no later bind reads the
            // closed one.
            old.close();
        }
    }

    public void setFilterQueryProvider(FilterQueryProvider provider) {
        filterQueryProvider = provider;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Runs on the filter's worker thread; with no provider it reuses the current
                    // cursor, and publishing that same cursor is a no-op in changeCursor.
                    Cursor result = filterQueryProvider != null ? filterQueryProvider.runQuery(constraint) : cursor;
                    FilterResults results = new FilterResults();
                    results.values = result;
                    results.count = result == null ? 0 : result.getCount();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results.values != null) {
                        changeCursor((Cursor) results.values);
                    }
                }
            };
        }
        return filter;
    }
}
