/*
 * Holds one stamp row as a ContentValues map keyed by column name; each getter reads its column
 * back as a boxed number and each setter puts one, so the same object serves a row read from the
 * database and a row built for saving. Getters return null for a column that was never put, and
 * nothing here supplies a default.
 */
package app.data;

import android.content.ContentValues;

/**
 * One row of the stamp table: the five reference points of a store's physical stamp, with the
 * scale and the distance thresholds a touch must meet to match it.
 */
public class Stamp {

    /**
     * Keyed by the column names used in the getters and setters, and shared rather than copied
     * with whatever map the package constructor was given.
     */
    final ContentValues values;

    public Stamp() {
        this(new ContentValues());
    }

    Stamp(ContentValues values) {
        // Wraps the caller's map as is, so later setter calls also change that map.
        this.values = values;
    }

    public Double getFirstX() {
        // getAsDouble gives null when the column is absent, so unboxing any of these point getters
        // into a double without a check throws NullPointerException.
        return values.getAsDouble("point_one_x");
    }

    public Double getFirstY() {
        return values.getAsDouble("point_one_y");
    }

    public Double getSecondX() {
        return values.getAsDouble("point_two_x");
    }

    public Double getSecondY() {
        return values.getAsDouble("point_two_y");
    }

    public Double getThirdX() {
        return values.getAsDouble("point_three_x");
    }

    public Double getThirdY() {
        return values.getAsDouble("point_three_y");
    }

    public Double getFourthX() {
        return values.getAsDouble("point_four_x");
    }

    public Double getFourthY() {
        return values.getAsDouble("point_four_y");
    }

    public Double getFifthX() {
        return values.getAsDouble("point_five_x");
    }

    public Double getFifthY() {
        return values.getAsDouble("point_five_y");
    }

    public Double getPointTolerance() {
        return values.getAsDouble("point_threshold");
    }

    public Double getTotalTolerance() {
        return values.getAsDouble("total_threshold");
    }

    public Double getScaleLength() {
        return values.getAsDouble("scale");
    }

    public Long getStoreId() {
        // Read as a Long with no default, so an unset store id comes back as null rather than 0.
        return values.getAsLong("store_id");
    }

    public void setFirstX(Double value) {
        values.put("point_one_x", value);
    }

    public void setFirstY(Double value) {
        values.put("point_one_y", value);
    }

    public void setSecondX(Double value) {
        values.put("point_two_x", value);
    }

    public void setSecondY(Double value) {
        values.put("point_two_y", value);
    }

    public void setThirdX(Double value) {
        values.put("point_three_x", value);
    }

    public void setThirdY(Double value) {
        values.put("point_three_y", value);
    }

    public void setFourthX(Double value) {
        values.put("point_four_x", value);
    }

    public void setFourthY(Double value) {
        values.put("point_four_y", value);
    }

    public void setFifthX(Double value) {
        values.put("point_five_x", value);
    }

    public void setFifthY(Double value) {
        values.put("point_five_y", value);
    }

    public void setPointTolerance(Double value) {
        values.put("point_threshold", value);
    }

    public void setTotalTolerance(Double value) {
        values.put("total_threshold", value);
    }

    public void setScaleLength(Double value) {
        values.put("scale", value);
    }

    public void setStoreId(Long value) {
        values.put("store_id", value);
    }

    public void setStampId(Long value) {
        // The stamp id, business id, status and update date can be written but have no getter in
        // this class, so here they only travel toward the database.
        values.put("stamp_id", value);
    }

    public void setBusinessId(Long value) {
        values.put("business_id", value);
    }

    public void setStatus(Integer value) {
        values.put("stamp_status_id", value);
    }

    public void setUpdateDate(Long value) {
        values.put("update_date", value);
    }

}
