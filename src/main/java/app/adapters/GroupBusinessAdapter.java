/*
 * Lists the businesses of a group, showing each one's name and a white or grey membership icon.
 * The constructor hands the given list to ArrayAdapter and also keeps it in businesses, which
 * getView reads by position. Row views are inflated once, with their child views cached in a
 * GroupBusinessViewHolder set as the view tag. Both fields are then rewritten for every position,
 * so recycled rows show current data.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsarel.telsarel.GroupBusinesses;
import com.telsarel.telsarel.R;

import java.util.List;

public class GroupBusinessAdapter extends ArrayAdapter<GroupBusinesses.BusinessItem> {

    private final Context context;
    /**
     * This is the same list object passed to the superclass. getView indexes it with the position
     * it receives, so that position must be below the list's size.
     */
    private List<GroupBusinesses.BusinessItem> businesses;

    public GroupBusinessAdapter(Context context, int resource, List<GroupBusinesses.BusinessItem> businessItems) {
        super(context, resource, 0,businessItems);
        this.context = context;
        this.businesses=businessItems;
    }

    public static class GroupBusinessViewHolder {

        public TextView nameTextView;
        public ImageView memberImageView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView==null){
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.row_group_business,parent,false);

            GroupBusinessViewHolder viewHolder = new GroupBusinessViewHolder();

            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.business_name_textView);
            viewHolder.memberImageView = (ImageView) convertView.findViewById(R.id.business_is_member_imageView);

            convertView.setTag(viewHolder);

        }

        // Recycled rows already carry the holder set when they were inflated, so the tag is
        // present here.
        GroupBusinessViewHolder holder = (GroupBusinessViewHolder) convertView.getTag();

        holder.nameTextView.setText(businesses.get(position).getBusiness().getName());
        // If user is already a member show the white membership icon
        if (businesses.get(position).getBusiness().getMember()){
            holder.memberImageView.setImageResource(R.drawable.ic_card_membership_white_48dp);
        } else {
            holder.memberImageView.setImageResource(R.drawable.ic_card_membership_grey_48dp);

        }

        return convertView;
    }
}
