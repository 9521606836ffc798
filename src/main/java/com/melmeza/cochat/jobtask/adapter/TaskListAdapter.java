/*
 * Array adapter for the task list rows used by TaskPickActivity. Each row Bean supplies an icon,
 * NAME, the S_MTIME time, unread counts and a send state, plus a LAST_NOTICE JSON string whose
 * MESSAGE is shown as the preview. Rows whose SEND_STATE is not 1 get a tappable state icon.
 * Tapping it resubmits a copy of the row through TaskService and then refills the adapter from
 * TaskService.getMyTaskList. Holder._PK_ keeps the row's id for the activity's click handler.
 */
package com.melmeza.cochat.jobtask.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.lock.DateUtil;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.jobTask.bean.TaskBean;
import com.melmeza.function.jobTask.services.TaskService;
import com.melmeza.function.services.UserLoginInfo;

import java.util.List;

/**
 * 适配器 - 任务列表
 */
public class TaskListAdapter extends BaseArrayAdapter<Bean> {

	public TaskListAdapter(BaseActivity activity, List<Bean> list) {
		// The resource id is 0 because getView inflates row_task itself.
		super(activity, 0, list);
		
	}
	
	public void notifyDataSetChanged(List<Bean> list) {
		// Change notices are turned off while clear and addAll run, so the single
		// notifyDataSetChanged call at the end announces the new contents.
		setNotifyOnChange(false);
		clear();
		addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.row_task, parent, false);
			holder = new Holder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.unread_msg_number = (TextView) convertView.findViewById(R.id.unread_msg_number);
			holder.red_flag = (TextView) convertView .findViewById(R.id.red_flag);// 显示有人@过你的消息
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(com.melmeza.R.id.time);
			holder.msg_state = (ImageView) convertView .findViewById(R.id.msg_state);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		if (position < getCount()) {
			final Bean data = getItem(position);
			holder._PK_ = data.getId();
			// The avatar is chosen in this order: the task's ICON_ID image, or, with no
			// OWNER_NAME, the logged-in user's icon with their name for placeholder text, or else
			// the OWNER's icon with OWNER_NAME.
			if (data.isNotEmpty("ICON_ID")) {
				String url = ImagebaseUtils.getImageUrl(data.getStr("ICON_ID"));
				ImageLoaderService.getInstance().displayImage(url,holder.avatar,ImagebaseUtils.getNullOptions(),ImageLoaderParam.getIconImageParam());
			} else {
				if (data.getStr("OWNER_NAME") == null || data.getStr("OWNER_NAME").equals("")) {
					UserLoginInfo currUser = EMSessionManager.getLoginInfo();
					String uri = ImagebaseUtils.getUserIconUrl(currUser.getCode());

					ImageLoaderService.getInstance().displayImage(uri,holder.avatar,ImagebaseUtils.getUserImageOptions(currUser.getName(), holder.avatar, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
				} else {
					String defeultUri = ImagebaseUtils.getUserIconUrl(data.getStr("OWNER"));
					ImageLoaderService.getInstance().displayImage(defeultUri,holder.avatar,ImagebaseUtils.getUserImageOptions(
							data.getStr("OWNER_NAME"), holder.avatar, BuildConfig.userImageOptionsShowtextNum),ImageLoaderParam.getIconImageParam());
				}
			}
			holder.name.setText(data.getStr("NAME"));
			try {
				// S_MTIME is parsed by DateUtil.str2Date. An empty formatted result falls back to
				// the current time. Any exception skips setText, so the view keeps whatever text
				// it already had.
				String time = DateUtils.getConversationTime(DateUtil.str2Date(data.getStr("S_MTIME")));
				if(StringUtils.isEmpty(time)) {
					time = DateUtils.getConversationTime(DateUtil.str2Date(DateUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss:SSS")));
				}
				holder.time.setText(time);
			}catch(Exception e) {
			}
			if (data.getInt("RED_DETAIL_FLAG") == 1) {
				holder.red_flag.setVisibility(View.VISIBLE);
			} else {
				holder.red_flag.setVisibility(View.GONE);
			}
			// The badge count is RED_FLAG plus UNREAD. For example, 2 and 3 show "5", and a sum of
			// zero or less hides the badge.
			int num = data.getInt("RED_FLAG")
					+ data.getInt("UNREAD");
			if (num > 0) {
				holder.unread_msg_number.setVisibility(View.VISIBLE);
				holder.unread_msg_number.setText(Integer.toString(num));
			} else {
				holder.unread_msg_number.setVisibility(View.GONE);
			}
			// Any SEND_STATE other than 1 shows the state icon and makes it resubmit the task.
			if (data.getInt("SEND_STATE") != 1) {
				holder.msg_state.setVisibility(View.VISIBLE);
				holder.msg_state.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final TaskService service = TaskService.instance();
						// A copy is submitted so that removing _PK_ and TaskBean.KEY does not
						// change the Bean shown in this row.
						Bean bean = data.copyOf();
						bean.remove("_PK_")
								.remove(TaskBean.KEY);
						service.submitRemote(bean, new ShortConnHandler() {
							@Override
							public void onSuccess(OutBean outBean) {
								// The adapter is refilled on the UI thread because it drives the
								// list view.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										notifyDataSetChanged(service.getMyTaskList());
									}
								});
							}

							@Override
							public void onError(OutBean outBean) {
								EMLog.e("ERROR,", outBean.getRealErrorMsg());
							}
						});
					}
				});
			} else {
				holder.msg_state.setVisibility(View.GONE);
				// The listener is cleared so a recycled row does not keep a resubmit action for a
				// different task.
				holder.msg_state.setOnClickListener(null);
			}
			if(data.isNotEmpty("LAST_NOTICE")) {
				// LAST_NOTICE is a JSON string, and only its MESSAGE field is shown. If it does
				// not parse to a Bean, the preview is left empty.
				Bean msg = JsonUtils.toBean(data.getStr("LAST_NOTICE"));
				if(msg!=null) {
					holder.message.setText(msg.getStr("MESSAGE"));
				}else {
					holder.message.setText("");
				}
			}else {
				holder.message.setText("");
			}
		}
		return convertView;
	}

	public static class Holder {
		public ImageView avatar;// 头像
		public TextView unread_msg_number;
		public TextView name;// 姓名
		public TextView red_flag;
		public TextView time;// 时间
		public ImageView msg_state;// 消息发送状态图片
		public TextView message;
		/**
		 * Read by TaskPickActivity's item click handler to find the tapped task.
		 */
		public String _PK_;// 主键
	}
}
