/*
 * Holds one map location as four strings and converts it to and from the Bean key-value form. The
 * constructor parses a serialized string into a Bean and copies latitude, longitude and address
 * out of it under the public key constants. getMapBean and toString go the other way and write all
 * four fields back under the same keys. Every field starts as an empty string, so a key not copied
 * keeps "" rather than null.
 */
package com.melmeza.function.calendar.bean;

import com.melmeza.base.bean.Bean;

import java.io.Serializable;

public class MapBean implements Serializable{
    public final static String latitudeStr="latitude";
    public final static String longitudeStr="longitude";
    public static final String addressStr = "address";
    public static final String nameStr="name";
    private String latitude = "";
    private String longitude = "";

    private String locationAddress="";

    private String name = "";

    /**
     * Only the latitude, longitude and address keys are read from the parsed Bean; name keeps its
     * initial value.
     */
    public MapBean(String str){
        Bean bean = new Bean(str);
        setLatitude(bean.getStr(latitudeStr));
        setLongitude(bean.getStr(longitudeStr));
        setLocationAddress(bean.getStr(addressStr));
    }

    public static String getAddressStr() {
        return addressStr;
    }

    public String getName() {
        return name;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLocationAddress() {
        return locationAddress;
    }

    public void setLocationAddress(String locationAddress) {
        this.locationAddress = locationAddress;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }


    @Override
    public String toString() {
        return getMapBean().toString();
    }



    /**
     * Writes the four fields under the same key constants the constructor reads, so toString
     * output can be fed back into new MapBean(str).
     */
    public Bean getMapBean() {
        Bean mapBean = new Bean(). set(latitudeStr, latitude)
                .set(longitudeStr, longitude)
                .set(addressStr, locationAddress)
                .set(nameStr, name);

        return mapBean;
    }
}
