/*
 * Displays Facebook business search results, one row per BusinessItem, showing its Facebook name
 * and location. getView inflates row_business_facebook_search only when no recycled view is
 * passed, and keeps the looked-up child views in a FacebookSearchViewHolder attached as the view
 * tag. On every call it writes both texts for the item at that position. The logo view is looked
 * up but hidden on each bind, so rows show no image.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.telsarel.telsarel.R;

import java.util.Collection;

import app.loyalty.BusinessItem;

public class FacebookSearchAdapter extends ArrayAdapter<BusinessItem> {

    FirebaseUser currentUser;
    private final Context context;


    public FacebookSearchAdapter(Context context, int resource) {
        // Starts with an empty item list, so rows appear only after later add or addAll calls.
        super(context, resource, 0);
        this.context = context;
    }


    /**
     * Caches the row's child views so a recycled row is rebound without searching its layout
     * again.
     */
    public static class FacebookSearchViewHolder {

        public TextView nameTextView;
        public TextView locationTextView;
        ImageView logoImageView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.row_business_facebook_search, parent, false);

            FacebookSearchViewHolder viewHolder = new FacebookSearchViewHolder();

            viewHolder.logoImageView = (ImageView) convertView.findViewById(R.id.business_logo_imageView);
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.business_name_textView);
            viewHolder.locationTextView = (TextView) convertView.findViewById(R.id.business_location_textView);

            convertView.setTag(viewHolder);

        }

        // This cast holds for both new and recycled views, because every row inflated above
        // carries this holder as its tag.
        FacebookSearchViewHolder holder = (FacebookSearchViewHolder) convertView.getTag();

        BusinessItem currentBusiness = getItem(position);

        holder.nameTextView.setText(currentBusiness.getFacebookBusinessName());
        holder.locationTextView.setText(currentBusiness.getFacebookBusinessLocation());
        holder.logoImageView.setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public void addAll(Collection<? extends BusinessItem> collection) {
        super.addAll(collection);
    }


}
