/*
 * Holds a session's user id, token and one-time code, mapped by Gson to the keys uid, token and
 * otp. It can be passed between Android components as a Parcelable, and equals and hashCode use
 * all three fields.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class SessionModel implements Parcelable {
    /**
     * The Java field is userUID, but the JSON key is uid and the accessors are named getUserUid
     * and setUserUid.
     */
    @SerializedName("uid")
    private String userUID;
    @SerializedName("token")
    private String token;
    @SerializedName("otp")
    private String otp;


    /**
     * Assigns through the setters, so every field may be null.
     */
    public SessionModel(String userUid, String authToken, String otp) {
        setUserUid(userUid);
        setToken(authToken);
        setOtp(otp);
    }

    /**
     * All fields start null; Gson can use this constructor before filling in the values.
     */
    public SessionModel() {
        this(null, null, null);
    }

    public final String getOtp() {
        return otp;
    }

    public final void setOtp(String otp) {
        this.otp = otp;
    }

    public final String getToken() {
        return token;
    }

    public final void setToken(String token) {
        this.token = token;
    }


    public final void setUserUid(String userUid) {
        this.userUID = userUid;
    }

    public final String getUserUid() {
        return userUID;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes uid, token, otp in that order; CREATOR reads them back in the same order, so both
     * must change together.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.userUID);
        parcel.writeString(this.token);
        parcel.writeString(this.otp);
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof SessionModel) {
                SessionModel it = (SessionModel) other;
                // Each field is compared null-safely, so two all-null sessions are equal.
                if (Intrinsics.areEqual(this.userUID, it.userUID) && Intrinsics.areEqual(this.token, it.token) && Intrinsics.areEqual(this.otp, it.otp)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Null fields count as 0; for example, with only otp set to "a", the result is (0 * 31 + 0) *
     * 31 + 97 = 97.
     */
    public int hashCode() {
        String value = this.userUID;
        int result = (value != null ? value.hashCode() : 0) * 31;
        value = this.token;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.otp;
        return result + (value != null ? value.hashCode() : 0);
    }

    /**
     * Prints every field as stored, token and otp included.
     */
    public String toString() {
        return "SessionModel(userUID=" + this.userUID + ", token=" + this.token + ", otp=" + this.otp + ")";
    }

    /**
     * Passes the three strings to the constructor in write order.
     */
    public static final Creator CREATOR = new Creator() {
        public SessionModel createFromParcel(Parcel in) {
            return new SessionModel(in.readString(), in.readString(), in.readString());
        }

        public SessionModel[] newArray(int size) {
            return new SessionModel[size];
        }
    };
}
