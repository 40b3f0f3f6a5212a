/*
 * Lists unlocked rewards from a cursor, showing the business name, the reward description and an
 * action line that depends on the reward type. newView inflates row_rewards and stores a
 * RewardViewHolder as the view tag, which bindView reads back. bindView looks up each column by
 * name, so the query must return business_name, reward_description, type,
 * points_required_to_unlock and reward_expiry_date. Points rewards show the points needed and hide
 * the validity line. Other rewards show an unlocked message and their expiry date.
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

public class RewardsAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    public RewardsAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        inflater = LayoutInflater.from(context);
    }

    public static class RewardViewHolder {
        ImageView imageView;
        TextView descriptionTextView;
        TextView validityTextView;
        TextView businessTextView;
        TextView actionTextView;
    }

    /**
     * Converts epoch milliseconds to a dd/MM/yyyy string in the default time zone. For example, 0
     * gives 01/01/1970 under UTC.
     */
    private String formatDate(long date){
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(date);
        return android.text.format.DateFormat.format("dd/MM/yyyy", calendar).toString();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        RewardViewHolder holder = (RewardViewHolder) view.getTag();

        // getColumnIndexOrThrow throws IllegalArgumentException if the named column is absent from
        // the query.
        holder.businessTextView.setText(cursor.getString(cursor.getColumnIndexOrThrow("business_name")));
        holder.descriptionTextView.setText(cursor.getString(cursor.getColumnIndexOrThrow("reward_description")));

        // Points rewards show the points required, other rewards show their expiry date
        if (cursor.getString(cursor.getColumnIndexOrThrow("type")).equals("Points")){
            holder.actionTextView.setText(String.format(context.getResources().getString(R.string.completed_point_system_reward),
                    cursor.getInt(cursor.getColumnIndexOrThrow("points_required_to_unlock"))));
            holder.validityTextView.setVisibility(View.GONE);
        } else {
            holder.actionTextView.setText(context.getResources().getString(R.string.gift_unlocked_text));
            holder.validityTextView.setText(String.format(context.getResources().getString(R.string.validity_date),
                    formatDate(cursor.getLong(cursor.getColumnIndexOrThrow("reward_expiry_date")))));
            // Visibility is set in both branches because a recycled row may have last shown the
            // other reward type.
            holder.validityTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View v = inflater.inflate(R.layout.row_rewards, parent, false);
        RewardViewHolder viewHolder = new RewardViewHolder();

        viewHolder.imageView = (ImageView) v.findViewById(R.id.reward_imageView);
        viewHolder.descriptionTextView = (TextView) v.findViewById(R.id.reward_description_textView);
        viewHolder.validityTextView = (TextView) v.findViewById(R.id.reward_validity_textView);
        viewHolder.businessTextView = (TextView) v.findViewById(R.id.reward_business_textView);
        viewHolder.actionTextView = (TextView) v.findViewById(R.id.reward_action_textView);
        v.setTag(viewHolder);

        return v;
    }
}
