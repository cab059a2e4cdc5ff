/*
 * Name/value pair for one HTTP header that can travel in a Parcel; RequestHelper.getHeaders copies
 * each pair into the request's header map.
 */
package app.network.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HttpHeader implements Parcelable {

    private String name;
    private String value;

    public String getName(){
        return name;
    }

    public String getValue(){
        return value;
    }

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Leaves both the name and the value null.
     */
    public HttpHeader(){}

    /**
     * Reads the name and then the value, the same order writeToParcel writes them; changing one
     * order without the other swaps the two fields.
     */
    private HttpHeader(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    public static final Parcelable.Creator<HttpHeader> CREATOR = new Parcelable.Creator<HttpHeader>() {
        @Override
        public HttpHeader createFromParcel(Parcel in) {
            return new HttpHeader(in);
        }

        @Override
        public HttpHeader[] newArray(int size) {
            return new HttpHeader[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.value);
    }
}
