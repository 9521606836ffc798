/*
 * Lets the user pick a place without a map, either from a keyword search, from a one-time location
 * fix, or as free text, and returns it as a Location extra. Filling the search box from the
 * POSITION_DES extra fires the text watcher, which starts a POI keyword search. initLocation
 * starts a single fix that stores currentCity, which scopes later searches, and currentLocation,
 * which the current-location row returns. A tapped result, the current location or the typed text
 * goes through finish(Location), which sets RESULT_OK, and finish() then stops and destroys the
 * location client.
 */
package com.melmeza.cochat.gaodemap.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.adapter.PositionsAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.gaodemap.Location;

import hei.permission.PermissionActivity;

import java.util.ArrayList;
import java.util.List;

public class ChoosePositionNoMapViewActivity extends BaseActivity implements AMapLocationListener, PoiSearch.OnPoiSearchListener, AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Intent extra key for the starting search text; initView calls length() on the value read
     * here, so callers must pass it.
     */
    public static final String POSITION_DES = "position_des";
    /**
     * Result key; finish(Location) writes the literal "position_data", which equals this value.
     */
    public static final String DATA = "position_data";
    private AMapLocationClient      locationClient;
    private Location                currentLocation;
    private TextView                tv__location_tip;
    private TextView                tv_write_location;
    /**
     * City code from the last successful fix; it stays empty until then, so earlier searches send
     * an empty city argument.
     */
    private String                  currentCity = "";
    /**
     * Backing list shared with positionsAdapter; onPoiSearched replaces its contents in place and
     * then notifies the adapter.
     */
    private ArrayList<PoiItem>      positionList;
    private PositionsAdapter        positionsAdapter;
    private PoiSearch               poiSearch;
    /**
     * Most recent query; onPoiSearched compares each result's query with it to drop answers to
     * older keywords.
     */
    private PoiSearch.Query         query;
    private InputMethodManager      inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_position_no_map_view);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setBarTitle(getString(com.melmeza.base.R.string.location));
        initView();
        initLocation();
    }

    private void initView() {
        View root = findViewById(R.id.search);
        // This local EditText named query shadows the PoiSearch.Query field inside initView and
        // its listeners.
        final EditText query = (EditText) root.findViewById(R.id.query);
        final ImageButton clearSearch = (ImageButton) root.findViewById(R.id.search_clear);
        final View ll_write_location = findViewById(R.id.ll_write_location);
        View ll_current_location = findViewById(R.id.ll_current_location);
        tv__location_tip = (TextView) findViewById(R.id.tv__location_tip);
        tv__location_tip.setVisibility(View.VISIBLE);
        final View ll_sea_loca = findViewById(R.id.ll_search_location);
        tv_write_location = (TextView) findViewById(R.id.tv_write_location);
        ListView lv_poi = (ListView) findViewById(R.id.lv_sea_loca);
        ll_write_location.setOnClickListener(this);
        ll_current_location.setOnClickListener(this);

        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the typed text into the write-location row, which onClick turns into an
                // address-only Location.
                tv_write_location.setText(s);
                // Empty text hides the clear button and both rows and starts no search; each
                // non-empty change starts a new search, so every keystroke sends one request.
                if (TextUtils.isEmpty(s.toString())) {
                    clearSearch.setVisibility(View.INVISIBLE);
                    ll_write_location.setVisibility(View.GONE);
                    ll_sea_loca.setVisibility(View.GONE);
                } else {
                    clearSearch.setVisibility(View.VISIBLE);
                    ll_write_location.setVisibility(View.VISIBLE);
                    ll_sea_loca.setVisibility(View.VISIBLE);
                    searchWithKey(s.toString());
                }
            }
        });

        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires afterTextChanged with empty text, which hides the rows.
                query.getText().clear();
                hideSoftKeyboard();
            }
        });
        String positionDes = getIntent().getStringExtra(POSITION_DES);
        // Setting the text runs the watcher, so a non-empty description starts a search before any
        // fix has supplied a city.
        query.setText(positionDes);
        query.setSelection(positionDes.length());
        positionList = new ArrayList<>();
        positionsAdapter = new PositionsAdapter(positionList, this);
        positionsAdapter.setCheckPosition(-1);
        lv_poi.setAdapter(positionsAdapter);
        lv_poi.setOnItemClickListener(this);
    }

    private void initLocation() {
        locationClient = new AMapLocationClient(getApplicationContext());
        locationClient.setLocationOption(getLocationOption());
        // locationListener stores the fix and city; this activity's onLocationChanged handles the
        // permission error.
        locationClient.setLocationListener(locationListener);
        locationClient.setLocationListener(this);
        locationClient.startLocation();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes positionList directly because the adapter was built on that same
        // list.
        PoiItem poiItem = positionList.get(position);
        Location location = new Location(poiItem);
        finish(location);
    }

    private AMapLocationClientOption getLocationOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();

        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mOption.setGpsFirst(false);
        mOption.setHttpTimeOut(30000);
        mOption.setInterval(2000);
        mOption.setNeedAddress(true);
        // One fix only, so currentCity and currentLocation are set at most once per screen.
        mOption.setOnceLocation(true);
        mOption.setOnceLocationLatest(true);
        // Called on the class rather than on mOption.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        return mOption;
    }

    private void searchWithKey(String keyWord) {
        // Empty type argument, the city code as scope, and the first page of 10 results; later
        // pages are never requested.
        query = new PoiSearch.Query(keyWord, "", currentCity);
        query.setPageSize(10);
        query.setPageNum(0);
        // The query field is replaced before the search starts, so only this request's result
        // passes the equality check in onPoiSearched.
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int i) {
        if (poiResult != null) {
            EMLog.i("onPoiSearched", poiResult.getPois().toString());
        }
        // Only CODE_AMAP_SUCCESS fills the list. Any other code is shown raw as a toast, and a
        // null result or query gives the "no results" toast.
        if (i == AMapException.CODE_AMAP_SUCCESS) {
            if (poiResult != null && poiResult.getQuery() != null) {
                // Example: typing "a" then "ab" sends two searches; a late answer for "a" carries
                // a query unequal to the "ab" field and is ignored.
                if (poiResult.getQuery().equals(query)) {
                    List<PoiItem> poiItems = poiResult.getPois();
                    positionList.clear();
                    positionList.addAll(poiItems);
                    positionsAdapter.notifyDataSetChanged();
                }
            } else {
                ToastUtils.shortMsg("没有搜索结果");
            }
        } else {
            ToastUtils.shortMsg(i);
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {
        // Only logs; the shown code starts no single-item search.
        EMLog.i("onPoiItemSearched", poiItem.getTitle());
    }

    AMapLocationListener locationListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation loc) {
            if (null != loc) {
                int errorCode = loc.getErrorCode();
                if (errorCode == AMapLocation.LOCATION_SUCCESS) {
                    Location location = new Location();
                    location.latitude = loc.getLatitude();
                    location.longitude = loc.getLongitude();
                    location.address = loc.getAddress();
                    // Stored so that later keyword searches are scoped to this city.
                    currentCity = loc.getCityCode();
                    // Set only on success, so the current-location row does nothing until a fix
                    // arrives.
                    currentLocation = location;
                    // runOnUiThread makes the view change happen on the UI thread whatever thread
                    // delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv__location_tip.setVisibility(View.GONE);
                        }
                    });
                } else {
                    ToastUtils.shortMsg("定位失败,errorCode=" + errorCode + ";ErrorInfo=" + loc.getErrorInfo());
                }
            } else {
                ToastUtils.shortMsg("定位失败，loc is null");
            }
        }
    };

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            EMLog.i("onLocationChanged", aMapLocation.toString());
            final int errorCode = aMapLocation.getErrorCode();
            if (errorCode != AMapLocation.LOCATION_SUCCESS) {
                // The permission error leads to a request for ACCESS_FINE_LOCATION. Other errors
                // are ignored here.
                if (errorCode == AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION) {
                    // The granted callback is empty, so no new fix is requested here after
                    // permission is given.
                    checkPermission(new PermissionActivity.CheckPermListener() {
                        @Override
                        public void superPermission() {
                        }
                    }, R.string.location_permission, Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_current_location:
                // A tap before any fix is ignored.
                if (currentLocation != null) {
                    finish(currentLocation);
                }
                break;
            case R.id.ll_write_location:
                Location location;
                // The text is used as shown; the returned Location has only an address, with
                // latitude and longitude not set.
                String trim = tv_write_location.getText().toString();
                location = new Location();
                location.address = trim;
                finish(location);
                break;
        }
    }

    public void finish(Location selectLocation) {
        Intent intent = new Intent();
        intent.putExtra("position_data", selectLocation);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void finish() {
        // Stop first, then destroy; destroyLocation also clears the field.
        stopLocation();
        destroyLocation();
        super.finish();
    }

    void hideSoftKeyboard() {
        // Skipped when the window's soft input state is hidden or when no view has focus.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    @Override
    protected void onDestroy() {
        // Nothing extra here; the location client is released in finish().
        super.onDestroy();
    }

    /**
     * 停止定位
     */
    private void stopLocation() {
        locationClient.stopLocation();
    }

    /**
     * 销毁定位
     */
    private void destroyLocation() {
        if (null != locationClient) {
            locationClient.onDestroy();
            locationClient = null;
        }
    }

}
