/*
 * Binds rows of a points reward list from a Cursor: newView inflates
 * row_points_system_membership_reward and stores a PointsRewardHolder as the tag, and bindView
 * reads that tag back to fill the row. A row counts as completed when the sum of columns 10 and 13
 * reaches column 8. Completed rows show the column 3 description and the target; the others show a
 * percentage chart and an "earned / target" text.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telsarel.telsarel.R;
import com.telsarel.telsarel.percentagechartview.PercentageChartView;

public class PointsRewardCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    public PointsRewardCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        // Created once from the constructor's context and reused by every newView call.
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        //assign holder
        PointsRewardHolder pointsRewardHolder = (PointsRewardHolder) view.getTag();

        //check if reward is completed or not and populate the view accordingly.
        if (cursor.getInt(10) + cursor.getInt(13) >= cursor.getInt(8)){
            //COMPLETED

            //make this visible
            pointsRewardHolder.notCompletedLayout.setVisibility(View.GONE);
            // Both layouts are set on every bind because rows are recycled between completed and
            // unfinished rewards.
            pointsRewardHolder.completedLayout.setVisibility(View.VISIBLE);

            //populate the completed view
            pointsRewardHolder.completedDescription.setText(cursor.getString(3));
            // The target from column 8 is inserted as an int into the
            // completed_point_system_reward format string.
            pointsRewardHolder.completedPoints.setText(String.format(context.getResources().getString(R.string.completed_point_system_reward), cursor.getInt(8)));

        }
        else {
            //NOT COMPLETED

            //make this visible
            pointsRewardHolder.notCompletedLayout.setVisibility(View.VISIBLE);
            pointsRewardHolder.completedLayout.setVisibility(View.GONE);
            // With a target of 0 and non-negative counts the completed branch is taken, so this
            // division runs only with the sum below the target; for column 10 = 30, column 13 = 15
            // and column 8 = 60 the chart is set to 75, and the text below reads "45 / 60 "
            // followed by the points string.
            pointsRewardHolder.progressChart.setProgress(100f * ((float) (cursor.getInt(10)+cursor.getInt(13))/ (float) cursor.getInt(8)), true);
            pointsRewardHolder.notCompletedDescription.setText(cursor.getString(3));
            pointsRewardHolder.notCompletedPoints.setText((cursor.getInt(10)+cursor.getInt(13)) + " / " + cursor.getInt(8) + " " + context.getResources().getString(R.string.points));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

        // Called only when no row is available to recycle; bindView fills the row afterwards
        // through the holder set below.
        View view = inflater.inflate(R.layout.row_points_system_membership_reward, viewGroup, false);

        //assign the fields to the holder
        PointsRewardHolder pointsRewardHolder = new PointsRewardHolder();
        pointsRewardHolder.completedLayout = view.findViewById(R.id.completed_reward_constraintLayout);
        pointsRewardHolder.completedDescription = view.findViewById(R.id.completed_reward_description_textView);
        pointsRewardHolder.completedPoints = view.findViewById(R.id.completed_reward_points_textView);
        pointsRewardHolder.notCompletedLayout = view.findViewById(R.id.not_completed_reward_constraintLayout);
        pointsRewardHolder.progressChart = view.findViewById(R.id.not_completed_reward_percentageView);
        pointsRewardHolder.notCompletedDescription = view.findViewById(R.id.not_completed_reward_description_textView);
        pointsRewardHolder.notCompletedPoints = view.findViewById(R.id.not_completed_reward_point_textView);

        //set the tag
        view.setTag(pointsRewardHolder);

        return view;
    }

    public static class PointsRewardHolder {
        ConstraintLayout completedLayout;
        TextView completedDescription;
        TextView completedPoints;
        ConstraintLayout notCompletedLayout;
        PercentageChartView progressChart;
        TextView notCompletedDescription;
        TextView notCompletedPoints;
    }
}
