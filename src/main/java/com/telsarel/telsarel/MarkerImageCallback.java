/*
 * Hides the image spinner in the details sheet once Picasso has loaded the business image; a load
 * error leaves the views as they are.
 */
package com.telsarel.telsarel;

import android.view.View;

import com.squareup.picasso.Callback;

class MarkerImageCallback implements Callback {
    final ClusterItemClickHandler handler;

    @Override
    public void onSuccess()
    {
        // Hide the loading view
        if (handler.owner.loadingImageProgressBar != null) {
            handler.owner.loadingImageProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError(Exception e) {
    }

    MarkerImageCallback(ClusterItemClickHandler handler) {
        this.handler = handler;
    }
}
