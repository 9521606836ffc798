/*
 * Stores and applies chat-screen background settings, each encoded as a small JSON string holding
 * a type and an id. getDefaultJson seeds a stored default setting in KeyValueMgr on first use.
 * SetBack decodes a setting and paints the view with id list in the given Activity. It uses either
 * a bundled drawable looked up by name or an image file loaded asynchronously, and otherwise falls
 * back to the stored default. setBackToAll resets conversations to that default, and
 * saveBitmapTolocal writes a JPEG and evicts the image loader's caches for it.
 */
package com.melmeza.cochat.ui.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMConversationManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class BackgroundHelper {
	public static final String TYPE ="type";
	public static final String ID ="id";
	
	public static final String BACK_DEFAULT = "back_key";
	
	public static final String DEFAULT_DRAWABLE = "background_default";
	
	public static final String TYPE_DEFAULT = "1";
	public static final String TYPE_CUSTOM = "2";
	
	public static final int BACK_DRAWABLE_SIZE = 9;
	/**
	 * Appended to DEFAULT_DRAWABLE to form the drawable name background_default0.
	 */
	public static final int BACK_DRAWABLE_FIRSTINDEX = 0;

	/**
	 * Parses the JSON setting and reads its type field; a null input returns null without parsing.
	 */
	public static String GetBackType(String type){
		if(type != null)
			return JsonUtils.toBean(type).getStr(TYPE);
		return null;
	}
	
	public static String GetID(String type){
		if(type != null)
			return JsonUtils.toBean(type).getStr(ID);
		return null;
	}
	
	/**
	 * Pairs a type with an id, for example type "1" with id "background_default0" for the first
	 * bundled drawable.
	 */
	public static String ToJson(String type, String id){
		Bean bean = new Bean();
		bean.put(TYPE, type);
		bean.put(ID, id);
		return bean.toString();
	}
	
	public static void SetDefaultBack(final Activity context){
		SetBack(context, getDefaultJson());
		return; 	
	}
	
	public static String getDefaultJson(){
 		if(TextUtils.isEmpty(KeyValueMgr.getValue(BACK_DEFAULT))){
			// Seeds the default only when the stored value is missing or empty, so a default saved
			// earlier under back_key is kept.
			KeyValueMgr.saveValue(BACK_DEFAULT, ToJson(TYPE_DEFAULT, DEFAULT_DRAWABLE + BACK_DRAWABLE_FIRSTINDEX));
		}
		return KeyValueMgr.getValue(BACK_DEFAULT);
	}
		
	/**
	* 通过聊天背景JSON设置背景
	* @param context Activity上下文
	* @param type 背景JSON字符串，含 type 聊天背景类别 ["1":使用内部图片， "2":使用自定义图片] 与 id 背景图片ID，为空时采用默认背景
	*/
	public static void SetBack(final Activity context, String type){
		// Null, an empty type and an unknown type all end in SetDefaultBack.
		if(type == null){
			SetDefaultBack(context);
			return;
		}
		
		Bean bean = JsonUtils.toBean(type);
		String type_ = bean.getStr(TYPE);
		String id = bean.getStr(ID);
		
		if(TextUtils.isEmpty(type_)){
			SetDefaultBack(context);
			return;
		}
		
		if(type_.equals(TYPE_DEFAULT)){
			if(id != null){
 				try {
					// For type "1" the id is a drawable file name; any exception is printed and
					// the background stays unchanged.
					context.findViewById(R.id.list).setBackgroundResource(Lang.getDrawableFromFileName(id));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				SetDefaultBack(context);
			}
		} else if(type_.equals(TYPE_CUSTOM)){
 			ImageLoaderService.getInstance().loadImage("file://"+bean.getStr(ID), ImagebaseUtils.getDefaultOptions(), new ImageLoadingListener(){

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// Shows bundled drawable background_default1 while the file loads.
					context.findViewById(R.id.list).setBackgroundResource(Lang.getDrawableFromFileName(DEFAULT_DRAWABLE + 1));
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					SetDefaultBack(context);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					context.findViewById(R.id.list).setBackgroundDrawable(new BitmapDrawable(loadedImage));
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
 				
 			}, ImageLoaderParam.getDefaultImageParam());
 		} else {
 			SetDefaultBack(context);
 		}
	}
	
	/**
	 * 设置所有会话
	 */
	public static void setBackToAll(){
		List<EMConversation> conversitions = EMConversationManager.getInstance().getDao().getConversationList();
		for(EMConversation c:conversitions){
			// Only conversations that already have a non-empty background are overwritten with the
			// default; the rest keep none.
			if(c.getBackground() != null && !TextUtils.isEmpty(c.getBackground())){
				c.setBackground(getDefaultJson());
				EMConversationManager.getInstance().getDao().saveConversation(c);
			}
		}
		// Clearing and reloading makes the manager reread the conversations just saved.
		EMConversationManager.getInstance().clear();
		EMConversationManager.getInstance().loadAllConversations();
	}
	
	/**
	 * 保存背景图
 	 * @param bitmap
	 */
	public static String saveBitmapTolocal(Bitmap bitmap, String conversionId){
		File file = null;
		// A non-empty conversation id writes <id>_back.jpg in that conversation's image path;
		// otherwise the shared back_default.jpg is written.
		if(conversionId != null && !TextUtils.isEmpty(conversionId)){
			file = new File(StorageHelper.getInstance().getChatImagePath(conversionId), conversionId+"_back.jpg");
		} else {
			file = new File(StorageHelper.getInstance().getBackImagePath(), "back_default.jpg");
		}
		
		BufferedOutputStream bos;
		try{
			bos = new BufferedOutputStream(new FileOutputStream(file));   
	        // JPEG quality 80 of 100.
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);   
	        bos.flush();   
	        bos.close();
		}catch(IOException ex){
			ex.printStackTrace();
			// Callers get null when the write fails, so they must check before storing the path.
			return null;
		}
    
		MemoryCacheUtils.removeFromCache("file://"+file.getAbsolutePath(), ImageLoaderParam.getDefaultImageParam().getLoader().getMemoryCache());
		DiskCacheUtils.removeFromCache("file://"+file.getAbsolutePath(), ImageLoaderParam.getDefaultImageParam().getLoader().getDiskCache());
		
		return file.getAbsolutePath();
	}
}
