/*
 * Binds a list of User records to invite-message rows, each showing a name, an avatar, a reason
 * line and either a status label or an accept control. getView inflates row_invite_msg only when
 * no recycled view is given, caching the child views in a ViewHolder tag. It sets the listeners
 * again on every call because each one captures that row's position and User. Accepting sends an
 * accept action to CC_USER_FRIENDS and removes the row on success; a long press offers a delete
 * item that calls EMContactManager.deleteContact and removes the user on success.
 */
package com.melmeza.cochat.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.ui.activity.NewFriendsMsgActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.echat.R;
import com.melmeza.function.domain.User;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.eventlistener.listener.FriendReloadListener;

import java.util.List;

public class NewFriendsMsgAdapter extends BaseAdapter
{

	private static final String TAG = "NewFriendsMsgAdapter";
	private NewFriendsMsgActivity activity;
	/**
	 * The caller's list, assigned directly and not copied, so rows removed by the accept and
	 * delete callbacks also disappear from the caller's list.
	 */
	private List<User> alist;

	public NewFriendsMsgAdapter(NewFriendsMsgActivity activity, int textViewResourceId, List<User> objects)
	{
		this.activity = activity;
		alist = objects;

	}

	@Override
	public int getCount()
	{

		return alist.size();
	}

	@Override
	public long getItemId(int position)
	{
		// Row ids are plain positions, so they shift whenever an earlier row is removed.
		return position;
	}

	@Override
	public Object getItem(int position)
	{
		return alist.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final User auser = alist.get(position);
		ViewHolder holder;
		// A null convertView means no recycled row is available, so a new row is inflated and its
		// children looked up once; otherwise the holder stored in the tag is reused.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = View.inflate(activity, R.layout.row_invite_msg, null);
			holder.avator = (ImageView)convertView.findViewById(R.id.avatar);
			holder.reason = (TextView)convertView.findViewById(R.id.message);
			holder.name = (TextView)convertView.findViewById(R.id.reason_name);
			holder.status = (TextView)convertView.findViewById(R.id.user_state);
			holder.status_v = (TextView)convertView.findViewById(R.id.user_state_v);
			holder.user_detil_in = (RelativeLayout)convertView.findViewById(R.id.in_user_detil);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		// Setting the listeners on every bind replaces those left from the row's previous use,
		// which captured another position and User.
		holder.user_detil_in.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				activity.startActivity(new Intent(activity, UserDetailActivity.class).putExtra("userId", auser.getCode()));

			}
		});
		holder.status_v.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				// The user is read again from the list at the captured position, and its code is
				// sent as applyUser.
				final User clickUser = alist.get(position);
				Bean bean = new Bean();
				bean.set("applyUser", clickUser.getCode());

				// The loading dialog shown here is closed on the success, error and
				// thrown-exception paths.
				activity.showLoadingDlg(null);
				try
				{
					ShortConnection.doAct("CC_USER_FRIENDS", "accept", bean, new ShortConnHandler()
					{

						@Override
						public void onSuccess(OutBean bean)
						{
							// Records flag 1 on the user and saves just the UF_FLAG field locally.
							auser.setUfFlag(1);
							EMContactManager.saveToLocal(auser, "UF_FLAG");
							// Closing the dialog, dropping the row by its bound position and
							// refreshing the list are posted with runOnUiThread, because view
							// changes and the adapter's data must stay on the UI thread.
							activity.runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									activity.cancelLoadingDlg();
									alist.remove(position);
									notifyDataSetChanged();

								}
							});
							// The friend-reload broadcast goes out straight from the callback,
							// without waiting for the posted row removal to run.
							FriendReloadListener.sendFriendReloadBroadcast();

						}

						@Override
						public void onError(OutBean outbean)
						{
							activity.cancelLoadingDlg();
							activity.showLongMsg("操作失败");

						}

					});
				}
				catch (Exception e)
				{
					EMLog.e(TAG, e.getMessage(), e);
					activity.cancelLoadingDlg();
				}

			}
		});

		// A UF_FLAG of 3 shows status_v and hides status, and the reason shows APPLY_MSG, or the
		// department name when that is empty; any other flag shows the fixed design string with
		// the department name.
		if (auser.getInt("UF_FLAG") == 3)
		{
			holder.status_v.setVisibility(View.VISIBLE);
			holder.status.setVisibility(View.GONE);
			if (auser.isNotEmpty("APPLY_MSG"))
			{
				holder.reason.setText(auser.getStr("APPLY_MSG"));
			}
			else
			{
				holder.reason.setText(auser.getDeptName());
			}

		}

		else
		{
			holder.status_v.setVisibility(View.GONE);
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setText(activity.getResources().getString(com.melmeza.base.R.string.design));
			holder.reason.setText(auser.getDeptName());// 设置新的朋友头像下的描述
		}

		holder.name.setText(auser.getName());
		// The avatar URL is built from FRIEND_USER_CODE, while the image options get the display
		// name and BuildConfig.userImageOptionsShowtextNum.
		String uri = ImagebaseUtils.getUserIconUrl(auser.getStr("FRIEND_USER_CODE"));
    	ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
		ImageLoaderService.getInstance().displayImage(uri, holder.avator,
				ImagebaseUtils.getUserImageOptions(auser.getName(), holder.avator
						,BuildConfig.userImageOptionsShowtextNum),param);
		holder.user_detil_in.setOnLongClickListener(new View.OnLongClickListener()
		{

			@Override
			public boolean onLongClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// The dialog has one item; the click handler compares the chosen label with the
				// delete string, so only that label starts a deletion.
				final String strs[] = new String[1];
				strs[0] = activity.getResources().getString(com.melmeza.base.R.string.delete);
				builder.setItems(strs, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (strs[which].equals(activity.getResources().getString(com.melmeza.base.R.string.delete)))
						{
							final User clickUser = alist.get(position);

							// Deletion is keyed by FRIEND_USER_CODE; on success the row is removed
							// on the UI thread by object, not by position, and on error a message
							// is shown there.
							EMContactManager.deleteContact(clickUser.getStr("FRIEND_USER_CODE"), new CmdCallback()
							{
								@Override
								public void onSuccess(OutBean outBean)
								{

									activity.runOnUiThread(new Runnable()
									{

										@Override
										public void run()
										{
											alist.remove(clickUser);
											notifyDataSetChanged();

										}
									});

								}

								@Override
								public void onError(final OutBean outBean)
								{

									activity.runOnUiThread(new Runnable()
									{

										@Override
										public void run()
										{

											activity.showLongMsg(activity.getResources().getString(com.melmeza.base.R.string.Delete_failed));
											EMLog.e("ERROR,", outBean.getRealErrorMsg());

										}
									});
								}

							});
						}
					}
				});
				builder.show();
				// Returning true reports the long press as handled.
				return true;

			}
		});
		return convertView;
	}

	/**
	 * Caches one row's child views so findViewById runs only when a row is first inflated.
	 */
	private static class ViewHolder
	{

		ImageView avator;

		LinearLayout groupContainer;

		TextView status;
		TextView status_v;
		TextView reason;
		TextView name;
		TextView groupname;
		RelativeLayout user_detil_in;

	}

}
