/*
 * Shows a RecyclerView of posts, each with the author's name, post, department, text, time and
 * avatar, in one of two layouts chosen by the type string given to setData. With type "timeType"
 * the stored beans are the rows themselves. With any other type each stored bean is a group: its
 * "name" becomes a title row, followed by the beans in its "list". getItemCount, getItemViewType
 * and getItem all walk the same flattened order, so they must stay in step if the grouping
 * changes. Tapping an avatar opens that user's detail screen.
 */
package com.melmeza.cochat.newflow.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.List;

public class MindListAdapter extends RecyclerView.Adapter {

    /**
     * Holds either the flat rows or the groups, depending on type, and is replaced wholesale by
     * setData.
     */
    private final List<Bean> mindShowData = new ArrayList<>();
    private final BaseActivity activity;
    private String type;

    public MindListAdapter(BaseActivity activity){
        this.activity = activity;
    }

    /**
     * Copies the given beans into this adapter's own list and switches the mode. Nothing is
     * notified here, so the view shows the new data once the caller notifies the adapter.
     */
    public void setData(List<Bean> mindData,String type) {
        this.type = type;
        mindShowData.clear();
        mindShowData.addAll(mindData);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 gets the title layout, while 0 and any other value fall through to the post
        // layout.
        switch (viewType) {
            case 1:
                return new MindTitleHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mind_title, parent, false));
            case 0:
            default:
                return new MindItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mind, parent, false));
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof  MindItemHolder) {
            final MindItemHolder mindItemHolder = (MindItemHolder) holder;
            final MindModel mindModel = new MindModel(getItem(position));
            mindItemHolder.tv_name.setText(mindModel.userName);
            mindItemHolder.tv_position.setText(mindModel.userPost);
            mindItemHolder.tv_department.setText(mindModel.deptName);
            mindItemHolder.tv_mind.setText(mindModel.mindContent);
            // mindTime is parsed to a Date and then formatted by DateUtils.getMailTime for
            // display.
            mindItemHolder.tv_time.setText(DateUtils.getMailTime(DateUtils.stringToDate(mindModel.mindTime)));
            ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getUserIconUrl(mindModel.userCode),
                    mindItemHolder.avatar,
                    ImagebaseUtils.getUserImageOptions(mindModel.userName, mindItemHolder.avatar, BuildConfig.userImageOptionsShowtextNum),
                    ImageLoaderParam.getIconImageParam());

            // The click opens UserDetailActivity and passes the author's userCode as the "userId"
            // extra.
            mindItemHolder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity, UserDetailActivity.class).putExtra("userId", mindModel.userCode));
                }
            });
        }else if (holder instanceof MindTitleHolder){
            MindTitleHolder mindTitleHolder = (MindTitleHolder) holder;
            // Title rows are synthetic beans built in getItem that hold only "title".
            mindTitleHolder.tv_title.setText(getItem(position).getStr("title"));
        }
    }

    /**
     * Maps a flat position to a bean. In grouped mode each group takes one title slot and then one
     * slot per child. For example, group A with 2 children and group B with 1 give: 0 title A, 1-2
     * A's children, 3 title B, 4 B's child. For position 4, num becomes 1 and then 3 while passing
     * A, then 4 at B; 4-4=0 lies within B's list, so B's first child is returned. A position past
     * the end returns null in grouped mode.
     */
    private Bean getItem(int position) {
         Bean mindItem = null;
         if ("timeType".equals(type)){
             mindItem = mindShowData.get(position);
         }else {
             int num = 0;
             for (int i = 0; i < mindShowData.size(); i++) {
                 Bean bean = mindShowData.get(i);
                 List<Bean> list = bean.getList("list");
                 // num now includes this group's title slot, so num - 1 is the title's position
                 // and num is the first child's position.
                 num++;
                 if (position == num - 1) {
                     // A fresh bean carrying the group's "name" under "title" stands for the title
                     // row.
                     mindItem = new Bean().set("title", bean.getStr("name"));
                     return mindItem;
                 }
                 if (position - num >= 0 && position - num < list.size()) {
                     mindItem = list.get(position - num);
                     return mindItem;
                 }
                 // Skips past this group's children so that num points at the next group's title.
                 num += list.size();
             }
         }
        return mindItem;
    }

    @Override
    public int getItemCount() {
        // In grouped mode each group contributes one title row plus its children; the A/B example
        // above gives 1+2+1+1 = 5.
        int count = 0;
        if ("timeType".equals(type)){
            count = mindShowData.size();
        }else {
            for (Bean bean : mindShowData) {
                count++;
                List<Bean> list = bean.getList("list");
                count += list.size();
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;
        if ("timeType".equals(this.type)){
            type = 0;
        }else {
            // num is the flat position of the current group's title. In the A/B example it is 0
            // and then 3, so positions 0 and 3 are titles (type 1) and every other position is a
            // post (type 0).
            int num = 0;
            for (Bean bean : mindShowData) {
                if (position == num) {
                    type = 1;
                    break;
                }
                num++;
                List<Bean> list = bean.getList("list");
                num += list.size();
            }
        }
        return type;
    }

    /**
     * Reads the post fields out of a Bean by key so that binding can use plain fields.
     */
    private class MindModel {

        String userName;
        String userPost;
        String deptName;
        String userCode;
        String mindContent;
        String mindTime;

        public MindModel(Bean bean) {
            userName = bean.getStr("userName");
            userPost = bean.getStr("userPost");
            deptName = bean.getStr("deptName");
            userCode = bean.getStr("userCode");
            mindContent = bean.getStr("mindContent");
            mindTime = bean.getStr("mindTime");
        }
    }

    /**
     * Caches the post row's views so that binding does not search the layout each time.
     */
    class MindItemHolder extends RecyclerView.ViewHolder {
        private final TextView tv_name;
        private final TextView tv_department;
        private final TextView tv_position;
        private final ImageView avatar;
        private final TextView tv_mind;
        private final TextView tv_time;

        public MindItemHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_position = (TextView) itemView.findViewById(R.id.tv_position);
            tv_department = (TextView) itemView.findViewById(R.id.tv_department);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_mind = (TextView) itemView.findViewById(R.id.tv_mind);
        }
    }

    class MindTitleHolder extends RecyclerView.ViewHolder {
        private final TextView tv_title;

        public MindTitleHolder(View itemView) {
            super(itemView);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
        }
    }


}
