/*
 * Lets the user pick people from contact, organization, tag or search fragments, and returns the
 * picks. Every fragment gets the same ids, names, selectedIds and disabledIds objects, so a pick
 * made in one fragment is seen by all of them. The activity also keeps the pick list, the mails
 * list and the strip of icons aligned by index. Fragments switch views by sending message codes to
 * handler. The OK button either returns the picks as the result or sends them to verification.
 * Back first steps out of inner views and only then cancels.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.Animation.AnimationUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.tag.activity.TagFragment;
import com.melmeza.cochat.user.fragment.NewOrgFragment;
import com.melmeza.cochat.user.fragment.SearchFragment;
import com.melmeza.cochat.user.fragment.SelectContactFragement;
import com.melmeza.cochat.user.fragment.SelectOrgAddressFrameAbs;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.em.EMSessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class UserSelectorActivity extends BaseActivity {
	/**
	 * Intent extra that picks the first view: TYPE_ORG shows the organization fragment,
	 * TYPE_FRIENDS (the default) shows contacts, and any other value shows contacts plus the type
	 * buttons with the title hidden.
	 */
	public static final String DISPLAY_TYPE = "DISPLAY_TYPE";
	public static final int TYPE_FRIENDS = 1;
	public static final int TYPE_ORG = 2;
	/**
	 * Both SELECT_IDS and DISABLED_IDS are read in onCreate as comma-separated id strings.
	 */
	public static final String SELECT_IDS = "selectIds";
	public static final String DISABLED_IDS = "disabledIds";
	public static final String DATA_IDS = "dataIds";
	public static final String DATA_NAMES = "dataNames";
	public static final String TITLE = "title";
	public static final String SHOW_ME = "showme";
	/**
	 * When this extra is true, addSelectedUser asks every current pick to be removed before adding
	 * the new one.
	 */
	public static final String isCheckbox="isCheckbox";
	public static final String maxChoosePersion="maxChoosePersion";
	public static final String isShowNewOrg = "isShowNewOrg";
	private static final String TAG = "UserSelectorActivity";
	public static final String ADDFRIEND="addFriend";
	/**
	 * Message codes that handler maps to fragment switches.
	 */
	public static final int SHOWCONTENT=126;
	public static final int SHOWORG=122;
	public static final int SHOWTAG=125;
	public static final int SHOWSEARCH=128;
	private SelectContactFragement contactFragement;
	private SelectOrgAddressFrameAbs orgAddressFragement;
	private SearchFragment searchFragment;
	RelativeLayout userSelectorAct_rl_root;
	private TagFragment tagFragment;
	/**
	 * ids, names and mails are parallel lists whose index i also matches child i of
	 * selectedUserContainer; add and remove must change all of them at the same position.
	 */
	private ArrayList<String> ids = new ArrayList<String>();
	private ArrayList<String> names = new ArrayList<String>();
	private Button btnOk;
	private TextView txtHeaderTitle;
	/**
	 * Request code for VerificationActivity, checked in onActivityResult.
	 */
	private int verification_back_code = 5;
	/**
	 * Holds the same ids as the ids list, as a set for membership checks by the fragments.
	 */
	private HashSet<String> selectedIds = new HashSet<String>();
	private ArrayList<String> mails = new ArrayList<String>();
	/**
	 * Ids that removeSelectedUser refuses to remove, so preset members cannot be taken out.
	 */
	private HashSet<String> disabledIds = new HashSet<String>();
	private int displayType = 0;
	private LinearLayout selectedUserContainer;
	/**
	 * Handed to the tag, contact and organization fragments. A SHOWORG message must carry a
	 * non-null obj, whose text becomes the organization view type.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOWCONTENT:
				showContent();
				break;
			case SHOWTAG:
				showTag();
				break;
			case SHOWORG:
				showOrg(msg.obj.toString());
				break;
			case SHOWSEARCH:
				showSearch();
				break;			
		
			default:
				break;
			}

		}
	};
	
	/**
	 * Handed to the search fragment; any message from it hides that fragment.
	 */
	Handler os=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
			trx.hide(searchFragment).commit();
		}
	};
	View.OnClickListener onClickBackBtn = new View.OnClickListener() {
		public void onClick(View v) {
			goBack();
		}
	};

	private ImageView back_com;
	/**
	 * Preselected ids are added to the strip before any fragment is built, so fragments start with
	 * the filled shared collections.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_user);
		userSelectorAct_rl_root = (RelativeLayout) findViewById(R.id.userSelectorAct_rl_root);
		Intent intent = getIntent();

		back_com = (ImageView)findViewById(R.id.back);
		back_com.setOnClickListener(onClickBackBtn);
		String strSelectIds = intent.getStringExtra(SELECT_IDS);
		String strDisabledIds = intent.getStringExtra(DISABLED_IDS);
		if (StringUtils.isNotEmpty(strSelectIds)) {
			String[] sa = strSelectIds.split(",");
			Collections.addAll(selectedIds, sa);
		}
		if (StringUtils.isNotEmpty(strDisabledIds)) {
			String[] sa = strDisabledIds.split(",");
			Collections.addAll(disabledIds, sa);
		}

		displayType = intent.getIntExtra(DISPLAY_TYPE, TYPE_FRIENDS);
		txtHeaderTitle = (TextView) findViewById(R.id.txt_header_title);
		btnOk = (Button) findViewById(R.id.selecttor_back);
		// Stays disabled until clickable() sees at least one pick.
		btnOk.setClickable(false);
		selectedUserContainer = (LinearLayout) findViewById(R.id.add_view);
		for (String id : selectedIds) {
			EMOrgAddress orgAddress = EMContactManager.getUser(id);
			String name;
			// An unknown id still gets a strip icon, with a placeholder name and an empty
			// EMOrgAddress so the email lookup has an object. The signed-in user's own id uses the
			// session name instead.
			if (orgAddress != null) {
				name = orgAddress.getName();
			} else {
				name = "NOT FOUND";
				orgAddress = new EMOrgAddress();
			}
			if (id.equals(EMSessionManager.getUserCode())) {
				name = EMSessionManager.getUserName();
			}
			addSelectedUser(id, name, orgAddress.getEmail());
		}

		if (displayType == TYPE_ORG) {
			if(StringUtils.isNotEmpty(getIntent().getStringExtra(TITLE))) {
				txtHeaderTitle.setText(getIntent().getStringExtra(TITLE));
			}else {
				txtHeaderTitle.setText(com.melmeza.base.R.string.company_list);
			}
			displayOrgAddressFragment(null);
		} else if (displayType == TYPE_FRIENDS ) {
			if(StringUtils.isNotEmpty(getIntent().getStringExtra(TITLE))) {
				txtHeaderTitle.setText(getIntent().getStringExtra(TITLE));
			}else {
				txtHeaderTitle.setText("好友通讯录");
			}
			dispalyContaceFragment();
		} else{
			dispalyContaceFragment();
			View btnTypeContainer = findViewById(R.id.btn_type_container);
			btnTypeContainer.setVisibility(View.VISIBLE);
			txtHeaderTitle.setVisibility(View.GONE);
		}

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an "invite" extra equal to 1 goes to verification; without the extra the
				// default 2 takes the plain return path.
				if(getIntent().getIntExtra("invite", 2)==1) {
				Intent intent = new Intent(UserSelectorActivity.this,
						VerificationActivity.class);
				intent.putStringArrayListExtra("ids", ids).putStringArrayListExtra("names", names);
				startActivityForResult(intent, verification_back_code);
				}else{

					// The "email" extra adds the mails list, index-aligned with ids, under
					// USER_EMAIL.
					if(getIntent().getBooleanExtra("email",false)){
						Intent intent = new Intent().putStringArrayListExtra("ids",ids).
								putStringArrayListExtra("names", names);
						intent.putStringArrayListExtra("USER_EMAIL",mails);
						setResult(RESULT_OK, intent);
						finish();
					}else{
						Intent intent = new Intent().putStringArrayListExtra("ids", ids).
								putStringArrayListExtra("names", names);
						setResult(RESULT_OK, intent);
						finish();
					}


				}
			}
		});
		// Sets the button's background and label even when nothing was preselected.
		clickable();
	}

	private void showContent(){
		dispalyContaceFragment();
	}
	private void showOrg(String s){
		displayOrgAddressFragment(s);
	}
	private void showTag(){
		dispalyTagFragment();
	}
	private void showSearch(){
		dispalySearch();
	}
	
	/**
	 * Unlike the other display methods, this builds a fresh SearchFragment on every call, removing
	 * the old one in the same transaction, and does not hide the other fragments. The title extra
	 * is passed under ADDFRIEND, or a single space when absent, and a title also hides the
	 * right-side control.
	 */
	private void dispalySearch(){
		FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
		if(searchFragment!=null){
			trx.remove(searchFragment);
		}
		searchFragment=null;
		searchFragment=new SearchFragment();
		if(StringUtils.isNotEmpty(getIntent().getStringExtra(TITLE))){
			Bundle bundle=new Bundle();
			bundle.putString(ADDFRIEND, getIntent().getStringExtra(TITLE));
			searchFragment.setArguments(bundle);
			searchFragment.setIsShowRight(false);
        }else{
			Bundle bundle=new Bundle();
			bundle.putString(ADDFRIEND, " ");
			searchFragment.setArguments(bundle);
        }
		searchFragment.ids = this.ids;
		searchFragment.names = this.names;
		searchFragment.selectedIds=this.selectedIds;
		searchFragment.disabledIds=this.disabledIds;
		trx.add(R.id.fragment_container, searchFragment);
		searchFragment.setHandler(os);
		trx.show(searchFragment).commit();
		searchFragment.setShowCheckBox(true);
	}
	
	/**
	 * Creates the tag fragment once and reuses it; each call hides any other created fragment and
	 * shows this one.
	 */
	private void dispalyTagFragment() {
		FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
		if (tagFragment == null) {
			tagFragment = new TagFragment(true,handler);
			tagFragment.ids = this.ids;
			tagFragment.names = this.names;
			tagFragment.selectedIds=this.selectedIds;
			tagFragment.disabledIds=this.disabledIds;
			trx.add(R.id.fragment_container, tagFragment);
		}
		if (contactFragement != null)
			trx.hide(contactFragement);
		if (orgAddressFragement != null)
			trx.hide(orgAddressFragement);
		if (searchFragment != null)
			trx.hide(searchFragment);
		trx.show(tagFragment).commit();
	}
	/**
	 * Same lazy create-hide-show pattern as the tag view, for the contact fragment.
	 */
	private void dispalyContaceFragment() {
		FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
		if (contactFragement == null) {
			contactFragement = new SelectContactFragement(this,handler);
			contactFragement.ids = this.ids;
			contactFragement.names = this.names;
			contactFragement.selectedIds=this.selectedIds;
			contactFragement.disabledIds=this.disabledIds;
			trx.add(R.id.fragment_container, contactFragement);
		}
		if (orgAddressFragement != null)
			trx.hide(orgAddressFragement);
		if (tagFragment != null)
			trx.hide(tagFragment);
		if (searchFragment != null)
			trx.hide(searchFragment);
		trx.show(contactFragement).commit();
	}

	/**
	 * Creates a NewOrgFragment once. A non-empty s sets its view type even when the fragment
	 * already exists; onCreate passes null, which leaves the type unchanged.
	 */
	private void displayOrgAddressFragment(String s) {
		FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
		if (orgAddressFragement == null) {
			orgAddressFragement = new NewOrgFragment(true,handler);
			if(StringUtils.isNotEmpty(getIntent().getStringExtra(TITLE))){
				Bundle bundle=new Bundle();
				bundle.putString(ADDFRIEND, getIntent().getStringExtra(TITLE));
				orgAddressFragement.setArguments(bundle);
	        }else{
				Bundle bundle=new Bundle();
				bundle.putString(ADDFRIEND, " ");
				orgAddressFragement.setArguments(bundle);
	        }
			((NewOrgFragment)orgAddressFragement).setIsShowRight(false);
			orgAddressFragement.ids = this.ids;
			orgAddressFragement.names = this.names;
			orgAddressFragement.selectedIds=this.selectedIds;
			orgAddressFragement.disabledIds=this.disabledIds;
			trx.add(R.id.fragment_container, orgAddressFragement);
		}
		if(orgAddressFragement!=null && orgAddressFragement instanceof NewOrgFragment){
			if(StringUtils.isNotEmpty(s))
			((NewOrgFragment)orgAddressFragement).setShowType(s);
		}
		if (contactFragement != null)
			trx.hide(contactFragement);
		if (tagFragment != null)
			trx.hide(tagFragment);
		if (searchFragment != null)
			trx.hide(searchFragment);
		trx.show(orgAddressFragement).commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs only when verification reports "yes" in is_success. It then clears the picks,
		// refreshes the contact and organization lists, empties the strip and resets the button.
		if (data != null && requestCode == verification_back_code
				&& StringUtils.isNotEmpty(data.getStringExtra("is_success"))&&
				data.getStringExtra("is_success").equals("yes")) {
			ids.clear();
			names.clear();
			selectedIds.clear();
			if (contactFragement != null) {
				contactFragement.notifyDataSetChanged();
			}
			if (orgAddressFragement != null) {
				orgAddressFragement.notifyDataSetChanged();
			}
			selectedUserContainer.removeAllViews();
			clickable();
		}
	}

	@Override
	public void back(View view) {
		goBack();
	}

	/**
	 * Scrolls the icon strip to its end, and again after a post so that an icon added in the same
	 * pass is laid out before the second scroll.
	 */
	public void swipeToRight() {
		final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findViewById(R.id.icon_toright);
		horizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
		horizontalScrollView.post(new Runnable() {
			public void run() {
				horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
			}
		});
		clickable();
	}

	/**
	 * Checks run in this order. A visible search view is only hidden. Outside TYPE_ORG: visible
	 * contacts clear ids and names and cancel; visible tags return to contacts; organization
	 * history steps back; visible organization returns to contacts; otherwise the activity
	 * cancels. TYPE_ORG steps back through history and then cancels. Any exception on these paths
	 * is logged and the activity finishes cancelled.
	 */
	private void goBack() {
		try {
			if(searchFragment!=null && searchFragment.isVisible()){
				FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
				trx.hide(searchFragment).commit();
			}else if (displayType != TYPE_ORG) {
				if (contactFragement != null && contactFragement.isVisible()) {
					ids.clear();
					names.clear();
					Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent);
					finish();
					return;
				} else{
					if(tagFragment!=null && tagFragment.isVisible()){
						dispalyContaceFragment();
						return;
					}
					if (orgAddressFragement.hasHistory()) {
						orgAddressFragement.back();
						return;
					}else{
						if(orgAddressFragement.isVisible()){
							dispalyContaceFragment();
							return;
						}else{
							Intent intent = new Intent();
							setResult(RESULT_CANCELED, intent);
							finish();
						}
					}
				}
			} else  if (displayType == TYPE_ORG) {
				if (orgAddressFragement.hasHistory()) {
					orgAddressFragement.back();
					return;
				}else{
					Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent);
					finish();
				}
			}
		} catch (Exception e) {
			EMLog.e(TAG, e.getMessage(), e);
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here; other keys are reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return false;

	}

	/**
	 * True while a removal animation plays; dispatchTouchEvent swallows every touch until the
	 * animation ends.
	 */
	private boolean clickable=false;
	/**
	 * The pick list changes only when a removal animation ends, so the loop does not alter the
	 * list it walks.
	 */
	public void addSelectedUser(String id, String name, String mail) {

		if(getIntent().getBooleanExtra(isCheckbox,false)){
			for(String id1:ids){
				removeSelectedUser(id1);
			}
		}

			supperAddSelectedUser(id, name, mail);
	}

	/**
	 * Appends to ids, names, mails, selectedIds and the strip together, so every index stays
	 * aligned, then plays the grow animation and refreshes the button.
	 */
	public void supperAddSelectedUser(String id, String name, String mail) {
		final View selectedview = createSelectedUserView(id, name);
		ids.add(id);
		names.add(name);
		mails.add(mail);
		selectedIds.add(id);
		selectedUserContainer.addView(selectedview);

		ScaleAnimation scaleAnimation = AnimationUtils.getAmplificationAnimation(100, new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
			}
		});

		selectedview.startAnimation(scaleAnimation);

		clickable();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (clickable) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Disabled ids, and ids not currently picked, are ignored. The index in ids locates the
	 * matching strip view, since the list and the strip are parallel.
	 */
	public void removeSelectedUser(final String id) {
		if (disabledIds.contains(id)) {
			return;
		}
		final int index = ids.indexOf(id);
		if (index == -1) {
			return;
		}
		final View selectedview = selectedUserContainer.getChildAt(index);
		ScaleAnimation scaleAnimation = AnimationUtils.getLessenScaleAnimation(100, new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				// Blocks touches so no other pick can start changing the lists during the shrink.
				clickable = true;
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				clickable = false;
				// Removes the entry at the index captured before the animation from every parallel
				// structure and from the strip, then refreshes the fragments that exist and the
				// button.
				ids.remove(id);
				names.remove(index);
				mails.remove(index);
				selectedIds.remove(id);
				selectedUserContainer.removeViewAt(index);
				if (contactFragement != null) {
					contactFragement.notifyDataSetChanged();
				}
				if (orgAddressFragement != null) {
					orgAddressFragement.notifyDataSetChanged();
				}
				if (searchFragment != null) {
					searchFragment.notifyDataSetChanged();
				}
				clickable();
			}
		});
		selectedview.startAnimation(scaleAnimation);
		// Keeps the shrunk state after the animation until the view is removed.
		scaleAnimation.setFillAfter(true);
	}

	/**
	 * Builds one strip icon, loading the user's image by id with name-based options. Tapping the
	 * icon removes that pick, and any exception is logged.
	 */
	private View createSelectedUserView(final String id,final String name) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		View view = LayoutInflater.from(this).inflate(
				R.layout.image_icon, null);
		view.setLayoutParams(lp);
		ImageView icon = (ImageView) view.findViewById(R.id.image_icon_o);
		String uri;
		uri = ImagebaseUtils.getUserIconUrl( id);
		ImageLoaderService.getInstance().displayImage(uri, icon, ImagebaseUtils.getUserImageOptions(name, icon,BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
		
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					removeSelectedUser(id);
				} catch (Exception e) {
					EMLog.e(TAG, e.getMessage(),e);
				}
			}
		});
		return view;
	}


	/**
	 * With picks, the button is enabled, blue and labelled with the count, so three picks show the
	 * OK text followed by "(3)". With none, it is disabled, gray and plain.
	 */
	private void clickable() {

		if (ids.size() > 0) {
			btnOk.setClickable(true);
			btnOk.setBackgroundResource(R.drawable.back_bule);
			btnOk.setText(getResources().getString(com.melmeza.base.R.string.ok) + "(" + ids.size() + ")");
		} else {
			btnOk.setClickable(false);
			btnOk.setBackgroundResource(R.drawable.back_gray);
			btnOk.setText(getResources().getString(com.melmeza.base.R.string.ok));
		}
	}

}
