/*
 * Routes upload events to ZipHelper, using UPLOAD_LOG for doUpload and UPLOAD_DB for upLoadFiles,
 * and passes the nested "datas" bean to each.
 */
package com.melmeza.function.eventlistener.uploadlog;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.helper.ZipHelper;
import com.melmeza.function.eventlistener.listener.RhEventListener;

/**
 * 上传日志事件触发器
 */
public class UploadLogListener2 implements RhEventListener
{
	public static final String UPLOAD_LOG = "UPLOAD_LOG";

	public static final String UPLOAD_DB = "UPLOAD_DB";

	@Override
	public void onEvent(String event, Bean bean)
	{
		// "datas" is read before the event name is checked, so bean must not be null even for
		// events this listener then ignores.
		Bean datas = bean.getBean("datas");

		if (UPLOAD_LOG.equals(event))
		{
			ZipHelper.getInstance().doUpload(datas);
		} else if (UPLOAD_DB.equals(event))
		{
			ZipHelper.getInstance().upLoadFiles(datas);
		}
	}
}
