/*
 * Holds a nearby point as latitude, longitude and an integer type, mapped by Gson to the keys
 * latitude, longitude and type. It is parcelable and compares by value across all three fields.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public final class NearByModel implements Parcelable {

    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("type")
    private int type;


    public NearByModel(double latitude, double longitude, int type) {

        this.latitude = latitude;
        this.longitude = longitude;
        this.type = type;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final int getType() {
        return type;
    }

    /**
     * Gives Gson a no-argument constructor; the defaults are 0.0, 0.0 and type 0.
     */
    public NearByModel() {
        this(0.0, 0.0, 0);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes double, double, int in that order; CREATOR reads them back positionally in the same
     * order.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
        parcel.writeInt(this.type);
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof NearByModel) {
                NearByModel it = (NearByModel) other;
                // Double.compare differs from == in that NaN equals NaN while 0.0 and -0.0 differ,
                // which keeps equals consistent with Double.hashCode.
                if (Double.compare(this.latitude, it.latitude) == 0 && Double.compare(this.longitude, it.longitude) == 0 && this.type == it.type) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        // For example, latitude 0.0, longitude 0.0 and type 2 give (0 * 31 + 0) * 31 + 2 = 2,
        // because Double.hashCode(0.0) is 0.
        return (Double.hashCode(this.latitude) * 31 + Double.hashCode(this.longitude)) * 31 + this.type;
    }

    public String toString() {
        return "NearByModel(latitude=" + this.latitude + ", longitude=" + this.longitude + ", type=" + this.type + ")";
    }

    /**
     * Rebuilds the model from two doubles and an int read in write order.
     */
    public static final Creator CREATOR = new Creator() {
        public NearByModel createFromParcel(Parcel in) {
            return new NearByModel(in.readDouble(), in.readDouble(), in.readInt());
        }

        public NearByModel[] newArray(int size) {
            return new NearByModel[size];
        }
    };
}
