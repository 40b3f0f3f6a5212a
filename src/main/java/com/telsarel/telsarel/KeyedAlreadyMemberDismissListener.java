/*
 * Closes the already-member dialog opened for a keyed business; its button only cancels the
 * dialog.
 */
package com.telsarel.telsarel;

import android.app.Dialog;
import android.view.View;

class KeyedAlreadyMemberDismissListener implements View.OnClickListener {
    final Dialog dialog;
    final ClusterItemActionListener actionListener;

    @Override
    public void onClick(View v)
    {
        dialog.cancel();
    }

    KeyedAlreadyMemberDismissListener(ClusterItemActionListener actionListener, Dialog dialog)
    {
        this.actionListener = actionListener;
        this.dialog = dialog;
    }
}
