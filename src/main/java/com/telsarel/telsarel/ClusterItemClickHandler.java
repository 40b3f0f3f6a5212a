/*
 * Fills and raises the details sheet when a single business marker is tapped. It moves the camera,
 * writes the item's name, description, colour and image into the owner activity's views, and shows
 * the key field only for key type 1. Before sliding the sheet up, it installs a new
 * ClusterItemActionListener for this item on the add button.
 */
package com.telsarel.telsarel;

import android.graphics.Color;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.AutoTransition;
import androidx.transition.Scene;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import app.mapper.BusinessClusterItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterManager;
import com.squareup.picasso.Picasso;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

class ClusterItemClickHandler implements ClusterManager.OnClusterItemClickListener<BusinessClusterItem>
{
    /**
     * The activity whose map and views this handler, its listeners and its callbacks all use.
     */
    final AddByMapActivity owner;

    /**
     * Moves the camera so the marker sits above the screen centre, targeting 0.0008 degrees of
     * latitude south of it at zoom 17.
     */
    @Override
    public boolean onClusterItemClick(BusinessClusterItem item)
    {
        // Center and zoom in the map
        owner.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(item.getPosition().latitude - (double)0.0008, item.getPosition().longitude), 17));

        // Show membership content
        owner.membershipDetailsLayout.setVisibility(View.VISIBLE);

        // Set the name and description of the Selected Business
        owner.businessNameView.setText(item.getTitle());
        owner.businessDescriptionView.setText(item.getDescription());

        // Only key type 1 shows the key field; null or any other value hides it.
        if(item.getKeyType() != null && item.getKeyType() == 1)
        {
            owner.membershipKeyContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            owner.membershipKeyContainer.setVisibility(View.GONE);
        }

        // Set the loading view to be displayed
        owner.loadingImageProgressBar.setVisibility(View.VISIBLE);

        // Change the text of the add button depending of if its already a member
        if(item.isMember())
        {
            owner.addMembershipButton.setText(owner.getResources().getString(R.string.already_member_title));
        }
        else
        {
            owner.addMembershipButton.setText(owner.getResources().getString(R.string.add));
        }

        // Color.parseColor throws on a string it cannot parse, so item colours must be in a form
        // it accepts; null falls back to the default.
        if(item.getColor() == null)
        {
            owner.businessImageView.setBackgroundColor(Color.parseColor("#00242d"));
        }
        else
        {
            owner.businessImageView.setBackgroundColor(Color.parseColor(item.getColor()));
        }

        // Load the selected business' image
        Picasso.get().load(item.getImageUrl()).fit().centerCrop().transform(new RoundedCornersTransformation(10, 0, RoundedCornersTransformation.CornerType.TOP)).into(owner.businessImageView, new MarkerImageCallback(this));

        // Replaces the previous listener, so the button always acts on the item just tapped.
        owner.addMembershipButton.setOnClickListener(new ClusterItemActionListener(this, item));

        // Raise the details bottom sheet into view
        ConstraintSet applier = new ConstraintSet();

        // Raises the sheet by pinning its bottom to the parent's bottom, the same change
        // showInvalidKeyState makes.
        applier.clone(((ConstraintLayout) owner.findViewById(R.id.main_content)));

        applier.clear(R.id.memberships_details, ConstraintSet.TOP);

        applier.connect(R.id.memberships_details, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM);

        TransitionSet transitionSet = new AutoTransition();
        transitionSet.setDuration(500);

        TransitionManager.go(new Scene((ConstraintLayout) owner.findViewById(R.id.main_content)), transitionSet);
        applier.applyTo((ConstraintLayout) owner.findViewById(R.id.main_content));

        // Returning true consumes the tap, so the map's default marker handling does not run.
        return true;
    }

    ClusterItemClickHandler(AddByMapActivity owner) {
        this.owner = owner;
    }
}
