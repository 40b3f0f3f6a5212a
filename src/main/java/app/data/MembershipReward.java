/*
 * Collects a reward's fields in a ContentValues map under membership_reward column names, which
 * MembershipDatabase.saveReward writes with an upsert keyed on server_id.
 */
package app.data;

import android.content.ContentValues;

/**
 * One row of the membership_reward table: a reward a business offers, such as a points reward
 * and the points it needs.
 */
public class MembershipReward {

    /**
     * Package-private so MembershipDatabase can read and save the map directly.
     */
    final ContentValues values;

    public MembershipReward() {
        this(new ContentValues());
    }

    /**
     * Wraps the given map without copying it, so the setters change that same map.
     */
    MembershipReward(ContentValues values) {
        this.values = values;
    }

    public void setServerId(Long value) {
        // saveReward matches on this value, so it must be set before saving.
        values.put("server_id", value);
    }

    public void setBusinessId(Long value) {
        values.put("business_id", value);
    }

    public void setDescription(String value) {
        values.put("reward_description", value);
    }

    public void setCreationDate(Long value) {
        values.put("creation_date", value);
    }

    public void setStatus(Integer value) {
        values.put("membership_reward_status_id", value);
    }

    public void setUpdateDate(Long value) {
        values.put("update_date", value);
    }

    public void setType(String value) {
        // Only rows whose type is exactly "Points" appear in MembershipDatabase's points reward
        // lists and the wallet.
        values.put("type", value);
    }

    public void setPointsRequiredToUnlock(Long value) {
        // Compared with the card's spendable points to decide which rewards are reachable.
        values.put("points_required_to_unlock", value);
    }

}
