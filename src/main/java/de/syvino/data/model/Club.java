/*
 * Record for one club, filled by Gson from JSON and persisted by ActiveAndroid in the Club table.
 * Several JSON keys are remapped with SerializedName. The JSON image array is not a column:
 * setImageUrl copies the first image's big URL into the stored imageUrl, so it has to run before
 * save for that URL to be kept. The same record serves as a map cluster item through getPosition
 * and as an exit geofence through toGeoFence, and both need non-null coordinates.
 */
package de.syvino.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;

@Table(name = "Club")
public class Club extends Model implements ClusterItem {

	/**
	 * Unique with REPLACE: saving a club whose clubId is already stored replaces the old row
	 * instead of failing, so loading the same clubs again overwrites them.
	 */
	@Column(name = "clubId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	@SerializedName("id")
	private String clubId;

	@Column(name = "dgvNr")
	private String dgvNr;

	@Column(name = "established")
	private String established;

	@Column(name = "title")
	private String title;

	@Column(name = "location")
	private String location;

	@Column(name = "address")
	private String address;

	@Column(name = "region")
	private String region;

	@Column(name = "course")
	private String course;

	@Column(name = "cr")
	private String cr;

	@Column(name = "level")
	private String level;

	@Column(name = "slope")
	private String slope;

	@Column(name = "qualification")
	private String qualification;

	/**
	 * Boxed, so a club whose JSON has no coordinates stores NULL and DBDao leaves it off the map.
	 */
	@Column(name = "latitude")
	private Double latitude;

	@Column(name = "longitude")
	private Double longitude;

    // radius in meters of the geofence around this club
    @Column(name = "geoRadius")
    @SerializedName("geo-radius")
    private int geoRadius;

    /**
     * Local state that setDwelling changes. No JSON key is remapped to it.
     */
    @Column(name = "isDwelling")
    private boolean isDwelling;

	@Column(name = "country")
	private String country;

	@Column(name = "zip")
	private String zip;

	@Column(name = "city")
	private String city;

	@Column(name = "street")
	private String street;

	@Column(name = "description")
	private String description;

	@Column(name = "greenfee")
	private String greenfee;

	@Column(name = "special")
	private String special;

	@Column(name = "booking")
	private String booking;

	@Column(name = "guest")
	private String guest;

	@Column(name = "pratice")
	private String pratice;

	@Column(name = "email")
	private String email;

	@Column(name = "phone")
	private String phone;

	@Column(name = "website")
	private String website;

	@Column(name = "logo")
	private String logo;

	/**
	 * Stored under column image, but filled by setImageUrl, not by Gson from the image key.
	 */
	@Column(name = "image")
	private String imageUrl;

	/**
	 * Not a column, so never saved. Gson fills it from the JSON key image.
	 */
	private Image[] image;

	@Column(name = "facebook")
	private String facebook;

	@Column(name = "gplus")
	private String gplus;

	@Column(name = "twitter")
	private String twitter;

	@Column(name = "par")
	private String par;

	@Column(name = "actualRating")
	@SerializedName("actual-rating")
	private float actualRating;
	@Column(name = "actualRatingCount")
	@SerializedName("actual-rating-count")
	private int actualRatingCount;
	@Column(name = "rating")
	private float rating;
	@Column(name = "ratingCount")
	@SerializedName("rating-count")
	private int ratingCount;

	/**
	 * Boxed and stored in column public, which DBDao.getClubs compares with 1 when only public
	 * clubs are wanted.
	 */
	@Column(name = "public")
	@SerializedName("public")
	private Boolean isPublic;

	@Column(name = "lastChange")
	private long lastChange;

	@Column(name = "wintergreen")
	private String wintergreen;

	public String getCourse() {
		return course;
	}

	public String getCr() {
		return cr;
	}

	public String getLevel() {
		return level;
	}

	public String getSlope() {
		return slope;
	}

	public String getQualification() {
		return qualification;
	}

	public String getGreenfee() {
		return greenfee;
	}

	public String getDescription() {
		return description;
	}

	public String getBooking() {
		return booking;
	}

	public String getPhone() {
		return phone;
	}

	public String getGuest() {
		return guest;
	}

	public String getPar() {
		return par;
	}

	public String getSpecial() {
		return special;
	}

	public float getRating() {
		return rating;
	}

	public String getEstablished() {
		return established;
	}

	public String getClubId() {
		return clubId;
	}

	public String getTitle() {
		return title;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Unboxes latitude, so it needs a stored value. DBDao.getClubs returns only clubs that have
	 * both coordinates.
	 */
	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

    public int getGeoRadius() {
        return geoRadius;
    }

	public boolean isDwelling() {
		return isDwelling;
	}

	public void setDwelling(boolean isDwelling) {
		this.isDwelling = isDwelling;
	}

	/**
	 * A club whose JSON omitted the flag counts as not public.
	 */
	public boolean isPublic() {
		// Example: a null flag returns false, and Boolean.TRUE returns true.
		return isPublic != null && isPublic;
	}

	public String getLogo() {
		return logo;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getWebsite() {
		return website;
	}

	@Override
	public LatLng getPosition() {
		// Built from the boxed coordinates, so both must be set, as for getLatitude.
		return new LatLng(latitude, longitude);
	}

	public void setImageUrl() {
        if (image != null && image.length > 0) {
            // Only the big variant of the first image is kept. If there are no images, imageUrl
            // keeps its earlier value.
            imageUrl = image[0].big;
        }
	}

	public Geofence toGeoFence() {
		// The geofence request id is clubId, so a triggered fence identifies its club. The fence
		// fires only on exit, uses a circle of geoRadius metres around the club's coordinates, and
		// never expires.
		return new Geofence.Builder()
				.setRequestId(clubId)
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
				.setCircularRegion(
						getLatitude(),
						getLongitude(),
						geoRadius)
				.setExpirationDuration(Geofence.NEVER_EXPIRE)
				.build();
    }
	
	@Override
	public boolean equals(Object o) {
	    // Compares by ActiveAndroid row id. An unsaved club, with a null id, equals only itself, and
	    // null or a non-Club argument is never equal.
	    if (!(o instanceof Club)) {
	        return false;
	    }
	    Long otherId = ((Club)o).getId();
	    // Example: two instances loaded from row 7 are equal. A saved club and a new, unsaved
	    // instance with the same fields are not equal.
	    return getId() == null ? this == o : getId().equals(otherId);
	}
}
