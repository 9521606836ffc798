/*
 * Rich-text message body parsed from JSON with title, content, important and image_ids fields. The
 * getters return defaults when bean is null. showImg shows the first image id at size 200 in an
 * ImageView, trying the cache helper before the full loader. Serialization builds a new Bean with
 * only the type and those four fields, so any other keys are dropped.
 */
package com.melmeza.function.body;

import android.os.Parcel;
import android.widget.ImageView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.em.EMMessage;

public class HybirdTextMsgBody extends MessageBody {

	private static final String TAG = "HybirdTextMsgBody";
	
	/**类型：富文本*/
	public final static String type = "hybirdtext";
	
	public static final String title = "title";
	public static final String content = "content";
	public static final String important = "important";
	public static final String image_ids = "image_ids";
	
	private Bean bean = null;
	
	public HybirdTextMsgBody(String message){
		bean = JsonUtils.toBean(message);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcels the whole parsed bean as a string, not the trimmed form that toSerialized
		// builds.
		dest.writeString(this.bean.toString());
	}

	@Override
	public EMMessage.Type getType() {
		return EMMessage.Type.hybirdtext;
	}

	@Override
	public String getDigest() {		
		return "[富文]" + getTitle();
	}

	@Override
	public String toSerialized(boolean isSend) {
		Bean hybirdtextBean = new Bean();
		hybirdtextBean.set("type", getType());
		hybirdtextBean.set("title", this.bean.getStr("title"));
		hybirdtextBean.set("content", this.bean.getStr("content"));
		hybirdtextBean.set("important", this.bean.getStr("important"));
		hybirdtextBean.set("image_ids", this.bean.getStr("image_ids"));
		return hybirdtextBean.toString();
	}
	
	@Override
	public String getTitle(){
		if(bean != null){
			return bean.getStr("title");
		}else{
			return "富文本信息";
		}
	}
	
	public String getContent(){
		if(bean != null){
			return bean.getStr("content");
		}else{
			return "";
		}
	}
	
	public boolean isImportant(){
		if(bean != null){
			return bean.getBoolean("important");
		}else{
			return false;
		}
	}
	
	public void showImg(ImageView iv){
		if(bean !=null){
			String uri = ImagebaseUtils.getImageUrl(
					bean.getStr("image_ids").split(",")[0],"200");
			// When showImageLoaderCache returns false, the image goes through
			// ImageLoaderUtils.displayImage with the same chat-scoped parameters.
			if(!ImagebaseUtils.showImageLoaderCache(iv,uri,ImageLoaderParam.getChatImageParam(getEMMessage().getConversationChatter()))){
				ImageLoaderUtils.displayImage(
						uri,iv, ImagebaseUtils.getDefaultOptions(),ImageLoaderParam.getChatImageParam(getEMMessage().getConversationChatter()));
			}
		}
	}
	
	public String[] getImgIDs(){
		String[] rtn = null;
		if(bean != null){
			// Returns null when bean is null; otherwise the ids split on commas.
			rtn = bean.getStr("image_ids").split(",");
		}
		return rtn;
	}

}
