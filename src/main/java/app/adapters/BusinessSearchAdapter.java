/*
 * Fills each search result row with a business's name, logo, membership icon and, when enabled,
 * its distance, using ArrayAdapter's own item list. getView inflates the row layout only when no
 * recycled view is supplied and caches its child views in a BusinessSearchViewHolder stored as the
 * view tag. It then rebinds every field for the current item. The showDistance flag set through
 * setShowDistance is read on each getView call, so it affects rows only as they are next bound.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telsarel.telsarel.R;

import app.loyalty.Business;

public class BusinessSearchAdapter extends ArrayAdapter<Business> {

    private final Context context;
    /**
     * Read on every bind, so rows already on screen keep their old distance visibility until they
     * are rebound.
     */
    private Boolean showDistance = false;

    public BusinessSearchAdapter(Context context, int resource) {
        // With a text view id of 0 and no list given, the adapter starts with an empty item list
        // and is filled through the inherited add methods.
        super(context, resource,0);
        this.context = context;


    }

    public void setShowDistance(Boolean show){
        showDistance = show;
    }

    /**
     * Holds the child views found once per inflated row, so rebinding a recycled row skips the
     * findViewById lookups.
     */
    public static class BusinessSearchViewHolder {

        public TextView nameTextView;
        public ImageView logoImageView;
        public ImageView memberImageView;
        public TextView distanceTextView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView==null){
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.row_business_search,parent,false);

            BusinessSearchViewHolder viewHolder = new BusinessSearchViewHolder();

            viewHolder.logoImageView = (ImageView) convertView.findViewById(R.id.business_logo_imageView);
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.business_name_textView);
            viewHolder.memberImageView = (ImageView) convertView.findViewById(R.id.business_is_member_imageView);
            viewHolder.distanceTextView = (TextView) convertView.findViewById(R.id.business_distance_textView);
            convertView.setTag(viewHolder);

        }

        BusinessSearchViewHolder holder = (BusinessSearchViewHolder) convertView.getTag();

        Business currentBusiness = getItem(position);

        // If user is already a member show the white membership icon
        if (currentBusiness.getMember()){
            holder.memberImageView.setImageResource(R.drawable.ic_card_membership_white_48dp);
        } else {
            holder.memberImageView.setImageResource(R.drawable.ic_card_membership_grey_48dp);

        }

        holder.nameTextView.setText(getItem(position).getName());
        // Cancel any pending load for this recycled view before loading the logo
        Picasso.get().cancelRequest(holder.logoImageView);
        Picasso.get().load(currentBusiness.getBusinessLogo())
                .into(holder.logoImageView);
        // Both branches set a background, so a recycled row never keeps the previous item's
        // colour. A null value falls back to black, and parseColor throws IllegalArgumentException
        // on text it cannot read.
        if (getItem(position).getBackgroundColor() == null)
            holder.logoImageView.setBackgroundColor(Color.parseColor("#000000"));
        else
            holder.logoImageView.setBackgroundColor(Color.parseColor(getItem(position).getBackgroundColor()));
        // The distance view is hidden explicitly when the flag is off, because a recycled row may
        // still have it visible. The shown text is the distance value, one space, then the
        // localized kilometers string.
        if (showDistance) {

            holder.distanceTextView.setText(getItem(position).getDistanceKm() + " " +
                    context.getString(R.string.kilometers));
            holder.distanceTextView.setVisibility(View.VISIBLE);
        } else{
            holder.distanceTextView.setVisibility(View.GONE);
        }
        return convertView;
    }
}
