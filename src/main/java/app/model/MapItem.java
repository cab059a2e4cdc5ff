/*
 * Wraps a map coordinate as an item for the map-clustering library, with an extra tag set at
 * construction. It can be parcelled, but only the position travels.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MapItem implements ClusterItem, Parcelable {
    private LatLng position;
    private Object tag;

    /**
     * No title or snippet is provided for the item.
     */
    @Override
    public String getTitle() {
        return null;
    }
    @Override
    public String getSnippet() {
        return null;
    }
    @Override
    public LatLng getPosition() {
        return position;
    }

    /**
     * Builds the LatLng from the two coordinates in degrees.
     */
    public MapItem(double lat, double lng, Object tag) {
        position = new LatLng(lat, lng);
        this.tag = tag;
    }

    /**
     * Reads back only the position, so a restored item has a null tag.
     */
    protected MapItem(Parcel in) {
        position = in.readParcelable(LatLng.class.getClassLoader());
    }

    public static final Creator<MapItem> CREATOR = new Creator<MapItem>() {
        @Override
        public MapItem createFromParcel(Parcel in) {
            return new MapItem(in);
        }

        @Override
        public MapItem[] newArray(int size) {
            return new MapItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the position; the Parcel constructor expects exactly this one value.
        dest.writeParcelable(position, flags);
    }
}
