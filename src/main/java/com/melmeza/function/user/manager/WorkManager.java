/*
 * Posts a task link to the work circle through TaskMomentsServices and reports the outcome as a
 * short toast on the given activity.
 */
package com.melmeza.function.user.manager;

import android.app.Activity;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.function.jobTask.services.TaskMomentsServices;

/**
 * 工作圈
 * 
 */
public class WorkManager {
	/**
	 * 后台发送至工作圈
	 * 
	 * @param pk
	 *            任务ID
	 * @param url
	 *            链接
	 * @param context
	 *            当前activity
	 **/
	public static void back_send_to_work(String pk, String url,
			final Activity context) {
		Bean bean = new Bean();
		bean.set("TASK_ID", pk);
		bean.set("LINK", url);
		new TaskMomentsServices(pk).sendFeed(bean, new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean outBean) {
				// The toast is posted through runOnUiThread, so it shows on the activity's UI
				// thread whichever thread delivers the reply.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						ToastUtils.shortMsg("成功");
					}
				});

			}

			@Override
			public void onError(OutBean outBean) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						ToastUtils.shortMsg("失败");
					}
				});
			}

		});

	}
}
