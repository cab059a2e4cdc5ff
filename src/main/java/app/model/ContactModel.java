/*
 * Holds a name, email and message, mapped by Gson to JSON keys of the same names and passable
 * between Android components as a Parcelable. equals, hashCode and toString all use all three
 * fields, and any of them may be null.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class ContactModel implements Parcelable {
    @SerializedName("name")
    private String name;
    @SerializedName("email")
    private String email;
    @SerializedName("message")
    private String message;


    /**
     * Assigns through the setters; null is accepted for every field.
     */
    public ContactModel(String name, String email, String message) {
        this.setName(name);
        this.setEmail(email);
        this.setMessage(message);
    }

    /**
     * Leaves all three fields null, giving Gson a no-argument constructor to instantiate before it
     * fills fields.
     */
    public ContactModel() {
        this(null, null, null);
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes name, email, message in that order; CREATOR reads them back positionally, so both
     * must change together.
     */
    public  void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeString(this.email);
        parcel.writeString(this.message);
    }

    /**
     * Compares the fields null-safely, so two instances whose fields are all null are equal.
     */
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ContactModel) {
                ContactModel it = (ContactModel) other;
                if (Intrinsics.areEqual(this.name, it.name) && Intrinsics.areEqual(this.email, it.email) && Intrinsics.areEqual(this.message, it.message)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Computes ((h(name)) * 31 + h(email)) * 31 + h(message) with null counted as 0; an instance
     * with all fields null hashes to 0.
     */
    public int hashCode() {
        String value = this.name;
        int result = (value != null ? value.hashCode() : 0) * 31;
        value = this.email;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.message;
        return result + (value != null ? value.hashCode() : 0);
    }

    public String toString() {
        return "ContactModel(name=" + this.name + ", email=" + this.email + ", message=" + this.message + ")";
    }

    /**
     * Reads the three strings in the order writeToParcel wrote them and passes them to the
     * three-argument constructor.
     */
    public static final Creator CREATOR = new Creator() {
        public ContactModel createFromParcel(Parcel in) {
            return new ContactModel(in.readString(), in.readString(), in.readString());
        }

        public ContactModel[] newArray(int size) {
            return new ContactModel[size];
        }
    };
}
