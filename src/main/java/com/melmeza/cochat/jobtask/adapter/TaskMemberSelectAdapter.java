/*
 * Shows a task's members as an avatar grid with trailing control cells: an add cell always, and a
 * delete-mode toggle cell after it when the system flag is set. getCount adds those cells to the
 * member count, and getView works out from the position's distance to the end which kind of cell
 * to draw. In delete mode, tapping another member sends a removal request for this task and
 * removes that member from the shown list. Outside delete mode it opens the member's detail page.
 * The add cell opens the user selector with current members disabled; its result reaches the
 * hosting activity's onActivityResult under REQUEST_CODE_ADD_USER.
 */
package com.melmeza.cochat.jobtask.adapter;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.echat.R;
import com.melmeza.function.dao.TaskDao;
import com.melmeza.function.dao.TaskMemberDao;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.jobTask.bean.TaskBean;
import com.melmeza.function.jobTask.services.TaskNetService;
import com.melmeza.function.services.GroupMember;
import com.melmeza.function.services.UserLoginInfo;

import java.util.List;

public class TaskMemberSelectAdapter extends ArrayAdapter<GroupMember> {

    /**
     * Request code the add cell passes to startActivityForResult.
     */
    private static final int REQUEST_CODE_ADD_USER = 1;

    /**
     * Same list passed to the ArrayAdapter constructor, so getMemberCodes reads the list the
     * adapter displays.
     */
    public List<GroupMember> list;
    private BaseActivity activity;
    // 是可选是不是要删除成员
    public boolean isInDeleteMode = false;
    /**
     * Code of the logged-in user, or null when there is no login info; members whose code differs
     * from it are the only ones that can be deleted.
     */
    private String currentCode;
    private String taskId;
    private boolean isSystem;//是否是系统任务

    public TaskMemberSelectAdapter(BaseActivity activity, List<GroupMember> data, String id,
                                   boolean isSys) {
        super(activity, R.layout.grid, data);
        list = data;
        this.activity = activity;
        taskId = id;
        isSystem = isSys;
        UserLoginInfo userLoginInfo = EMSessionManager.getLoginInfo();
        if (userLoginInfo != null) {
            currentCode = userLoginInfo.getCode();
        }
        // An empty member list is seeded with the current user, so the grid shows at least one
        // person besides the control cells.
        if (data.isEmpty()) {
            GroupMember member = new GroupMember();
            if (userLoginInfo != null) {
                member.setCode(userLoginInfo.getCode());
                member.setName(userLoginInfo.getName());
            }
            data.add(member);
        }
    }

    public static class ViewHolder {
        public ImageView head;
        public TextView buttom_name;
        public View delIcon;
        public RelativeLayout bi_ly;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // The last two positions always get a freshly inflated view instead of a recycled one, so
        // control-cell styling starts from the layout's defaults.
        if (convertView == null || position >= (getCount() - 2)) {
            convertView = View.inflate(activity, R.layout.user_head_show,
                null);
            holder = new ViewHolder();
            holder.head = (ImageView) convertView
                .findViewById(R.id.button_avatar);
            holder.buttom_name = (TextView) convertView
                .findViewById(R.id.buttom_name);
            holder.delIcon = convertView.findViewById(R.id.badge_delete);
            holder.bi_ly = (RelativeLayout) convertView.findViewById(R.id.bi_ly);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // With the system flag and 3 members, getCount is 5: positions 0–2 are people, 3 is the
        // add cell and 4 is the delete toggle. Without the flag, getCount is 4 and position 3 is
        // the add cell.
        if (isSystem) {
            if (position == getCount() - 1) {
                // delete button
                renderDelBtn(holder);
            } else if (position == getCount() - 2) {
                renderAddBtn(holder);
            } else {
                renderPerson(position, holder);
            }
        } else {
            if (position == getCount() - 1) {
                // add button
                renderAddBtn(holder);
            } else {
                renderPerson(position, holder);
            }
        }

        return convertView;
    }

    private void renderPerson(final int position, ViewHolder holder) {
        final GroupMember gm = getItem(position);
        String userCode = gm.getCode();
        displayMembersImg(holder.head, gm);
        holder.buttom_name.setText(gm.getName());

        // 本人不允许删除
        if (!userCode.equals(currentCode)) {
            // Only members other than the current user have their delete badge shown or hidden
            // here. The current user's badge keeps whatever visibility the view already had.
            if (isInDeleteMode) {
                holder.delIcon.setVisibility(View.VISIBLE);
            } else {
                holder.delIcon.setVisibility(View.INVISIBLE);
            }
        }

        holder.head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current user is checked again on tap, so the current user can't remove
                // themselves even if their badge is visible.
                if (isInDeleteMode) {
                    // 执行删除人员动作
                    if (!gm.getCode().equals(currentCode)) {
                        deleteMembers(gm);
                    }
                } else {
                    Intent intent = new Intent(activity,
                        UserDetailActivity.class);
                    intent.putExtra("userId", gm.getCode());
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * 删除成员
     *
     * @param gm
     */
    private void deleteMembers(final GroupMember gm) {
        // The request carries the task key and the code of the single member to remove.
        Bean saveBean = new Bean().set(TaskBean.KEY, taskId).set(TaskBean.REMOVE_MEMBERS, gm.getCode());
        submitRemote(saveBean);
        // The local removal is posted right after the request is sent and does not wait for its
        // result, so the member disappears from the grid even if the server call later fails.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                remove(gm);
            }
        });
    }

    /**
     * 提交数据的远程请求
     *
     * @param saveBean
     */
    private void submitRemote(Bean saveBean) {
        TaskNetService.saveTask(saveBean, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {
                // Only a response whose _DATA_ bean has a task key is saved to the local task
                // table, along with its ADD_MEMBERS list. The remote refresh below runs either
                // way.
                Bean bean = outBean.getBean("_DATA_");
                if (bean.isNotEmpty(TaskBean.KEY)) {
                    TaskDao taskDao = new TaskDao();
                    taskDao.save(bean);
                    TaskMemberDao memberDao = new TaskMemberDao();
                    List<Bean> m = bean.getList("ADD_MEMBERS");
                    memberDao.batchSave(m);
                }
                // Pulls task data from the server after a successful save. Success needs no action
                // here and failures are only logged.
                TaskNetService.updateFromRemote(activity, new ShortConnHandler() {

                    @Override
                    public void onSuccess(OutBean outBean) {

                    }

                    @Override
                    public void onError(OutBean outBean) {
                        EMLog.e("ERROR,", outBean.getRealErrorMsg());
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                // Dismisses the loading dialog the activity may be showing, then logs the server's
                // error text.
                activity.cancelLoadingDlg();
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void renderAddBtn(ViewHolder holder) {
        // Clears any avatar left on the view so that only the dotted add background shows.
        // setBackground needs API 16, which is why the method carries TargetApi.
        holder.head.setImageDrawable(null);
        holder.head.setBackground(activity.getResources().getDrawable(R.drawable.avatar_dotline_add_bg_pressed));
        holder.head.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening the selector leaves delete mode, so badges are hidden on the next
                // redraw.
                isInDeleteMode = false;
                // Comma-joined codes of the current members, passed as disabledIds so they can't
                // be picked again.
                String ids = getMemberCodes();
                Intent intent = new Intent(activity, UserSelectorActivity.class)
                    .putExtra("DISPLAY_TYPE", 1).putExtra("disabledIds", ids);
                intent.putExtra("isShowNewOrg", true);
                activity.startActivityForResult(intent, REQUEST_CODE_ADD_USER);
            }
        });
    }

    private void renderDelBtn(ViewHolder holder) {
        holder.head.setImageResource(R.drawable.roominfo_minus_btn_pressed);
        holder.head.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty taskId, or the system flag, lets the tap toggle delete mode.
                // notifyDataSetChanged then redraws every cell so the badges show or hide.
                if (TextUtils.isEmpty(taskId)) {
                    isInDeleteMode = !isInDeleteMode;
                    notifyDataSetChanged();
                } else if (isSystem) { //系统任务都可以修改删除人员
                    isInDeleteMode = !isInDeleteMode;
                    notifyDataSetChanged();
                } else {
                    activity.showShortMsg(activity
                        .getString(com.melmeza.base.R.string.task_not_auth));
                }
            }
        });
    }

    private void displayMembersImg(ImageView imageView, GroupMember m) {
        // The icon URL is derived from the member code. The display options are built from the
        // member's name, the target view and a BuildConfig count.
        String uri = ImagebaseUtils.getUserIconUrl(m.getCode());
        ImageLoaderService.getInstance().displayImage(uri, imageView,
            ImagebaseUtils.getUserImageOptions(m.getName(), imageView,
                BuildConfig.userImageOptionsShowtextNum.intValue()),
            ImageLoaderParam.getIconImageParam());
    }

    @Override
    public int getCount() {
        // Adds one extra cell for the add button, or two with the system flag for add plus the
        // delete toggle. For example, 4 members give 5, or 6 with the flag.
        return isSystem ? super.getCount() + 2 : super.getCount() + 1;
    }

    /**
     * Prefixes each code with a comma and then drops the first character: codes a and b give
     * ",a,b" and return "a,b". An empty list returns "".
     */
    public String getMemberCodes() {
        StringBuilder result = new StringBuilder();
        for (GroupMember gm : list) {
            result.append(",");
            result.append(gm.getCode());
        }
        if (result.length() > 0) {
            return result.substring(1);
        }
        return "";
    }
}
