/*
 * Stand-in for the Branch SDK's shareable content object (see io/branch/referral/Branch.java).
 * generateShortUrl hands the metadata, channel and feature to the local link service
 * (Branch.createLink) and answers with the new link. Title, description and image would make the
 * link's preview page on Branch's server; the local link has none, so they are only kept.
 */
package io.branch.indexing;

import android.content.Context;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import org.json.JSONException;
import org.json.JSONObject;

public class BranchUniversalObject {

    public enum CONTENT_INDEX_MODE { PUBLIC, PRIVATE }

    private String canonicalIdentifier;
    private String title;
    private String description;
    private String imageUrl;
    private CONTENT_INDEX_MODE indexMode;
    private CONTENT_INDEX_MODE localIndexMode;
    private ContentMetadata metadata = new ContentMetadata();

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public BranchUniversalObject setContentDescription(String description) {
        this.description = description;
        return this;
    }

    public BranchUniversalObject setContentImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE indexMode) {
        this.indexMode = indexMode;
        return this;
    }

    public BranchUniversalObject setLocalIndexMode(CONTENT_INDEX_MODE localIndexMode) {
        this.localIndexMode = localIndexMode;
        return this;
    }

    public BranchUniversalObject setContentMetadata(ContentMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    public void generateShortUrl(Context context, LinkProperties linkProperties, Branch.BranchLinkCreateListener callback) {
        try {
            JSONObject data = new JSONObject(metadata.getCustomMetadata());
            data.put("~channel", linkProperties.getChannel());
            data.put("~feature", linkProperties.getFeature());
            callback.onLinkCreate(Branch.createLink(data), null);
        } catch (JSONException e) {
            callback.onLinkCreate(null, new BranchError(e.getMessage()));
        }
    }
}
