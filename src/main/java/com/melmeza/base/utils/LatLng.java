/*
 * A latitude/longitude pair of doubles that can be passed between Android components as a
 * Parcelable.
 */
package com.melmeza.base.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class LatLng implements Parcelable {
    /**
     * 纬度
     */
    public double latitude;
    /**
     * 经度
     */
    public double longitude;

    /**
     * 构造函数，传入经纬度
     *
     * @param latitude
     *            纬度
     * @param longitude
     *            经度
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads latitude first and then longitude, the order writeToParcel writes them; changing one
     * order without the other swaps the coordinates.
     */
    public LatLng(Parcel parcel) {
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
    }

    public static final Creator<LatLng> CREATOR = new Creator<LatLng>() {
        @Override
        public LatLng createFromParcel(Parcel source) {
            return new LatLng(source);
        }

        @Override
        public LatLng[] newArray(int size) {
            return new LatLng[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns zero because the parcel holds only two doubles and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }
}
