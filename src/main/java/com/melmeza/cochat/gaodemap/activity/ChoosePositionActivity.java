/*
 * Lets the user pick a map location and hands it back to the calling activity as a result intent.
 * The location client recentres the map on the first fix that carries an address. Each finished
 * camera move then clears the list and runs a paged POI search around the map centre. If the first
 * page comes back empty, a reverse geocode of the centre fills the list instead. Tapping a list
 * row or an input-tip suggestion moves the map and updates centerPoint, mAddress and
 * mAddressTitle, which the title-bar button packs into the result. Scrolling to the list footer
 * fetches the next page.
 */
package com.melmeza.cochat.gaodemap.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ScreenUtils;
import com.melmeza.cochat.adapter.PositionsAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

import hei.permission.PermissionActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 地图选点界面
 */
public class ChoosePositionActivity extends BaseActivity implements

		LocationSource, AMapLocationListener, AMap.OnCameraChangeListener, GeocodeSearch.OnGeocodeSearchListener, PoiSearch.OnPoiSearchListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, TextWatcher, Inputtips.InputtipsListener, View.OnClickListener{
	/**
	 * Extra keys under which the chosen latitude, longitude and address are written into the
	 * result intent.
	 */
	public static String KEY_LATITUDE = "latitude";
	public static String KEY_LONGITUDE = "longitude";
	public static String KEY_ADDRESS = "address";
	/**
	 * Boolean intent extra that chooses between the send and ok labels for the title-bar button.
	 */
	public static final String RIGHT_TEXT = "right_text";
	/**
	 * Used both as the POI query page size and as the minimum row count before scrolling to the
	 * bottom loads another page.
	 */
	public static final int PAGESIZE = 10;
	private AMap aMap;
	private MapView mapView;
	/**
	 * Current map centre or chosen point; it starts at a fixed default in init and is what the
	 * title-bar button returns.
	 */
	private LatLng centerPoint;
	private LocationSource.OnLocationChangedListener mListener;
	private AMapLocationClient locationClient;
	private UiSettings mUiSettings;
	private GeocodeSearch geocoderSearch;
	private ListView lv_poi;
	private List<PoiItem> positionList;
	private PositionsAdapter positionsAdapter;
	private View footView;
	private PoiSearch.Query query;
	private PoiSearch poiSearch;
	/**
	 * True while a POI search is in flight, so a scroll to the bottom does not start a second page
	 * request.
	 */
	private boolean isLoading = false;
	private ImageView img_marker;
	/**
	 * One past the index of the last visible list row, kept by onScroll and compared with the row
	 * count in onScrollStateChanged.
	 */
	private int lastVisibleIndex;
	/**
	 * Full address and short title returned with the result; they are rewritten by POI results,
	 * reverse geocoding and list taps.
	 */
	private String mAddress;
	private String mAddressTitle;
	private AMapLocation lastLocation =null;// 最后一次定位信息 
	/**
	 * Stays true until the first successful fix with a non-empty address; after that, activate
	 * recentres on lastLocation.
	 */
	private boolean isFirst=true;
	/**
	 * Ensures the location permission request is made only once per activity instance.
	 */
	private boolean isFirstLocation = true;
	/**
	 * Zero-based POI page; it is reset to 0 on each camera move, incremented by scrolling and
	 * stepped back when a page is empty.
	 */
	private int currentPage = 0;;
	private Animation animation;
	/**
	 * Title-bar right TextView; its colour doubles as a flag, because grey means the last fix
	 * failed and blocks sending.
	 */
	private TextView view;
	private boolean isRightText;
	private RelativeLayout map_layout;
	private ImageView imageClear;
	private AutoCompleteTextView queryText;
	/**
	 * Suggestion rows built from input tips; the auto-complete adapter and OnTipClickListener both
	 * index this same list.
	 */
	private List<Map<String, String>> tipList = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chooseposition_layout);
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		map_layout = (RelativeLayout) findViewById(R.id.map_layout);
		lv_poi = (ListView) findViewById(R.id.lv_poi);
		imageClear = (ImageView) findViewById(R.id.search_clear);
		img_marker = (ImageView) findViewById(R.id.img_marker);
		queryText = (AutoCompleteTextView) findViewById(R.id.query);
		setBarTitle(getString(com.melmeza.base.R.string.location_message));
		// init must run before setBarRightText, because it reads isRightText from the intent and
		// the label choice depends on it.
		init();
		setUpMap();
		
		setBarRightText(isRightText ? com.melmeza.base.R.string.button_send : com.melmeza.base.R.string.ok, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A grey label means onLocationChanged last saw a failure code; red is set on
				// every non-null location callback.
				if (view.getCurrentTextColor() != Color.GRAY) {
					// Nothing is returned until there is both a point and a non-empty address, so
					// tapping early does nothing.
					if (centerPoint == null || TextUtils.isEmpty(mAddress)) {
						return;
					}
					// The intent that started this activity is reused as the result, so any extras
					// the caller passed come back as well.
					Intent intent = getIntent();
					intent.putExtra(KEY_LATITUDE, centerPoint.latitude);// 纬度
					intent.putExtra(KEY_LONGITUDE, centerPoint.longitude);// 经度
					intent.putExtra(KEY_ADDRESS, mAddress);
					intent.putExtra(GaoDeMapActivity.name, mAddressTitle);
					setResult(RESULT_OK, intent);
					finish();
					overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
				} else {
					showLongMsg("对不起，定位信息获取失败。");
				}
			}
		});
	}

	private void init() {
		if (aMap == null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();
		}
		//初始化动画
	    animation=AnimationUtils.loadAnimation(this, R.anim.up_down);
	    queryText.addTextChangedListener(this);// 给输入框添加事件
	    queryText.setOnItemClickListener(new OnTipClickListener());
		footView = LayoutInflater.from(this).inflate(R.layout.row_moments_footer, null);
		footView.findViewById(R.id.loadingView_loading).setVisibility(View.VISIBLE);
		lv_poi.addFooterView(footView);
		positionList = new ArrayList<PoiItem>();
		positionsAdapter = new PositionsAdapter(positionList, this);
		lv_poi.setAdapter(positionsAdapter);
		lv_poi.setOnItemClickListener(this);
		lv_poi.setOnScrollListener(this);
		imageClear.setOnClickListener(this);
		// Default centre used until a real fix or camera move replaces it.
		centerPoint=new LatLng(39.91363142374883, 116.3972081243992);
		LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) map_layout.getLayoutParams();
		// Gives the map a 16:9 box based on screen width; for example, a width of 1080 gives a
		// height of 607 after integer division.
		linearParams.height = ScreenUtils.getScreenSize(this).x * 9 / 16;
		map_layout.setLayoutParams(linearParams);
		view = (TextView) findViewById(R.id.right_text);
		isRightText = getIntent().getBooleanExtra(RIGHT_TEXT, false);
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		// This dialog stays up until the first usable fix, or until the permission branch
		// dismisses it.
		showLoadingDlg(getString(com.melmeza.base.R.string.Making_sure_your_location));
		// Registering this activity as the location source makes the map call activate once the
		// location layer is enabled.
		aMap.setLocationSource(this);// 设置定位监听
		mUiSettings.setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		mUiSettings.setScaleControlsEnabled(true);//设置地图默认的比例尺是否显示
		mUiSettings.setZoomControlsEnabled(false);//设置地图默认的缩放按钮是否显示
		aMap.setOnCameraChangeListener(this);
		// Moves the camera to the default centre; when the move finishes, onCameraChangeFinish
		// starts the first nearby search.
		showAddress(centerPoint);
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
		// Stops and releases the location client whenever the activity leaves the foreground.
		deactivate();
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
	public void onLocationChanged(AMapLocation aLocation) {// 定位后调整地图中心，显示当前位置
			if (aLocation != null) {
				// Red re-enables the title-bar button; only the default branch below turns it grey
				// again.
				view.setTextColor(Color.RED);
				int errerr = aLocation.getErrorCode();
				switch (errerr) {
				case AMapLocation.LOCATION_SUCCESS:
					 lastLocation=aLocation;
					 
					 // Only the first fix that also carries an address recentres the map; later
					 // fixes update lastLocation but leave the camera where the user put it.
					 if(!TextUtils.isEmpty(lastLocation.getAddress())&& isFirst){
						 cancelLoadingDlg();
						 centerPoint = new LatLng(lastLocation.getLatitude(),
									lastLocation.getLongitude());
							showAddress(centerPoint);
							isFirst=false;
					 }
					break;
				case AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION:
					// This code asks for fine-location permission at most once per activity
					// instance.
					if(isFirstLocation){
						checkPermission(new PermissionActivity.CheckPermListener() {
							@Override
							public void superPermission() {}
						}, R.string.location_permission, android.Manifest.permission.ACCESS_FINE_LOCATION);
						isFirstLocation = false;
						cancelLoadingDlg();
					}
					break;
				default:
					// An unexpected error code greys the button, so tapping it shows the failure
					// message instead of returning a result.
					view.setTextColor(Color.GRAY);
					EMLog.d("aMapErr", "Location ERR:" + errerr);
					break;
				}
			}
			
	}
	
	protected void doSearchQuery() {
		// Shows the loading footer and sets isLoading before the async call; onPoiSearched clears
		// both.
		footView.setVisibility(View.VISIBLE);
		isLoading = true;
		query = new PoiSearch.Query("", "", "");// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
		query.setPageSize(PAGESIZE);// 设置每页最多返回多少条poiitem
		query.setPageNum(currentPage);// 设置查询页码
		// With no centre, isLoading stays true and the footer stays visible, because no callback
		// will arrive.
		if (centerPoint != null) {
			
			poiSearch = new PoiSearch(this, query);
			poiSearch.setOnPoiSearchListener(this);
			poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(centerPoint.latitude, centerPoint.longitude), 5000,
					true));// 设置搜索区域为以中心点为圆心，其周围5000米范围
			poiSearch.searchPOIAsyn();// 异步搜索
		}
	}

	
	
	/**
	 * Pans to the point and then zooms to level 18; the finished camera move is what drives
	 * onCameraChangeFinish and the POI search.
	 */
	private void showAddress(LatLng latLng) {
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
		aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		// Once isFirst is false, lastLocation has already been set by a successful fix, so it can
		// be read here without a null check.
		if (!isFirst) {
			centerPoint = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
			showAddress(centerPoint);
		}

		// A client is built only when none exists; deactivate nulls it, so a later activate
		// creates a new one.
		if (locationClient == null) {
			locationClient = new AMapLocationClient(getApplicationContext());
			locationClient.setLocationOption(getDefaultOption());
			locationClient.setLocationListener(this);
			locationClient.startLocation();
		}
	}

	/** 设置定位参数 */
	private AMapLocationClientOption getDefaultOption() {
		AMapLocationClientOption mOption = new AMapLocationClientOption();
		mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy); // 设置定位模式为高精度模式
		mOption.setGpsFirst(false); // 不优先使用gps
		mOption.setHttpTimeOut(30000); // 设置网络请求超时时间为30秒
		mOption.setInterval(2000); // 设置定位间隔为2秒
		mOption.setNeedAddress(true); // 返回逆地理地址信息
		mOption.setOnceLocation(false); // 持续定位
		mOption.setOnceLocationLatest(false); // 不等待wifi刷新
		// This is a static call on the option class, so it is a class-level setting rather than
		// part of mOption.
		AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP); // 设置网络请求的协议为HTTP
		return mOption;
	}
	@Override
	public void deactivate() {
		if (locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
		// Nulling the field lets the next activate build a new client instead of reusing the
		// destroyed one.
		locationClient = null;
	}
	
	
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// Each finished move, from a drag, a fix or a tip tap, restarts results from page 0 around
		// the new centre.
		centerPoint = cameraPosition.target;
		footView.setVisibility(View.VISIBLE);
		img_marker.startAnimation(animation);
		currentPage=0;
		// Marks the first row as selected again, because the list is about to be replaced by fresh
		// results.
		positionsAdapter.setCheckPosition(0);
		positionList.clear();
		positionsAdapter.notifyDataSetChanged();
		doSearchQuery();
	}
	/**
	 * 逆地理编码请求
	 */
	public void getAddress(final LatLonPoint latLonPoint) {
		// Looks up the address within 200 metres of the point; the answer arrives in
		// onRegeocodeSearched.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		geocoderSearch.getFromLocationAsyn(query);// 异步逆地理编码请求
	}

	/**
	 * 地理编码查询回调
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		

	}

	/**
	 * 逆地理编码回调
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Any code other than CODE_AMAP_SUCCESS is only shown to the user as a bare number.
		if (rCode == AMapException.CODE_AMAP_SUCCESS) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				String addressName = result.getRegeocodeAddress().getFormatAddress();
				mAddress = addressName;
				mAddressTitle = result.getRegeocodeAddress().getFormatAddress();
				showShortMsg(addressName);
				PoiItem item = new PoiItem("1", new LatLonPoint(centerPoint.latitude, centerPoint.longitude), "", "");
				item.setAdName(addressName);
				// Replaces any rows with this one item, so an empty area still offers one
				// selectable entry.
				positionList.clear();
				positionList.add(item);
				positionsAdapter.notifyDataSetChanged();
				
			}
		} else {
			// On failure, mAddress and the list keep their previous contents.
			showShortMsg("" + rCode);
		}
	}
	
	@Override
	public void onPoiSearched(PoiResult poiResult, int rCode) {
		footView.setVisibility(View.GONE);
		isLoading = false;
		if(poiResult != null && poiResult.getPois() != null && poiResult.getPois().size() != 0){
			// The first page's top POI becomes the default selection, and the list is cleared here
			// rather than earlier so old rows stay visible until results arrive.
			if(currentPage == 0){
				PoiItem item = poiResult.getPois().get(0);
				mAddress = item.getCityName() + item.getAdName() + item.getSnippet();
				mAddressTitle = item.getTitle();
				positionList.clear();
				lv_poi.smoothScrollToPosition(0);
			}
			positionList.addAll(poiResult.getPois());
			positionsAdapter.notifyDataSetChanged();
		}else{
			showShortMsg("暂无更多数据");
			if(currentPage == 0){
				// An empty first page falls back to reverse geocoding the centre, which fills the
				// list with one address row.
				getAddress(new LatLonPoint(centerPoint.latitude,centerPoint.longitude));
			}
			// Steps the page back so the next scroll-triggered increment asks for the same page
			// again; for example, an empty page 2 returns the counter to 1.
			currentPage--;
		}

	}

	@Override
	public void onPoiItemSearched(PoiItem item, int rCode) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lastVisibleIndex = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Adds one for the footer row that the ListView counts. With 10 results there are 11 rows,
		// and rows 3 to 10 visible give 3 + 8 = 11, so the next page loads.
		int totalItemCount = positionsAdapter.getCount() + 1;
		// 判断是否滚动到底部
		if (!isLoading && totalItemCount >= PAGESIZE && lastVisibleIndex == totalItemCount) {
			currentPage++;
			doSearchQuery();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores taps on the footer row, whose position lies past the end of positionList.
		if (position >= positionList.size()) {
			return;
		}
		// 点选列表项移动地图时不重新搜索，移动结束后恢复监听
		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition) {
				aMap.setOnCameraChangeListener(ChoosePositionActivity.this);
			}

			@Override
			public void onCameraChange(CameraPosition cameraPosition) {

			}
		});

		positionsAdapter.setCheckPosition(position);
		PoiItem item = positionList.get(position);
		// A null city name is treated as empty, so it adds nothing to the address; the other parts
		// are concatenated as they are.
		mAddress = (item.getCityName() == null ? "" : item.getCityName())+item.getAdName()+item.getSnippet();
		mAddressTitle = TextUtils.isEmpty(item.getTitle()) ? item.getAdName() : item.getTitle();
		positionsAdapter.notifyDataSetChanged();
		centerPoint = new LatLng(item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude());
		showAddress(centerPoint);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String newText = s.toString().trim();  
        if (!TextUtils.isEmpty(newText)) {  
            InputtipsQuery inputquery = new InputtipsQuery(newText, "");  
            Inputtips inputTips = new Inputtips(ChoosePositionActivity.this, inputquery);  
            inputTips.setInputtipsListener(this);  
            inputTips.requestInputtipsAsyn();  
        }  
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void onGetInputtips(List<Tip> tipList, int rCode) {
		if (rCode == AMapException.CODE_AMAP_SUCCESS) {// 正确返回   
            this.tipList.clear();
            for(int i=0;i<tipList.size();i++){
            	// Tips without a point are dropped, because OnTipClickListener parses lat and long
            	// from every row it receives.
            	if (tipList.get(i).getPoint() == null) {
            		continue;
            	}
            	Map<String, String> item = new HashMap<String, String>();
            	item.put("name",tipList.get(i).getName());
            	item.put("address",tipList.get(i).getDistrict());
            	item.put("lat",String.valueOf(tipList.get(i).getPoint().getLatitude()));
            	item.put("long",String.valueOf(tipList.get(i).getPoint().getLongitude()));
            	this.tipList.add(item);
            }
            // A new adapter is built on each response, mapping name and address onto the two text
            // views of each suggestion row.
            SimpleAdapter aAdapter = new SimpleAdapter(this, this.tipList, R.layout.points_list_item, new String[] {"name","address" }, new int[] { R.id.tv_position, R.id.tv_address });
            queryText.setAdapter(aAdapter);
            aAdapter.notifyDataSetChanged(); 
        } else {
        	// On failure, the previous suggestions and adapter are kept, and only the numeric code
        	// is shown.
        	showShortMsg(""+rCode);
        }  
		
	}
	
	private class OnTipClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position matches this.tipList because the adapter was built straight from that
			// list.
			Map<String, String> item = tipList.get(position);
			// Coordinates were stored as strings in onGetInputtips and are parsed back here;
			// moving the camera then triggers a new nearby search.
			centerPoint = new LatLng(Double.valueOf(item.get("lat")), Double.valueOf(item.get("long")));
			showAddress(centerPoint);
			// Setting the text fires onTextChanged, which sends another tips request for the
			// chosen name.
			queryText.setText(item.get("name"));
			// Puts the cursor at the end of the inserted name.
			queryText.setSelection(queryText.getText().toString().length());
			//隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(queryText.getWindowToken(), 0); 
		}
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.search_clear){
			// Clearing to an empty string triggers onTextChanged, but empty text sends no tips
			// request.
			queryText.setText("");
		}
	}
	
}
