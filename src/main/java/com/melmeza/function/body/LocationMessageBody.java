/*
 * Carries a shared location: address text, address title, latitude and longitude, set directly or
 * read from a Parcel. toSerialized turns it into a Bean keyed by the short constants below, with a
 * fixed zoom of 13. getStaticUrl builds a static-map image request centred on the point.
 */
package com.melmeza.function.body;

import android.os.Parcel;
import android.os.Parcelable;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.function.R;
import com.melmeza.function.em.EMMessage;

/*地图消息实体 */
public class LocationMessageBody extends MessageBody implements Parcelable {
    private static final String TAG = LocationMessageBody.class.getSimpleName();

    /**
     * Keys used by toSerialized; their string values, not the constant names, appear in the
     * output.
     */
    public static final String latitudeStr = "lati";
    public static final String longitudeStr = "long";
    public static final String zoom = "zoom";
    public static final String name = "name";
    public static final String addressStr = "address";
    double latitude;
    double longitude;
    String address;

    String addressname;

    public LocationMessageBody(String address, double latitude, double longitude, String addressTitle) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.addressname = addressTitle;
    }

    public String getAddress() {
        return address;
    }

    public String getAddresstitle() {
        return addressname;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "location:" + address + ",lat:" + latitude + ",lng:" + longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes address, latitude and longitude in the order the Parcel constructor reads them. The
     * title is not written, so a rebuilt body returns null from getAddresstitle.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    private LocationMessageBody(Parcel in) {
        address = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public static final Parcelable.Creator<LocationMessageBody> CREATOR = new Parcelable.Creator<LocationMessageBody>() {
        @Override
        public LocationMessageBody createFromParcel(Parcel source) {
            return new LocationMessageBody(source);
        }

        @Override
        public LocationMessageBody[] newArray(int size) {
            return new LocationMessageBody[size];
        }
    };

    @Override
    public EMMessage.Type getType() {
        return EMMessage.Type.map;
    }

    @Override
    public String getDigest() {
        return getString(R.string.location_prefix);
    }

    /**
     * Puts longitude before latitude, so lat 31.2 and lng 121.5 give "121.5,31.2". That point is
     * both the centre and marker A, at zoom 17 and size 360*210. The URL is logged before it is
     * returned.
     */
    public String getStaticUrl() {
        String url;
        String centerPoint = getLongitude() + "," + getLatitude();
        StringBuilder sb = new StringBuilder("http://restapi.amap.com/v3/staticmap?location=");
        sb.append(centerPoint).append("&zoom=17&size=360*210&markers=mid,,A:").append(centerPoint).append("&key=YOUR_AMAP_KEY");
        url = sb.toString();

        EMLog.d("------------------------mapUrl", url);

        return url;
    }

    /**
     * Returns Bean.toString rather than going through JsonUtils, and ignores isSend. "type" holds
     * the enum value itself, and zoom is always 13.
     */
    @Override
    public String toSerialized(boolean isSend) {
        double lat = getLatitude();
        double lng = getLongitude();
        String locAddress = getAddress();
        Bean map = new Bean();
        map.set("type", getType());
        map.set(zoom, 13);
        map.set(latitudeStr, lat);
        map.set(longitudeStr, lng);
        map.set(name, getAddresstitle());
        map.set(addressStr, locAddress);
        return map.toString();
    }
}
