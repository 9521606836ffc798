/*
 * Wraps one Location, built either from a map screen's result Intent or from a stored Bean. From
 * it the class derives a static map picture address, an image load, a Bean for saving and a
 * read-only launch of the map screen. The Bean uses the same key constants as the Intent extras.
 * The activity is kept only for setMapClickEvent.
 */
package com.melmeza.cochat.gaodemap.helper;

import android.app.Activity;
import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.cochat.gaodemap.activity.GaoDeMapActivity;
import com.melmeza.function.gaodemap.Location;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * One picked place (from the map screen's result or a stored map bean): its static map picture,
 * its bean for saving, and opening it on the map screen.
 */
public class GaoDeMapHelper {
    private Activity activity;
    private Location location;

    /** From the result of ChoosePositionActivity / GaoDeMapActivity. */
    public GaoDeMapHelper(Activity activity, Intent data) {
        this.activity = activity;
        location = new Location();
        // Missing coordinate extras default to 0, so a result without them yields the point 0,0
        // rather than an error.
        location.latitude = data.getDoubleExtra(GaoDeMapActivity.KEY_LATITUDE, 0);
        location.longitude = data.getDoubleExtra(GaoDeMapActivity.KEY_LONGITUDE, 0);
        location.address = data.getStringExtra(GaoDeMapActivity.KEY_ADDRESS);
        location.name = data.getStringExtra(GaoDeMapActivity.name);
    }

    /** From a map bean saved by getMapBean (latitude, longitude, address, name). */
    public GaoDeMapHelper(Activity activity, Bean mapBean) {
        this.activity = activity;
        location = new Location(mapBean);
    }

    /** Shows the point on the map screen without its save button. */
    public static void openLocation(Activity activity, double latitude, double longitude, String address, String name) {
        Intent intent = new Intent(activity, GaoDeMapActivity.class);
        intent.putExtra(GaoDeMapActivity.KEY_LATITUDE, latitude);
        intent.putExtra(GaoDeMapActivity.KEY_LONGITUDE, longitude);
        intent.putExtra(GaoDeMapActivity.KEY_ADDRESS, address);
        intent.putExtra(GaoDeMapActivity.name, name);
        intent.putExtra(GaoDeMapActivity.SAVE_HIDE_FLAG, true);
        activity.startActivity(intent);
    }

    /** Same static map as a location message: longitude before latitude, zoom 17, marker A. */
    public String getStaticUrl() {
        // Longitude comes first: latitude 39.9 and longitude 116.4 give "116.4,39.9", which is
        // used both as the map center and as the marker position.
        String centerPoint = location.longitude + "," + location.latitude;
        StringBuilder sb = new StringBuilder("http://restapi.amap.com/v3/staticmap?location=");
        sb.append(centerPoint).append("&zoom=17&size=360*210&markers=mid,,A:").append(centerPoint).append("&key=YOUR_AMAP_KEY");
        return sb.toString();
    }

    /**
     * The picture is fetched through the shared image loader with default parameters, and results
     * arrive at the given listener.
     */
    public void getMapImage(SimpleImageLoadingListener listener) {
        ImageLoaderService.getInstance().loadImage(getStaticUrl(), listener, ImageLoaderParam.getDefaultImageParam());
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Each value is read straight from the current location, under the same key constants the
     * Intent constructor reads.
     */
    public Bean getMapBean() {
        return new Bean().set(GaoDeMapActivity.KEY_LATITUDE, location.latitude)
                .set(GaoDeMapActivity.KEY_LONGITUDE, location.longitude)
                .set(GaoDeMapActivity.KEY_ADDRESS, location.address)
                .set(GaoDeMapActivity.name, location.name);
    }

    /**
     * Opens the map screen in view-only mode at this location.
     */
    public void setMapClickEvent() {
        openLocation(activity, location.latitude, location.longitude, location.address, location.name);
    }
}
