/*
 * Hands a flow item from the web page on to chat users, in one of two ways. When no userArray is
 * given, doTrans saves the bean under FLOW_CENTRE_BEAN and opens ForwardActivity; sendFlowMsg
 * later reads that bean back through createFlowMsg and sends a flow rich-text message. When users
 * are given, doTrans shows a SendToDialog for them, and confirming it returns their joined codes
 * and the typed text to the Cordova callback. One shared instance holds the isTrans flag between
 * these calls.
 */
package com.melmeza.cochat.flowcentre;

import android.content.Context;
import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.db.KeyValueDao;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.dialog.SendToDialog;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.function.body.FlowMsgBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMMessageUtils;
import com.melmeza.function.em.EMSessionManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class FlowTransCreateMsgPlugin {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static FlowTransCreateMsgPlugin single = null;

	/**
	 * Set by doTrans and never cleared in this class; callers read it through getIsTrans.
	 */
	private boolean isTrans = false;

	private FlowTransCreateMsgPlugin() {
	}

	public static FlowTransCreateMsgPlugin getInstance() {
		if (single == null) {
			single = new FlowTransCreateMsgPlugin();
		}
		return single;
	}

	public void doTrans(final MelmezaWebViewActivity activity, final Bean msgBean, final CallbackContext callbackContext) {
		isTrans = true;
		// The whole bean is saved so that createFlowMsg can rebuild the message after the forward
		// screen returns with its picks.
		if (msgBean.isEmpty("userArray")) {
			new KeyValueDao(activity).save("FLOW_CENTRE_BEAN", msgBean.toString());
			Intent intent = new Intent(activity, ForwardActivity.class);
			activity.startActivity(intent);
		} else {
			List<Bean> beanList = msgBean.getList("userArray");
			// ids and names are filled in step, so index i in each list refers to the same user.
			final List<String> ids = new ArrayList<>();
			List<String> names = new ArrayList<>();
			for (Bean bean:beanList) {
				ids.add(bean.getStr("USER_CODE"));
				names.add(bean.getStr("USER_NAME"));
			}
			SendToDialog dialog = new SendToDialog(activity, ids,names);
			dialog.setListener(new SendToDialog.CallBackListener() {
				// Only confirming the dialog answers the callback, and it always reports the full
				// preset id list, not a selection from it.
				@Override
				public void ok(String et_content) {
					try {
						JSONObject o = new JSONObject();
						o.putOpt("userCodes", Lang.arrayJoin(ids));
						o.putOpt("remindContent", et_content);
						callbackContext.success(o);
					}catch (Exception e){}
				}
			});

		}
	}

	public boolean getIsTrans() {
		return isTrans;
	}

	/**
	 * userIds wins over groupIds, and only the first entry of that list receives the message; if
	 * neither extra is present, nothing is sent.
	 */
	public void sendFlowMsg(Context context, Intent intent) {
		List<String> userList = intent.getStringArrayListExtra("userIds");
		List<String> groupList = intent.getStringArrayListExtra("groupIds");

		if(userList != null){
			createFlowMsg(IDUtils.getFullId(userList.get(0), IDUtils.IDType.TYPE_USER),context);
		}else if(groupList != null){
			createFlowMsg(IDUtils.getFullId(groupList.get(0), IDUtils.IDType.TYPE_GROUP),context);
		}
	}

	private void createFlowMsg(String fullId,Context context) {
		// Reads back the bean saved by doTrans. Only six of its fields are copied, and type is
		// always set to flow_richtext.
		Bean bean = JsonUtils.toBean( new KeyValueDao(context).getValue("FLOW_CENTRE_BEAN") );
		Bean flowBean = new Bean();
		flowBean.set("flowFrom", bean.getStr("flowFrom"));
		flowBean.set("flowUrl",bean.getStr("flowUrl"));
		flowBean.set("flowTitle", bean.getStr("flowTitle"));
		flowBean.set("type", "flow_richtext");
		flowBean.set("flowDesc", bean.getStr("flowDesc"));
		flowBean.set("flowType", bean.getStr("flowType"));

		EMMessage message = EMMessage.createSendMessage();
		FlowMsgBody body = new FlowMsgBody(flowBean.toString());
		message.addBody(body);
		message.setMsgId(EMMessageUtils.getUniqueMessageId());
		message.setServerMessageId("");
		body.setEMMessage(message);
		// The sender is the logged-in user's code, made into a full user id so it has the same
		// form as the recipient's fullId.
		String userFullId = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(), IDUtils.IDType.TYPE_USER);

		message.setFrom(userFullId);
		message.setTo(fullId);

		EMChatManager.getInstance().saveAndSendMessage(message, false);
	}

}
