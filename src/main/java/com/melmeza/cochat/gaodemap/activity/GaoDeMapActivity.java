/*
 * Shows a given point on a 2D AMap map, or locates the device and lets the user confirm that
 * place. A nonzero latitude extra marks that point directly; otherwise a loading dialog appears
 * and the my-location layer is enabled, which makes the map call activate to start continuous
 * fixes into onLocationChanged. Each successful fix with an address becomes lastLocation and moves
 * the single marker; unless SAVE_HIDE_FLAG is set, the OK button returns lastLocation's
 * coordinates and address. The right-text color works as state, since gray after a failed fix
 * blocks OK. MapView lifecycle calls are forwarded, and onPause stops location through deactivate.
 */
package com.melmeza.cochat.gaodemap.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.LocationDialog;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

public class GaoDeMapActivity extends BaseActivity
        implements LocationSource,
        AMapLocationListener, AMap.InfoWindowAdapter
{

    private AMap                 aMap;
    private MapView              mapView;
    private com.amap.api.location.AMapLocationClient locationClient;
    private UiSettings           mUiSettings;
    public  static String        KEY_LATITUDE            = "latitude";
    public  static String        KEY_LONGITUDE           = "longitude";
    public  static String        KEY_ADDRESS             = "address";
    /**
     * Extra key whose value becomes the marker title.
     */
    public  static String        name                    = "name";
    public static String         SAVE_HIDE_FLAG          = "SAVE_HIDE_FLAG";
    /**
     * Latest successful fix; null until one arrives, so OK returns nothing before then.
     */
    private AMapLocation         lastLocation            = null;
    private Marker               marker;
    private ImageView            iv_img_detail;
    private TextView             tv_location_detail;
    private LocationDialog       popup;
    /**
     * Bar right-text view; its color marks whether the last fix failed.
     */
    private TextView             view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multy_location);
        mapView = (MapView) findViewById(R.id.map);
        // The MapView must receive onCreate with the saved state before getMap is used in init.
        mapView.onCreate(savedInstanceState);
        setBarTitle(getString(com.melmeza.base.R.string.location_message));
        init();
        Intent intent = getIntent();
        boolean hideFlag = intent.getBooleanExtra(SAVE_HIDE_FLAG,false);
        if (!hideFlag) {
            setBarRightText(com.melmeza.base.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gray is set after a failed fix; a later callback sets red again, so OK works
                    // again after a success.
                    if (view.getCurrentTextColor() != Color.GRAY) {
                        // OK also returns silently when the fix has no address.
                        if (lastLocation == null || TextUtils.isEmpty(lastLocation.getAddress())) return;
                        // The result is written onto the launching intent itself, so its incoming
                        // extras go back as well.
                        Intent intent = getIntent();
                        intent.putExtra(KEY_LATITUDE, lastLocation.getLatitude());
                        intent.putExtra(KEY_LONGITUDE, lastLocation.getLongitude());
                        intent.putExtra(KEY_ADDRESS, lastLocation.getAddress());
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                    } else {
                        showLongMsg("对不起，定位信息获取失败。");
                    }
                }
            });
        }
        double latitude = intent.getDoubleExtra(KEY_LATITUDE,0);
        // A missing extra defaults to 0, so 0 means locate the device; a real point at latitude 0
        // takes the same branch.
        if (latitude == 0) {
            showLoadingDlg(getString(com.melmeza.base.R.string.Making_sure_your_location));
            setUpMap();
        } else {
            double longitude = intent.getDoubleExtra(KEY_LONGITUDE, 0);
            showAddress(latitude,longitude);
        }
    }

    private void init()
    {
        view = (TextView) findViewById(R.id.right_text);
        if (aMap == null) {
            aMap = mapView.getMap();
            mUiSettings = aMap.getUiSettings();
        }
        mapDialog();
    }

    private void mapDialog() {
        this.iv_img_detail      = (ImageView) findViewById(R.id.iv_img_detail);
        this.tv_location_detail = (TextView) findViewById(R.id.tv_location_detail);
        // The detail text always shows the intent's address, not addresses from later fixes.
        this.tv_location_detail.setText(getIntent().getStringExtra(KEY_ADDRESS));
        // Captured once here, so the external map button opens the intent's point even after the
        // device has been located.
        final double longitude    = getIntent().getDoubleExtra(KEY_LONGITUDE, 0);
        final double latitude =  getIntent().getDoubleExtra(KEY_LATITUDE, 0);
        final String address = getIntent().getStringExtra(KEY_ADDRESS);
        iv_img_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any count above zero sends a geo: URI and lets the system pick the app.
                int mapNum = getMapNumber();
                if (mapNum != 0) {
                    // Example: latitude 39.9, longitude 116.4 and address X give
                    // "geo:39.9,116.4?q=X".
                    Uri mUri = Uri.parse("geo:"+latitude+","+longitude+"?q="+address);
                    Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
                    startActivity(mIntent);
                } else {
                    ToastUtils.shortMsg(getString(com.melmeza.base.R.string.install_map));
                }
            }
        });
    }

    /**
     * 检测安装了几款地图软件
     */
    private int getMapNumber() {
        // Counts installs among three package names; callers only test whether the count is zero.
        int num = 0;
        boolean gaode = DeviceUtils.isInstallAPK(GaoDeMapActivity.this,
                "com.autonavi.minimap");// autonavi
        if (gaode)
            num++;

        boolean baidu = DeviceUtils.isInstallAPK(GaoDeMapActivity.this,
                "com.baidu.BaiduMap");// baidu
        if (baidu)
            num++;
        boolean tencent = DeviceUtils.isInstallAPK(GaoDeMapActivity.this,
                "com.tencent.map");// tencent
        if (tencent)
            num++;
        return num;
    }

    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        // Registering this as LocationSource and then enabling the my-location layer makes the map
        // call activate.
        aMap.setLocationSource(this);// 设置定位监听
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.located_1));// 设置小蓝点的图标
        this.mUiSettings.setMyLocationButtonEnabled(false);
        this.aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位
        this.mUiSettings.setScaleControlsEnabled(true);// 设置地图默认的比例尺是否显示
        this.mUiSettings.setZoomControlsEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Stops and releases the client; onResume does not restart it itself.
        deactivate();// 定位
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        if (aLocation != null)
        {
            // Any non-null callback resets the color to red and closes the dialog; a failure then
            // turns it gray.
            view.setTextColor(Color.RED);
            cancelLoadingDlg();
            //定位成功回调信息，设置相关消息
            int errorCode = aLocation.getErrorCode();
            if (errorCode == AMapLocation.LOCATION_SUCCESS)
            {
                lastLocation = aLocation;
                // A fix without an address is stored but moves no marker, and OK still refuses it.
                if (!TextUtils.isEmpty(lastLocation.getAddress())) {
                    showAddress(aLocation.getLatitude(),aLocation.getLongitude());
                }
            } else
            {
                String errText = "Location ERR:" + errorCode;
                EMLog.d("aMapErr", errText);
                view.setTextColor(Color.GRAY);
            }
        }
    }

    /**
     * 定位成功后在地图上显示
     */
    private void showAddress(double latitude,double longitude) {
        cancelLoadingDlg();
        LatLng latLng = new LatLng(latitude, longitude);
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));

        aMap.setInfoWindowAdapter(this);
        // The title comes from the name extra, empty when missing; the snippet is the intent's
        // address, not the fix's address.
        MarkerOptions markerOption = new MarkerOptions().position(latLng)
                .title(StringUtils.isEmpty(getIntent().getStringExtra(name))?"":getIntent().getStringExtra(name))
                .snippet(getIntent().getStringExtra(KEY_ADDRESS)).draggable(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.located_1));
        // The previous marker is destroyed so that repeated fixes leave only one marker.
        if (marker != null) {
            marker.destroy();
        }
        marker = aMap.addMarker(markerOption);
        marker.showInfoWindow();
        // Zoom 18 is applied after centering on the point.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Returning null here leaves the whole window to getInfoWindow.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // A new view is inflated for each call and filled by render.
        View infoWindow = getLayoutInflater().inflate(
                R.layout.custom_info_contents, null);

        render(marker, infoWindow);
        return infoWindow;
    }

    /**
     * 自定义infowinfow窗口
     */
    public void render(Marker marker, View view) {

        String title = marker.getTitle();
        TextView titleUi = ((TextView) view.findViewById(R.id.marker_title));
        // A null title hides the title view; a null snippet only blanks its text.
        if (title != null) {
            titleUi.setText(title);

        } else {
            titleUi.setText("");
            titleUi.setVisibility(View.GONE);
        }
        String snippet = marker.getSnippet();
        TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
        if (snippet != null) {
            snippetUi.setText(snippet);
        } else {
            snippetUi.setText("");
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // Only one client at a time; deactivate nulls the field, so a later activate builds a new
        // one.
        if (locationClient == null) {
            locationClient = new com.amap.api.location.AMapLocationClient(getApplicationContext());
            com.amap.api.location.AMapLocationClientOption locationOption = getDefaultOption();
            locationClient.setLocationOption(locationOption);
            //设置定位回调监听
            locationClient.setLocationListener(this);
            locationClient.startLocation();
        }
    }

    private com.amap.api.location.AMapLocationClientOption getDefaultOption() {
        com.amap.api.location.AMapLocationClientOption mOption = new com.amap.api.location.AMapLocationClientOption();
        mOption.setLocationMode(com.amap.api.location.AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度
        mOption.setGpsFirst(false);//设置是否gps优先
        mOption.setHttpTimeOut(30000);//设置网络请求超时时间
        mOption.setInterval(2000);//设置定位间隔
        mOption.setNeedAddress(true);//设置是否返回逆地理地址信息
        // Continuous fixes every 2000 ms, unlike the single fix in
        // ChoosePositionNoMapViewActivity.
        mOption.setOnceLocation(false);//设置是否单次定位
        mOption.setOnceLocationLatest(false);//设置是否等待wifi刷新
        com.amap.api.location.AMapLocationClientOption.setLocationProtocol(com.amap.api.location.AMapLocationClientOption.AMapLocationProtocol.HTTP); //设置网络请求的协议
        return mOption;
    }


    @Override
    public void deactivate() {
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        // Cleared even when already null, so activate's guard always sees the released state.
        locationClient = null;
    }
}
