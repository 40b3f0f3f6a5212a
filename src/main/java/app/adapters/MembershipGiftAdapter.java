/*
 * Shows membership gifts from a cursor, each row with a description and a validity date. newView
 * inflates row_membership_gift and tags it with a MembershipGiftViewHolder. bindView, which
 * CursorAdapter calls for both new and recycled rows, reads that tag back and fills the texts from
 * columns 6 and 5 of the current row.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsarel.telsarel.R;

import java.util.Calendar;
import java.util.Locale;

public class MembershipGiftAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    public MembershipGiftAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        inflater = LayoutInflater.from(context);
    }

    public static class MembershipGiftViewHolder {
        public ImageView imageView;
        public TextView descriptionTextView;
        public TextView validityTextView;
    }

    /**
     * Takes epoch milliseconds and formats them as day/month/year in the device's default time
     * zone. For example, 0 becomes 01/01/1970 when that zone is UTC.
     */
    private String formatDate(long date){
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(date);
        return android.text.format.DateFormat.format("dd/MM/yyyy", calendar).toString();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is always present because newView sets it on every row it creates.
        MembershipGiftViewHolder holder = (MembershipGiftViewHolder) view.getTag();

        holder.descriptionTextView.setText(cursor.getString(6));

        // Column 5 must hold a long timestamp, and the formatted date is substituted into the
        // validity_date string resource.
        holder.validityTextView.setText(String.format(context.getResources().getString(R.string.validity_date), formatDate(cursor.getLong(5))));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = inflater.inflate(R.layout.row_membership_gift, parent, false);
        MembershipGiftViewHolder viewHolder = new MembershipGiftViewHolder();

        viewHolder.imageView = (ImageView) view.findViewById(R.id.reward_imageView);
        viewHolder.descriptionTextView = (TextView) view.findViewById(R.id.reward_description_textView);
        viewHolder.validityTextView = (TextView) view.findViewById(R.id.reward_validity_textView);
        view.setTag(viewHolder);

        return view;
    }
}
