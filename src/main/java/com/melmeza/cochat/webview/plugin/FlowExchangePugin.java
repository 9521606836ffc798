/*
 * Shows a bottom sheet of choices for the web page and reports the picked one back through the
 * stored Cordova callback. showSheet first adds each entry's user to the local org address book
 * when a lookup by userCode finds nothing. It then builds one menu item per entry, keeping the
 * entry as the item's data and its position as the item number. The click listener reads that data
 * back to build a JSON object with index, key, name and paramObj. The callback lives in an
 * instance field of the shared singleton, so a later showSheet call replaces it.
 */
package com.melmeza.cochat.webview.plugin;

import android.view.View;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class FlowExchangePugin {

	private CallbackContext callbackContext;
	private List<Bean> peosionList;

	private static FlowExchangePugin instance = new FlowExchangePugin();

	public static FlowExchangePugin getInstance() {
		return instance;
	}

	public static int CHOOSE_PERSION = 101;

	public void showSheet(MelmezaWebViewActivity mActivity, List<Bean> beanList, CallbackContext callback) {
		callbackContext = callback;
		List<CommonMenuItem> menuList = new ArrayList<>();
		for (int i = 0; i < beanList.size(); i++) {
			// 将用户信息加入通讯录
			OrgAddrDao orgAddrDao = new OrgAddrDao();
			Bean serBean = beanList.get(i);
			// Lookup is by userCode, and only a miss writes a new address record, so a user
			// already found is not saved again.
			Bean perBaen = orgAddrDao.find(serBean.getStr("userCode"));
			if (perBaen == null) {
				Bean map = new Bean();
				map.set("NAME", serBean.getStr("userName"));
				map.set("ID", serBean.getStr("userCode"));
				map.set("PID", serBean.getStr("deptCode"));
				map.set("DEPT_NAME", serBean.getStr("deptName"));
				map.set("POST", serBean.getStr("userPost"));
				orgAddrDao.save(map);
			}
			CommonMenuItem commonMenuItem = CommonMenuItem.createItem("name", beanList.get(i).getStr("name"), i);
			commonMenuItem.setData(beanList.get(i));
			menuList.add(commonMenuItem);
			peosionList = JsonUtils.toBeanList(beanList.get(i).getStr("paramObj"));
		}

		final CommonBottomMenuDialog popup = new CommonBottomMenuDialog(mActivity, menuList, null);
		popup.itemClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				switch (((CommonMenuItem) v.getTag()).getCode()) {
				case "other":
					ToastUtils.shortMsg("待开发");
					break;
				case "name":
					CommonMenuItem menu = (CommonMenuItem) v.getTag();
					if (menu != null) {
						JSONObject bean = new JSONObject();
						try {
							bean.put("index", menu.getItemNum());
							bean.put("key", menu.getData().getStr("key"));
							bean.put("name", menu.getName());
							// paramObj is parsed into a Bean list and turned back into a JSON
							// array, so the callback gets an array rather than the raw string.
							bean.put("paramObj", JsonUtils.toJSONArray(JsonUtils.toBeanList(menu.getData().getStr("paramObj"))));
							callbackContext.success(bean);
						} catch (Exception e) {
						}
					}
					popup.dismiss();
					break;
				}
			}
		});
	}
}
