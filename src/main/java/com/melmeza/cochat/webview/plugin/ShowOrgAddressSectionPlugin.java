/*
 * Lets a web page pick people through UserSelectorActivity and returns them to the page.
 * SectionPlugin stores the callback in the singleton, then opens either the org view (for empty
 * params) or a friends view preloaded with the page's candidates, both with request code 151. The
 * host activity must later pass the returned Intent to setResult, which turns ids, names and
 * emails into a JSON array for the stored callback. A second call before that replaces the pending
 * callback.
 */
package com.melmeza.cochat.webview.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.ui.activity.GroupListActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.em.EMContact;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShowOrgAddressSectionPlugin extends BasePluginImpl {

	/**
	 * Request code used for both selector launches.
	 */
	public static final int selectionPlugin = 151;
	private static ShowOrgAddressSectionPlugin _instance = new ShowOrgAddressSectionPlugin();
	public static ShowOrgAddressSectionPlugin instance(){
		return _instance;
	}
	/**
	 * One pending callback, shared by all calls because the plugin is a singleton.
	 */
	private CallbackContext callbackContext;

	public void SectionPlugin(Context context, Bean params ,CallbackContext callback) {
		callbackContext = callback;
		// This branch casts context to MelmezaWebViewActivity, so it needs that activity rather
		// than any Context.
		if(params.isEmpty()){
			Intent intent = new Intent(context, UserSelectorActivity.class);
			intent.putExtra("DISPLAY_TYPE", UserSelectorActivity.TYPE_ORG);
			intent.putExtra(GroupListActivity.SHOW_ME, GroupListActivity.SHOW_ME_YES);
			intent.putExtra("title", "请选择");
			intent.putExtra("isShowNewOrg", true);
			intent.putExtra("invite", 2);
			intent.putExtra("email", true);
			((MelmezaWebViewActivity)context).startActivityForResult(intent, selectionPlugin);
		}else{
			toChoosePersion(params,context);
		}
	}
	protected void toChoosePersion(Bean params, Context context) {
		toAddUserActivity2(params, context, selectionPlugin);
	}

	/**
	 * Returns without launching anything when waitSelectDataSource is absent, which leaves the
	 * stored callback unanswered. Each entry is copied into ID, POST, DEPT_NAME and NAME and saved
	 * through OrgAddrDao. Its USER_CODE and USER_NAME go into dataIds and dataNames in the same
	 * order.
	 */
	public void toAddUserActivity2(Bean params, Context context,int code) {
		List<Bean> list = params.getList("waitSelectDataSource");
		if (list == null) {
			return;
		}
		Intent intent = new Intent(context, UserSelectorActivity.class);
		intent.putExtra("DISPLAY_TYPE", UserSelectorActivity.TYPE_FRIENDS);
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		OrgAddrDao orgAddrDao = null;
		for (Bean bean : list) {
			ids.add(bean.getStr("USER_CODE"));
			names.add(bean.getStr("USER_NAME"));
			bean.set("ID",bean.getStr("USER_CODE"));
			bean.set("POST",bean.getStr("USER_POST"));
			bean.set("DEPT_NAME", bean.getStr("DEPT_NAME"));
			bean.set("NAME",bean.getStr("USER_NAME"));
			orgAddrDao = new OrgAddrDao();
			orgAddrDao.save(bean);// 将接收到的数据保存到数据库
		}
		intent.putStringArrayListExtra("dataIds", ids);
		intent.putStringArrayListExtra("dataNames", names);
		intent.putExtra("showme", "1");
		intent.putExtra("title", params.getStr("selectionTitle"));
		intent.putExtra("isShowNewOrg", true);
		// The isOnlyRadio flag is passed straight through as isCheckbox.
		intent.putExtra("isCheckbox", params.getBoolean("isOnlyRadio"));
		intent.putExtra("invite", 2);
		intent.putExtra("email", true);
		intent.putExtra("isShowTag", false);
		((Activity) context).startActivityForResult(intent, code);
	}


	public void setResult(Intent data){
		if(callbackContext != null && data != null){
			ArrayList<String> ids = data.getStringArrayListExtra("ids");
			ArrayList<String> names = data.getStringArrayListExtra("names");
			ArrayList<String> mails = data.getStringArrayListExtra("USER_EMAIL");
			// Both ids and names are required; without either, nothing is sent.
			if(ids == null || names == null){
				return;
			}
			JSONArray jsonArray = new JSONArray();
			// Contacts are built only when all three lists exist and have the same length.
			// Otherwise the callback still receives an empty array: for example, 3 ids, 3 names
			// and 2 emails yield [].
			if(mails != null && ids.size() == names.size() && ids.size() == mails.size()){
				for(int i = 0; i < ids.size(); i++){
					EMContact contact = new EMContact();
					contact.setCode(ids.get(i));
					contact.setName(names.get(i));
					contact.setEmail(mails.get(i));
					jsonArray.put(new JSONObject(contact));
				}
			}
			callbackContext.success(jsonArray);
		}
	}


}
