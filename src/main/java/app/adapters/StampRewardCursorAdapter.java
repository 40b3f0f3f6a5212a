/*
 * Fills stamp reward rows from a Cursor: newView inflates row_stamps_system_membership_reward and
 * keeps its views in a StampRewardHolder tag, and bindView reads that tag back. Each row shows the
 * description from column 6 and a validity line built from the epoch-millisecond value in column
 * 5.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telsarel.telsarel.R;

import java.util.Calendar;
import java.util.Locale;

public class StampRewardCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    public StampRewardCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Formats milliseconds as dd/MM/yyyy in the default time zone; for example, 0 gives 01/01/1970
     * where that zone is UTC.
     */
    private String formatValidityDate(long dv) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH); // creates calendar
        cal.setTimeInMillis(dv * 1); // sets calendar time/date
        String data = DateFormat.format("dd/MM/yyyy", cal).toString(); // Output: 31/12/2016
        //returns data as text
        return data;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        //assign holder
        StampRewardHolder stampRewardHolder = (StampRewardHolder) view.getTag();

            //populate description and validity date
            stampRewardHolder.completedDescription.setText(cursor.getString(6));
            // The formatted date is passed as a string into the validity_date format resource, so
            // that resource must hold a string placeholder.
            stampRewardHolder.validityText.setText(String.format(context.getResources().getString(R.string.validity_date), formatValidityDate(cursor.getLong(5))));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

        // Runs only for rows with nothing to recycle; the holder set below is the object bindView
        // casts the tag back to.
        View view = inflater.inflate(R.layout.row_stamps_system_membership_reward, viewGroup, false);

        //assign the fields to the holder
        StampRewardHolder stampRewardHolder = new StampRewardHolder();
        stampRewardHolder.completedLayout = view.findViewById(R.id.completed_reward_constraintLayout);
        stampRewardHolder.completedDescription = view.findViewById(R.id.completed_reward_description_textView);
        stampRewardHolder.validityText = view.findViewById(R.id.validity_reward_stamps_textView);


        //set the tag
        view.setTag(stampRewardHolder);

        return view;
    }

    public static class StampRewardHolder {
        ConstraintLayout completedLayout;
        TextView completedDescription;
        TextView validityText;
    }
}
