/*
 * Adapts one business to the map clustering library's ClusterItem: position, title and snippet
 * feed the library's markers, and the other getters carry the details used when it is picked.
 * Every field is fixed at construction except the member flag.
 */
package app.mapper;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A business shown as a marker on the map of businesses to join.
 */
public class BusinessClusterItem implements ClusterItem {

    private final Long businessId;
    private final LatLng position;
    private final String name;
    private final String description;
    private final Integer keyType;
    private final String imageUrl;
    private final String color;
    private boolean member;

    /**
     * keyType 1 means the business asks for a membership key to join; color is the marker's and
     * the detail card's colour ("#RRGGBB").
     */
    public BusinessClusterItem(Long businessId, Double latitude, Double longitude, Integer category, String name,
                               String description, Integer keyType, String imageUrl, String color, Boolean member) {
        this.businessId = businessId;
        // LatLng takes primitive doubles, so a null latitude or longitude throws
        // NullPointerException here.
        this.position = new LatLng(latitude, longitude);
        this.name = name;
        this.description = description;
        this.keyType = keyType;
        this.imageUrl = imageUrl;
        this.color = color;
        // A null member flag is treated as not a member.
        this.member = member != null && member;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getSnippet() {
        // The snippet and getDescription return the same description.
        return description;
    }

    public String getDescription() {
        return description;
    }

    public Integer getKeyType() {
        return keyType;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        // The one mutable field, so membership can change without rebuilding the item or its
        // position.
        this.member = member;
    }

    public String getColor() {
        return color;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Long getBusinessId() {
        return businessId;
    }
}
