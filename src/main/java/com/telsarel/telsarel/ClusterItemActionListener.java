/*
 * Handles a tap on the details sheet's add button for one cluster item. A business with key type 1
 * needs a non-empty key first; without one, an error is set and nothing else happens. Otherwise
 * the sheet slides below the screen. If the item is marked as a member, an already-member dialog
 * opens; if not, a token request starts, and its keyed or plain callback launches
 * MembershipCheckTask on the owner activity. The callbacks read clusterItem and handler from this
 * listener.
 */
package com.telsarel.telsarel;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.AutoTransition;
import androidx.transition.Scene;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import app.mapper.BusinessClusterItem;

import com.telsarel.telsarel.utilities.AuthTokenHelper;

class ClusterItemActionListener implements View.OnClickListener {
    final BusinessClusterItem clusterItem;
    final ClusterItemClickHandler handler;

    @Override
    public void onClick(View v)
    {
        // Only key type 1 requires a key; a null key type is treated as no key.
        if(clusterItem.getKeyType() != null && clusterItem.getKeyType() == 1)
        {
            // Only emptiness is checked here; whether the key matches is decided by the server and
            // comes back as WRONG_KEY.
            if(handler.owner.membershipKeyInput.getText().toString().equals(""))
            {
                handler.owner.membershipKeyLayout.setError(handler.owner.getResources().getString(R.string.key_required));
            }
            else
            {
                handler.owner.membershipKeyLayout.setError("");

                // The sheet leaves before the request; showInvalidKeyState raises it again on a
                // wrong key, and showSuccessDialog keeps it hidden.
                ConstraintSet applier = new ConstraintSet();

                // Move the details bottom sheet out of view
                applier.clone(((ConstraintLayout) handler.owner.findViewById(R.id.main_content)));

                applier.clear(R.id.memberships_details, ConstraintSet.BOTTOM);

                applier.connect(R.id.memberships_details, ConstraintSet.TOP, 0, ConstraintSet.BOTTOM);

                TransitionSet transitionSet = new AutoTransition();
                transitionSet.setDuration(500);

                TransitionManager.go(new Scene((ConstraintLayout) handler.owner.findViewById(R.id.main_content)), transitionSet);
                applier.applyTo((ConstraintLayout) handler.owner.findViewById(R.id.main_content));

                // True when the business was loaded as a member or showSuccessDialog marked this
                // item after an add.
                if (clusterItem.isMember()) {
                    handler.owner.mapProgressBar.setVisibility(View.GONE);

                    final android.app.Dialog dialog = new android.app.Dialog(handler.owner);
                    dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.alert_popup);

                    TextView title = (TextView) dialog.findViewById(R.id.title);
                    title.setText(handler.owner.getResources().getString(R.string.already_member_title));

                    TextView message = (TextView) dialog.findViewById(R.id.message);
                    message.setText(handler.owner.getResources().getString(R.string.already_member_message));

                    Button dialogButton = (Button) dialog.findViewById(R.id.button);

                    dialogButton.setOnClickListener(new KeyedAlreadyMemberDismissListener(this, dialog));

                    dialog.show();

                    android.view.Window window = dialog.getWindow();
                    window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                    window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                } else {
                    // The keyed callback sends the key text as the third task parameter, which
                    // selects the keyed API call.
                    AuthTokenHelper.requestToken(new KeyedMembershipCallback(this));
                }
            }
        }
        else
        {
            // Without a key, the same slide-out and member check run, but with the plain dismiss
            // listener and callback.
            ConstraintSet applier = new ConstraintSet();

            applier.clone(((ConstraintLayout) handler.owner.findViewById(R.id.main_content)));

            applier.clear(R.id.memberships_details, ConstraintSet.BOTTOM);

            applier.connect(R.id.memberships_details, ConstraintSet.TOP, 0, ConstraintSet.BOTTOM);

            TransitionSet transitionSet = new AutoTransition();
            transitionSet.setDuration(500);

            TransitionManager.go(new Scene((ConstraintLayout) handler.owner.findViewById(R.id.main_content)), transitionSet);
            applier.applyTo((ConstraintLayout) handler.owner.findViewById(R.id.main_content));

            if (clusterItem.isMember()) {
                handler.owner.mapProgressBar.setVisibility(View.GONE);

                final android.app.Dialog dialog = new android.app.Dialog(handler.owner);
                dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.alert_popup);

                TextView title = (TextView) dialog.findViewById(R.id.title);
                title.setText(handler.owner.getResources().getString(R.string.already_member_title));

                TextView message = (TextView) dialog.findViewById(R.id.message);
                message.setText(handler.owner.getResources().getString(R.string.already_member_message));

                Button dialogButton = (Button) dialog.findViewById(R.id.button);

                dialogButton.setOnClickListener(new AlreadyMemberDismissListener(this, dialog));

                dialog.show();

                android.view.Window window = dialog.getWindow();
                window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } else {
                AuthTokenHelper.requestToken(new MembershipCallback(this));
            }
        }
    }

    /**
     * A new instance is built on every marker tap, bound to that tap's item.
     */
    ClusterItemActionListener(ClusterItemClickHandler handler, BusinessClusterItem item) {
        this.handler = handler;
        this.clusterItem = item;
    }
}
