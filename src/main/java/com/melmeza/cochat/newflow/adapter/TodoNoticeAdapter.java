package com.melmeza.cochat.newflow.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.newflow.TodoNoticeMgr;
import com.melmeza.function.widget.CommonMenuItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TodoNoticeAdapter extends RecyclerView.Adapter {

    /**
     * Holds this adapter's own converted notices; it is the only source for the count and for
     * binding, and deletes shrink it in place.
     */
    private final ArrayList<NoticeModel> noticeModels;
    BaseFragment fragment;

    public TodoNoticeAdapter(BaseFragment fragment, List<Bean> data) {
        this.fragment = fragment;
        // Conversion happens eagerly here, so a bean whose fields cannot be converted fails at
        // construction rather than at binding.
        noticeModels = new ArrayList<>();
        for (Bean bean : data) {
            NoticeModel noticeModel = new NoticeModel(bean);
            noticeModels.add(noticeModel);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one row type, so every row uses the same layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_todo_notice, parent, false);
        return new NoticeHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        NoticeHolder baseHolder = (NoticeHolder) holder;
        final NoticeModel noticeModel = noticeModels.get(position);

        baseHolder.tv_type.setText(noticeModel.type);
        baseHolder.tv_time.setText(noticeModel.time);
        baseHolder.tv_title.setText(noticeModel.title);
        baseHolder.tv_content.setText(noticeModel.content);
        baseHolder.tv_name.setText(noticeModel.name);
        baseHolder.tv_position.setText(noticeModel.position);
        baseHolder.tv_department.setText(noticeModel.department);

        // Loads the avatar from the sender's user code, with image options built from the sender's
        // name, the view and a configured count.
        ImageLoaderUtils.displayImage(ImagebaseUtils.getUserIconUrl(noticeModel.usercode),
                baseHolder.iv_avatar,
                ImagebaseUtils.getUserImageOptions(noticeModel.name, baseHolder.iv_avatar, BuildConfig.userImageOptionsShowtextNum),
                ImageLoaderParam.getIconImageParam());

        baseHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app id comes from the "@APP_ID@" extra of the fragment's host activity, not
                // from the notice, so every notice in this list opens under the same app.
                String id = TodoNoticeAdapter.this.fragment.getActivity().getIntent().getStringExtra("@APP_ID@");
                // The app definition is looked up by the short id derived from that extra, while
                // fullId is the same id typed as an app; both feed the webview parameters together
                // with the notice's url.
                EMAppDef app = AppDefMgr.instance().getApp(IDUtils.getId(id));
                String fullId = IDUtils.getFullId(id, IDUtils.IDType.TYPE_APP);
                // The inner toParam bundles the app, url and full id, and the outer call wraps
                // that result with its first three arguments left null.
                WebviewParam param = WebviewParam.toParam(null, null, null,
                        WebviewParam.toParam(app, noticeModel.url, fullId));
                OpenUrlUtils.open(TodoNoticeAdapter.this.fragment.getActivity(), param);
            }
        });

        //长按
        baseHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<CommonMenuItem> menuItemList = new ArrayList<>();
                // Only a "delete" entry is offered, and its code is the value the click handler
                // switches on.
                menuItemList.add(CommonMenuItem.create("delete", "删除"));

                final CommonMenuDialog dialog = new CommonMenuDialog(TodoNoticeAdapter.this.fragment.getActivity(), menuItemList);
                dialog.itemClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes before the chosen action runs, whichever entry was
                        // tapped.
                        dialog.dismiss();

                        // The tapped menu view carries its CommonMenuItem as its tag; a view
                        // without one is ignored.
                        CommonMenuItem menu = (CommonMenuItem) v.getTag();
                        if (menu != null) {
                            String code = menu.getCode();
                            switch (code) {
                                case "delete":
                                    // Deletes the notice by its REMIND_ID through the manager,
                                    // removes it locally at the position this row had when it was
                                    // bound, and then redraws the whole list.
                                    TodoNoticeMgr.getInstance().delete(noticeModel.id);
                                    noticeModels.remove(position);

                                    notifyDataSetChanged();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });

                // Returning true consumes the long press, so no regular click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return noticeModels.size();
    }

    /**
     * Holds a snapshot of one notice as display-ready strings. Only content can change after the
     * key lookups, when a fallback text is chosen.
     */
    private class NoticeModel {

        private final String id;
        private final String type;
        private final String time;
        private final String title;
        private String content;
        private final String usercode;
        private final String name;
        private final String position;
        private final String department;
        private final String url;

        public NoticeModel(Bean bean) {
            id = bean.getStr("REMIND_ID");
            type = bean.getStr("REMIND_HEADER");
            time = getFormatTime(bean.getStr("REMIND_TIME"));
            title = bean.getStr("REMIND_TITLE");
            content = bean.getStr("REMIND_CONTENT");
            // When REMIND_CONTENT is empty, REMIND_TYPE picks a preset text: 10, 1, 2 and 3 map to
            // fixed messages, and any other number gets the same text as 1. REMIND_TYPE must then
            // hold an integer, because Integer.parseInt throws NumberFormatException otherwise.
            if (StringUtils.isEmpty(content)) {
                int type = Integer.parseInt(bean.getStr("REMIND_TYPE"));
                switch (type) {
                    case 10:
                        content = "留言";
                        break;
                    case 1:
                        content = "新的办理者";
                        break;
                    case 2:
                        content = "很好，尽快下发各单位";
                        break;
                    case 3:
                        content = "请尽快办理";
                        break;
                    default:
                        content = "新的办理者";
                }
            }
            usercode = bean.getStr("D_USERCODE");
            name = bean.getStr("D_USERNAME");
            position = bean.getStr("D_USERPOST");
            department = bean.getStr("D_DEPTNAME");
            url = bean.getStr("DATA_URL");
        }

        /**
         * Turns a date string into "yyyy年MM月dd日 <weekday> HH:mm", with the weekday text from
         * DateUtils.getWeekStr. A time that does not parse yields an empty string, so the row
         * shows no time.
         */
        private String getFormatTime(String time) {
            Date date = DateUtils.stringToDate(time);
            if (date == null) return "";
            String week = DateUtils.getWeekStr(date);
            SimpleDateFormat ymd = new SimpleDateFormat("yyyy年MM月dd日");
            String format = ymd.format(date);
            SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
            String mins = hm.format(date);
            return format + " " + week + " " + mins;
        }
    }

    /**
     * Caches the notice row's views for rebinding.
     */
    private class NoticeHolder extends RecyclerView.ViewHolder {

        private final TextView tv_type;
        private final TextView tv_time;
        private final TextView tv_title;
        private final TextView tv_content;
        private final ImageView iv_avatar;
        private final TextView tv_name;
        private final TextView tv_position;
        private final TextView tv_department;
        private final View tv_detail;

        public NoticeHolder(View view) {
            super(view);
            tv_type = (TextView) view.findViewById(R.id.tv_type);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_content = (TextView) view.findViewById(R.id.tv_content);
            iv_avatar = (ImageView) view.findViewById(R.id.iv_avatar);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_position = (TextView) view.findViewById(R.id.tv_position);
            tv_department = (TextView) view.findViewById(R.id.tv_department);
            tv_detail = view.findViewById(R.id.tv_detail);
        }
    }
}
