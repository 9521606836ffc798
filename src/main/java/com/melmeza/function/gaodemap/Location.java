/*
 * Holds a map point as latitude, longitude, a display address and a name. It can be filled from a
 * map-search PoiItem or from a Bean with the keys latitude, longitude, address and name. toString
 * writes those same four keys back through a Bean, so its output uses the layout the Bean
 * constructor reads.
 */
package com.melmeza.function.gaodemap;

import com.amap.api.services.core.PoiItem;
import com.melmeza.base.bean.Bean;

import java.io.Serializable;

public class Location implements Serializable {

    public double latitude;
    public double longitude;
    public String address;
    public String name;

    public Location() {

    }

    public Location(PoiItem item) {
        latitude = item.getLatLonPoint().getLatitude();
        longitude = item.getLatLonPoint().getLongitude();
        // Address is city name, ad name and snippet joined with no separator, and any null part
        // becomes empty. For example, city "X", no ad name and snippet "Y" give "XY".
        StringBuilder sb = new StringBuilder();
        sb.append(item.getCityName() == null ? "" : item.getCityName());
        sb.append(item.getAdName() == null ? "" : item.getAdName());
        sb.append(item.getSnippet() == null ? "" : item.getSnippet());
        address = sb.toString();
        name = item.getTitle();
    }

    public Location(Bean bean) {
        // Values pass through String.valueOf, so both numbers and numeric strings parse. A missing
        // key yields the text "null", which makes parseDouble throw NumberFormatException.
        latitude = Double.parseDouble(String.valueOf(bean.get("latitude")));
        longitude = Double.parseDouble(String.valueOf(bean.get("longitude")));
        address = (String) bean.get("address");
        name = (String) bean.get("name");
    }

    private Bean toBean() {
        Bean bean = new Bean()
                .set("latitude", latitude)
                .set("longitude", longitude)
                .set("address", address)
                .set("name", name);
        return bean;
    }

    @Override
    public String toString() {
        return toBean().toString();
    }
}
