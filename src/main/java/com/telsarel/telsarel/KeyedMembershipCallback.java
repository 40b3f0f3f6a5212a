/*
 * Receives the auth token for a keyed business and starts MembershipCheckTask with the token, the
 * business id and the typed key; these three parameters select the keyed API call. It records the
 * item as selectedBusiness first, then shows the adding progress dialog that the task's result
 * handlers dismiss. A token error or any exception here leads to showErrorState.
 */
package com.telsarel.telsarel;

import android.app.ProgressDialog;

import com.telsarel.telsarel.utilities.AuthTokenHelper;

class KeyedMembershipCallback implements AuthTokenHelper.TokenCallback {
    final ClusterItemActionListener actionListener;

    @Override
    public void onToken(String token) {
        try {
            actionListener.handler.owner.selectedBusiness = actionListener.clusterItem;
            (new AddByMapActivity.MembershipCheckTask(actionListener.handler.owner)).execute(token, actionListener.clusterItem.getBusinessId(), actionListener.handler.owner.membershipKeyInput.getText().toString());

            actionListener.handler.owner.addProgressDialog = ProgressDialog.show(actionListener.handler.owner, actionListener.handler.owner.getResources().getString(R.string.adding_business), actionListener.handler.owner.getResources().getString(R.string.pleasew8), true);
            actionListener.handler.owner.addProgressDialog.show();
        } catch (Exception e) {
            actionListener.handler.owner.showErrorState();
        }
    }

    KeyedMembershipCallback(ClusterItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onError() {
        actionListener.handler.owner.showErrorState();
    }
}
