/*
 * Adapter for the member list; it draws each row and supplies the letter index that the sidebar
 * uses. getView fills a row from a UserInterface and shows the header letter only at the first row
 * of each run of equal headers, so the data must arrive sorted by header. getSections walks the
 * items once and builds two maps: section to first position, and position to section.
 * getPositionForSection and getSectionForPosition read these maps, so they must only be called
 * after getSections has run.
 */
package com.melmeza.cochat.ui.activity;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmeza.base.BuildConfig;
import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.List;

public class UserSelectorWithSidebarAdapter extends BaseArrayAdapter<UserInterface> implements SectionIndexer {
    private final int res;
    private final LayoutInflater layoutInflater;
    private final List<UserInterface> data;
    private SparseIntArray positionOfSection;
    private SparseIntArray sectionOfPosition;
    public UserSelectorWithSidebarAdapter(BaseActivity context, int resource, List<UserInterface> list) {
        super(context, resource, list);
        this.activity = context;
        this.res = resource;
        this.data = list;
        layoutInflater = LayoutInflater.from(activity);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row carries its UserHolder in the view tag. A fresh row is inflated only when
        // there is no holder.
        UserHolder holder = null;
        if (view != null) {
            holder = (UserHolder) view.getTag();
        }

        if (holder == null) {
            view = layoutInflater.inflate(res, null);

            holder = new UserHolder();
            view.setTag(holder);

            holder.positions = (TextView) view.findViewById(R.id.position);
            holder.department = (TextView) view.findViewById(R.id.department);
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.nameTextview = (TextView) view.findViewById(R.id.name);
            holder.tvHeader = (TextView) view.findViewById(R.id.header);
            holder.iv_switch_arrows = (ImageView) view.findViewById(R.id.iv_switch_arrows_right);
            holder.open = (ImageView) view.findViewById(R.id.iv_switch_close_item);
            holder.close = (ImageView) view.findViewById(R.id.iv_switch_open_item);
            holder.imageView=(ImageView)view.findViewById(R.id.avatar_xuan);
            holder.unreadMsgView = (TextView) view.findViewById(R.id.unread_msg_number);

        } else {
            // A reused row may still have a pending image load for its selection box from an
            // earlier item, so that task is cancelled first.
            ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
        }
        // Every row is reset to the same base state, because a recycled view keeps whatever
        // visibility it had before.
        holder.open.setVisibility(View.GONE);
        holder.close.setVisibility(View.GONE);
        holder.unreadMsgView.setVisibility(View.INVISIBLE);


        holder.positions.setVisibility(View.VISIBLE);
        holder.department.setVisibility(View.VISIBLE);

        if (holder.unreadMsgView != null) {
            holder.unreadMsgView.setVisibility(View.INVISIBLE);
        }
        // 箭头
        holder.iv_switch_arrows.setVisibility(View.GONE);

        UserInterface user = getItem(position);

        // A null item leaves the row in its reset state with its previous text.
        if (user == null) {
            return view;
        }
        String dept = user.getDept();
        String header = user.getHeader();

        holder.positions.setText(user.getPost());
        holder.department.setText(dept);
        holder.nameTextview.setText(user.getName());

        ImageLoaderService.getInstance().displayImage(user.getIconUrl(), holder.avatar,
                ImagebaseUtils.getUserImageOptions(user.getName(), holder.avatar,
                        BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
        // 在最新的数据中提出上一条数据
        UserInterface preUser = null;
        if (position > 0) {
            preUser = getItem(position - 1);
        }
        String shangHeader = "";
        String shangDept = "";
        if (preUser != null) {
            shangHeader = preUser.getHeader();
            shangDept = preUser.getDept();
        }

        // Header label rule, traced for headers A, A, B: row 0 skips this test and shows "A"; row
        // 1 equals its predecessor and is hidden; row 2 differs and shows "B". A null header is
        // hidden on every row after the first. A header that is empty or "#" is hidden but still
        // set as the text.
        if (position != 0 && (header == null || preUser != null && header.equals(shangHeader))) {
            holder.tvHeader.setVisibility(View.GONE);
        } else if (!"".equals(header) && !"#".endsWith(header)) {
            holder.tvHeader.setVisibility(View.VISIBLE);
            holder.tvHeader.setText(header);
        } else {
            holder.tvHeader.setVisibility(View.GONE);
            holder.tvHeader.setText(header);
        }


        return view;
    }

    private static class UserHolder {
        TextView nameTextview;
        ImageView avatar;
        ImageView iv_switch_arrows;
        TextView unreadMsgView;
        TextView tvHeader;
        ImageView open;
        ImageView close;
        TextView department;    // 单位
        TextView positions;     // 职务
        ImageView imageView;    // 选择框
    }

    @Override
    public Object[] getSections() {
        // Both maps are rebuilt on every call, so they always match the current count and items.
        positionOfSection = new SparseIntArray();
        sectionOfPosition = new SparseIntArray();
        int count = getCount();
        List<String> list = new ArrayList<>();
        // Section 0 is the search header string, mapped to position 0. Example with headers A, A,
        // B: the sections become [search, A, B]. positionOfSection is {0:0, 1:0, 2:2}, and
        // sectionOfPosition is {0:1, 1:1, 2:2}, because row 0 overwrites its initial entry of 0.
        list.add(getContext().getString(com.melmeza.base.R.string.search_header));
        positionOfSection.put(0, 0);
        sectionOfPosition.put(0, 0);
        for (int i = 0; i < count; i++) {
            String letter = getItem(i).getHeader();
            int section = list.size() - 1;
            // A new section starts whenever an item's header differs from the title of the last
            // section. Unsorted items would therefore produce repeated titles.
            if (list.get(section) != null && !list.get(section).equals(letter)) {
                list.add(letter);
                section++;
                positionOfSection.put(section, i);
            }
            sectionOfPosition.put(i, section);
        }
        return list.toArray(new String[list.size()]);
    }

    @Override
    public int getPositionForSection(int i) {
        // A section number that is not in the map yields 0, which is the top of the list.
        return positionOfSection.get(i);
    }

    @Override
    public int getSectionForPosition(int i) {
        return sectionOfPosition.get(i);
    }
}
