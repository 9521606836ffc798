/*
 * Shows the signed-in user's profile and lets them change the avatar, sex, mobile and office
 * phone. render() fills each field from EMSessionManager's login info and attaches the click
 * handlers. It runs once in onCreate and again after netRender()'s MyInfoManager.getUserInfo
 * request succeeds. Edit screens are started for a result, and onActivityResult sends each change
 * to MyInfoManager; on success it writes the value into currUser and saves that one key through
 * EMContactManager. Text edits appear at once and are rolled back to currUser's value on error,
 * while the avatar is uploaded first and its cached images are evicted before it is shown again.
 */
package com.melmeza.cochat.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.manager.MyInfoManager;
import com.melmeza.function.services.UserLoginInfo;

import java.io.File;
import java.util.List;

/**
 * description：我的信息
 */
public class MyInformationActivity extends BaseActivity{

	private String userCode;               //当前登录用户的编号
	private ImageView icon;                //头像
	private String ONE = "1",TWO="2";      //性别 1(代表男)和2(代表女)
	private TextView name;                 //昵称
	private TextView sex;                  //性别
	private TextView account;              //工号
	private TextView parssedward;          //密码
	private TextView emile;                //邮件
	private TextView phone;                //手机
	private RelativeLayout my_sex;         //性别
	private RelativeLayout emile_up;       //邮件修改
	private RelativeLayout my_phone;       //手机号码修改
	private RelativeLayout home_phone_up;  //电话修改
	private RelativeLayout myself_erweima; //我的二维码
	private RelativeLayout change_icon;    //头像修改
	private RelativeLayout rl_invoice;     //发票抬头
	private TextView company;              //公司
	private TextView department;           //部门
	private TextView position;             //职务
	private TextView home_phone;           //座机
	/**
	 * Refreshed from EMSessionManager.getLoginInfo() on each render() call; the edit callbacks in
	 * onActivityResult update this object in place.
	 */
	private UserLoginInfo currUser;        //当前登录用户的信息
	private static final String TAG = "MyInformationActivity";
	/**
	 * Holds the last sex code picked in onActivityResult; it starts at "1" and is overwritten
	 * before every changeSex call.
	 */
	private String sexCode ="1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_information);
		setBarTitle( getString(com.melmeza.base.R.string.My_information));
		netRender();
		render();
		registerReceiver("ss", ssreceiver, android.content.Context.RECEIVER_EXPORTED);
	}
	/**
	 * On any broadcast it evicts the current user's small avatar URL from the image cache under
	 * the icon parameters; it reads currUser, which render() sets in onCreate before this receiver
	 * is registered.
	 */
	private BroadcastReceiver	ssreceiver	= new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent){
			String iconUrl = ImagebaseUtils.getUserIconUrl(currUser.getCode());
			ImageLoaderService.getInstance().removeImage(iconUrl,ImageLoaderParam.getIconImageParam());
		}
	};
	/**
	 * 功能  拉取用户资料后重绘用户资料界面
	 */

	private void netRender() {
		// Only the success path acts: it reloads the avatar, drops that cache entry when a bitmap
		// was found, then on the UI thread shows the bitmap and reruns render() to pick up the
		// refreshed login info. Errors are ignored, so the first render() stays on screen.
		MyInfoManager.getUserInfo(new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean outBean) {

				final String uri = ImagebaseUtils.getUserIconUrl(currUser.getCode());
				// The bitmap is fetched here, and views are changed only inside the runOnUiThread
				// block below; a null result skips the eviction and clears the ImageView.
				final Bitmap bitmap = ImageLoaderService.getInstance().loadImageSync(uri, ImagebaseUtils.getDefaultOptions(), ImageLoaderParam.getIconImageParam());
				if(bitmap != null){
					ImageLoaderService.getInstance().removeImage(uri,ImageLoaderParam.getIconImageParam());
				}
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						icon.setImageBitmap(bitmap);
						render();
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				
			}
		});
	}

	/**
	 * Rebuilds every field from the current login info and reattaches the click handlers; a second
	 * call replaces each listener, because setOnClickListener keeps only one. Request codes used:
	 * 2 for the avatar and 7 for sex, which onActivityResult checks, plus 5 for mobile and 6 for
	 * office phone, whose results onActivityResult picks out by result code instead.
	 */
	private void render() {
		icon = (ImageView) findViewById(R.id.icon_info);
		currUser = EMSessionManager.getLoginInfo();
		userCode = currUser.getCode();
		String uri = ImagebaseUtils.getUserIconUrl(userCode);

		if(currUser !=null && !TextUtils.isEmpty(currUser.getName())) {
			//昵称
			name = (TextView) findViewById(R.id.text_myself_name);
			name.setText(currUser.getName());
			// getUserImageOptions receives the name, the view and
			// BuildConfig.userImageOptionsShowtextNum; with an empty name no avatar load is
			// started.
			ImageLoaderService.getInstance().displayImage(uri, icon, ImagebaseUtils.getUserImageOptions(currUser.getName(), icon, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
		}

		//账号
		account = (TextView) findViewById(R.id.text_account_emile);
		account.setText(currUser.getUserWorkNum());
		//密码
		parssedward = (TextView) findViewById(R.id.text_my_password);
		// The real password is never read; a fixed six-asterisk mask is shown.
		parssedward.setText("******");

		//性别
		sex = (TextView) findViewById(R.id.text_my_sex);
		if(currUser==null){
			return;
		}
		// Any value other than 1 shows the female label; for example, 2 and 0 both do.
		if(currUser.getSex()==1) {
			sex.setText(getResources().getString(com.melmeza.base.R.string.boy));
		} else {
			sex.setText(getResources().getString(com.melmeza.base.R.string.girl));
		}

		//我的二维码
		myself_erweima = (RelativeLayout) findViewById(R.id.myself_erweima);
		myself_erweima.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyInformationActivity.this,ShowActivity.class));
			}
		});


		//邮箱
		emile = (TextView) findViewById(R.id.text_E_mail_Address_me);
		emile.setText(currUser.getEmail());
		//手机
		phone = (TextView) findViewById(R.id.text_myphone);
		phone.setText(currUser.getMobile());
		//座机
		home_phone = (TextView) findViewById(R.id.text_home_phone);
		// Office phone and company name are read from EMSessionManager's organisation variables
		// rather than from currUser.
		home_phone.setText(EMSessionManager.getOrgVars().getStr("@OFFICE_PHONE@"));
		//公司
		company = (TextView) findViewById(R.id.text_company);
		String orgName = EMSessionManager.getOrgVars().getStr("@CMPY_NAME@");
		company.setText(orgName);
		//部门
		department = (TextView) findViewById(R.id.text_department);
		department.setText(currUser.getDeptName());
		//职务

		position = (TextView)findViewById(R.id.text_zhiwei);
		position.setText(currUser.getPost());

		//头像更换
		change_icon = (RelativeLayout) findViewById(R.id.Change_my_icon);
		change_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Request code 2 is answered in onActivityResult with an "icon_path" extra;
				// overridePendingTransition(0,0) opens the dialog activity with no animation.
				startActivityForResult(new Intent(MyInformationActivity.this, ChangeIconDialogActivity.class), 2);
				overridePendingTransition(0,0);
			}
		});
		//选择性别
		my_sex = (RelativeLayout) findViewById(R.id.my_sex);
		my_sex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MyInformationActivity.this, ChooseActivity.class);
				intent.putExtra("title", getString(com.melmeza.base.R.string.sex));
				// The current label goes in as "selected", and the two localized sex labels go in
				// as "data"; the chooser's "result" is read back under request code 7.
				intent.putExtra("selected", sex.getText().toString());

				intent.putExtra("data", new String[]{getString(com.melmeza.base.R.string.sex_male), getString(com.melmeza.base.R.string.sex_female)});
				startActivityForResult(intent, 7);
			}
		});
		emile_up = (RelativeLayout) findViewById(R.id.E_mail_Address_me);


		//我的电话
		my_phone = (RelativeLayout) findViewById(R.id.myphone);
		my_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MyInformationActivity.this, UpdateDetailedActivity.class)
						.putExtra("title",getResources().getString(com.melmeza.base.R.string.modify_phone));
				// Passes the stored mobile under "Mobile"; onActivityResult reads the edited
				// number from the same key when the result code is 4.
				intent.putExtra("Mobile", currUser.getMobile());
				startActivityForResult(intent, 5);
			}
		});
		//个人电话
		home_phone_up = (RelativeLayout) findViewById(R.id.home_phone);
		home_phone_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(MyInformationActivity.this, UpdateDetailedActivity.class)
						.putExtra("title",getResources().getString(com.melmeza.base.R.string.modify_tell));
				// Passes the stored office phone under "officephone"; the edited value comes back
				// under that key with result code 5.
				intent.putExtra("officephone", currUser.getOfficePhone());
				startActivityForResult(intent, 6);
			}
		});

		//发票抬头
		rl_invoice = (RelativeLayout) findViewById(R.id.rl_invoice);
		rl_invoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MyInformationActivity.this, InvoiceActivity.class);
				startActivity(intent);
			}
		});

	}
	/**
	 * 功能   返回按钮
	 */
	@Override
	public void back(View v){
		finish();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no action; other items go to the superclass.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 功能 设置返回结果
	 */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Avatar change: the picked file is uploaded, the id of the first returned bean is
		// attached to the user through MyInfoManager.changeIcon, and the loading dialog opened
		// here is closed by the upload's error callback or by changeIcon's callbacks.
		if (requestCode == 2  && data != null){                    //修改头像
			String iconFilePath = data.getStringExtra("icon_path");//得到头像的地址
			showLoadingDlg(getResources().getString(com.melmeza.base.R.string.change_avadar));
			ImagebaseUtils.getScaledImage(iconFilePath, 300, 300); //缩放头像图片

			if(StringUtils.isNotEmpty(iconFilePath)) {
				try {
					ShortConnection.uploadFile(iconFilePath, null, new HttpPostProgressHandler() {

						@Override
						public void onSuccess(OutBean outBean) {
                            List<Bean> list = outBean.getDataList();
                            if(list == null || list.size() == 0) return;
                            // Only the first returned bean is used; its id is the value changeIcon
                            // receives.
                            Bean fileBean = list.get(0);
							String id = fileBean.getId();
							MyInfoManager.changeIcon(userCode, id, new CmdCallback() {
								@Override
								public void onSuccess(OutBean outBean) {
									showLongMsg(getResources().getString(com.melmeza.base.R.string.changeiconsuccess));
									cancelLoadingDlg();
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											EMSessionManager.getLoginInfo();
											// 小图清除
											String smallUri = ImagebaseUtils.getUserIconUrl(userCode);
											ImageLoaderService.getInstance().removeImage(smallUri,ImageLoaderParam.getIconImageParam());

											// 大图清除
											String bigUri = ImagebaseUtils.getUserBigIconUrl(userCode);
											ImageLoaderService.getInstance().removeImage(bigUri, ImageLoaderParam.getDefaultImageParam());

											// 重新显示头像
											ImageLoaderService.getInstance().displayImage(smallUri, icon, ImagebaseUtils.getUserImageOptions(EMSessionManager.getUserName(), icon, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
										}
									});
								}

								@Override
								public void onError(OutBean outBean) {
									cancelLoadingDlg();
									EMLog.e("ERROR,", outBean.getRealErrorMsg());
								}
							});

							// The local avatar file is deleted right after changeIcon is called
							// once the upload succeeds, and it is also deleted in onError below.
							File file = new File(iconFilePath);
							file.delete();
						}

						@Override
						public void onError(OutBean outBean) {
							EMLog.e("ERROR,", outBean.getRealErrorMsg());
							cancelLoadingDlg();
							File file = new File(iconFilePath);
							file.delete();
						}

						@Override
						public void onProgress(long percent) {

						}
					});
				}catch (Exception e){

					EMLog.e(TAG, e.getMessage(),e);
				}
			}

		}
		// Text edits are matched by result code alone, whatever the request code: 3 for email, 4
		// for mobile and 5 for office phone. Each shows the new value at once, stores it in
		// currUser and saves that key only on success, and on error restores the label from
		// currUser with a toast.
		if(resultCode == 3) {  //邮箱的状态码
    		final String s = data.getStringExtra("emile");
    		emile.setText(s);
			MyInfoManager.changEmail(userCode, s, new CmdCallback() {
				@Override
				public void onSuccess(OutBean outBean) {
					// currUser changes only after the server accepts, so the error path below can
					// restore the previous address from it.
					currUser.set("USER_EMAIL", s);
					EMContactManager.saveToLocal(currUser,"USER_EMAIL");
				}

				@Override
				public void onError(OutBean outBean) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ToastUtils.shortMsg(getResources().getString(com.melmeza.base.R.string.change_faile));
							emile.setText(currUser.getEmail());
						}
					});
				}
			});



	  	  }
    	if(resultCode == 4) {
    		final String s = data.getStringExtra("Mobile");
    		phone.setText(s);
    		MyInfoManager.changeMobile(userCode, s, new CmdCallback() {
				@Override
				public void onSuccess(OutBean outBean) {
					currUser.set("USER_MOBILE", s);
					EMContactManager.saveToLocal(currUser, "USER_MOBILE");

				}

				@Override
				public void onError(OutBean outBean) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ToastUtils.shortMsg(getResources().getString(com.melmeza.base.R.string.change_faile));
							phone.setText(currUser.getMobile());
						}
					});
				}
			});


    	}
    	// This checks the returned code, not the request code: the office phone screen is started
    	// with request code 6 and lands here when it returns result code 5.
    	if(resultCode == 5) {
    		final String s = data.getStringExtra("officephone");
    		home_phone.setText(s);
    	
			MyInfoManager.changeOfficePhone(userCode, s, new CmdCallback() {
				@Override
				public void onSuccess(OutBean outBean) {
					currUser.set("USER_OFFICE_PHONE", s);
					EMContactManager.saveToLocal(currUser, "USER_OFFICE_PHONE");
		          				    	
				}

				@Override
				public void onError(OutBean outBean) {
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							ToastUtils.shortMsg(getResources().getString(com.melmeza.base.R.string.change_faile));
							home_phone.setText(currUser.getOfficePhone());
						}
					});
				}
			});
    	}
        // Only "男" or the localized male label maps to 1; any other choice maps to 2. Unlike the fields
        // above, the sex label changes only after the server succeeds.
        if(requestCode==7&&resultCode==RESULT_OK)
        {
            final String result=data.getStringExtra("result");
            if(result.equals("男") || result.equals(getString(com.melmeza.base.R.string.sex_male)))
            {
            	sexCode=ONE;
            }
            else
            {
            	sexCode=TWO;
            }
            
			MyInfoManager.changeSex(userCode, sexCode, new CmdCallback() {
				@Override
				public void onSuccess(OutBean outBean) {
					// sexCode is a field, so this reads whatever value it holds when the callback
					// runs.
					currUser.set("USER_SEX", sexCode);
					EMContactManager.saveToLocal(currUser, "USER_SEX");
	        		  
					runOnUiThread(new Runnable(){
	    	    		
						@Override
						public void run() {
							// The chosen label itself is shown, not a label derived from sexCode.
							sex.setText(result);
						}
	    	    	});
				}

				@Override
				public void onError(OutBean outBean) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ToastUtils.shortMsg(getResources().getString(com.melmeza.base.R.string.change_faile));
						}
					});
				}
			});
        }
	}
    
}
