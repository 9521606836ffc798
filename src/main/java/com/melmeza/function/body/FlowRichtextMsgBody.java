/*
 * Rich-text workflow message body. The constructor parses the JSON into data, then parses data's
 * datas string as a second JSON object into dataBean. If either step throws, both become empty
 * Beans so the getters still have something to read. The title, text and media getters read data,
 * and text has its HTML markup stripped. Serialization puts the message header in front of the
 * stored raw string.
 */
package com.melmeza.function.body;

import android.os.Parcel;
import android.text.Html;
import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.em.EMMenu;
import com.melmeza.function.em.EMMessage;

public class FlowRichtextMsgBody extends MessageBody {
	
	private static final String TAG = "FlowRichtextMsgBody";
	private String message;
	private Bean data;
	private Bean dataBean;
	
	public FlowRichtextMsgBody(String message){
		this.message = message;
		try{
			data = JsonUtils.toBean(message);
			dataBean = JsonUtils.toBean(data.getStr("datas"));
		}catch (Exception e) {
			EMLog.e(TAG,e.getMessage(),e);
			// Both beans are reset together, so a failure in the nested datas parse also discards
			// a data bean that parsed correctly.
			data = new Bean();
			dataBean = new Bean();
		}
		
	}

	@Override
	public String getTitle(){
		return data.getStr("title");
	}
	
	private String getTime(){
		return data.getStr("time");
	}
	
	@Override
	public String getText(){
		// fromHtml turns the markup into styled text and toString drops the styling, so <b>Hi</b>
		// becomes Hi.
		return Html.fromHtml(data.getStr("text")).toString();
	}
	
	@Override
	public String getMedia(){
		return data.getStr("media");
	}
	
	private String getMediaBase64(){
		return data.getStr("mediaBase64");
	}
	
	private String getBeforeLinkText(){
		return data.getStr("beforeLinkText");
	}
	
	private String getAfterLinkText(){
		return data.getStr("afterLinkText");
	}
	
	private String getDataSendUserDept(){
		return dataBean.getStr("SEND_USER_DEPT");
	}
	
	private String getDataSendUserPost(){
		return dataBean.getStr("SEND_USER_POST");
	}
	
	private String getDataThreeValue(){
		return dataBean.getStr("THREE_VALUE");
	}
	
	private String getDataOneName(){
		return dataBean.getStr("ONE_NAME");
	}
	
	private String getDataThreeName(){
		return dataBean.getStr("THREE_NAME");
	}
	
	private String getDataSendUser(){
		return dataBean.getStr("SEND_USER");
	}
	
	private String getDataTwoName(){
		return dataBean.getStr("TWO_NAME");
	}
	
	private String getDataFlowType(){
		return dataBean.getStr("FLOW_TYPE");
	}
	
	private String getDataTwoValue(){
		return dataBean.getStr("TWO_VALUE");
	}
	
	private String getDataTodoSendTime(){
		return dataBean.getStr("TODO_SEND_TIME");
	}
	
	private String getDataOneValue(){
		return dataBean.getStr("ONE_VALUE");
	}
	
	/**
	 * Builds an openserv address from the path segments after the last service/all/. With no link
	 * the page stays mbDesk. One segment sets sId and listview, two add pId and cardview, and a
	 * third becomes the title. For example, a/service/all/S1/P2/T gives
	 * sId=S1&pId=P2&title=T&page=cardview.
	 */
	private String getLink(){
		String page = "mbDesk",sId = "",pId = "",title = "";
		String link = data.getStr("link");
		if(link.contains("service/all/")){
			link = link.substring(
					link.lastIndexOf("service/all/") + "service/all/".length());
		}
		if(!TextUtils.isEmpty(link)){
			String[] linkArr = link.split("/");
			if(linkArr.length >= 1){
				sId = linkArr[0];
				page = "listview";
			}
			if(linkArr.length >= 2){
				pId = linkArr[1];
				page = "cardview";
			}
			if(linkArr.length >= 3){
				title = linkArr[2];
			}
		}
		return "openserv:///sy/mobile2/jsp/main.jsp?sId="+sId+"&pId="+pId+"&title="+title+"&page="+page;
	}
	
	/**
	 * 获取该消息类型所使用到的bubble menu类型数组
	 */
	@Override
	public EMMenu.Type[] getMenuTypes(){
		return new EMMenu.Type[]{EMMenu.Type.DELETE};
	}

	@Override
	public EMMessage.Type getType() {
		return EMMessage.Type.flow_richtext;
	}

	@Override
	public String getDigest() {
		return getTitle();
	}

	@Override
	public String toSerialized(boolean isSend) {
		// The header goes in front of the raw JSON; message itself is kept without it.
		return getMessageHeader()+message;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(message);
	}
	
	
}
