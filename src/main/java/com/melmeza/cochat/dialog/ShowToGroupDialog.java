/*
 * Shows a dialog for one group with its avatar, its name and a grid of its members' avatars, built
 * from the member codes through SendToDialogAdapter. The constructor shows the dialog, binds the
 * views and fills them. Confirm and cancel each dismiss the dialog and then call the optional
 * GroupCallBackListener. The shrink area dismisses it without any callback. The dialog is already
 * showing when setListener can be called, so until then the buttons only close it.
 */
package com.melmeza.cochat.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.adapter.SendToDialogAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.services.GroupMember;

import java.util.ArrayList;
import java.util.List;

public class ShowToGroupDialog {
    private ImageView iv_icon_image;
    private TextView tv_ok;
    private TextView tv_cancel;
    private TextView tv_title;
    private GroupCallBackListener listener;
    private MyDialog dialog;
    private ViewGroup shrink;
    private LinearLayout ll_show_group_dialog;
    private SendToDialogAdapter adapter;
    private GridView gv_icon_item;

    public ShowToGroupDialog(BaseActivity activity, String groupId) {
        View view = View.inflate(activity, R.layout.dialog_gridview, null);

        // Touches outside do not close it, so it closes only through the buttons or the shrink
        // area.
        dialog = new MyDialog(activity, 0, 0, view, R.style.Dialog_FS);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        //设置view
        init(view);
        //加载群组头像
        String id = IDUtils.getId(groupId);
        // The group must exist, because its image is read on the next line.
        EMGroup group = EMGroupManager.getGroup(id);

        String uri = ImagebaseUtils.getGroupIconUrl(group.getGroupImg());
        ImageLoaderUtils.displayImage(uri, iv_icon_image,
                ImagebaseUtils.getGroupImageOptions(),
                ImageLoaderParam.getIconImageParam());

        List<String> userCodes = new ArrayList<String>();
        // Only a non-empty code fills the title and member list; otherwise the grid gets an empty
        // list.
        if (!groupId.isEmpty()) {
            // Each member contributes its code in member order; for example, a group with 5
            // members gives 5 grid cells.
            List<GroupMember> groups = group.getMembers();
            tv_title.setText(EMGroupManager.getGroup(id).getName());
            for (int i = 0; i < groups.size(); i++) {
                String code = groups.get(i).getCode();
                userCodes.add(code);
            }
        }
        // No names are passed, so the adapter gets only the member codes.
        adapter = new SendToDialogAdapter(activity, R.layout.dialog_view_grid, userCodes, null);
        gv_icon_item.setAdapter(adapter);
    }

    public void setListener(GroupCallBackListener listener) {
        this.listener = listener;
    }

    /**
     * 初始化
     */
    private void init(View view) {
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        gv_icon_item = (GridView) view.findViewById(R.id.gv_icon_item);
        tv_ok = (TextView) view.findViewById(R.id.tv_ok);
        tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        ll_show_group_dialog = (LinearLayout) view.findViewById(R.id.ll_show_group_dialog);
        iv_icon_image = (ImageView) view.findViewById(R.id.iv_icon_image);
        shrink = (ViewGroup) view.findViewById(R.id.shrink);
        // Closing through the shrink area notifies no listener.
        shrink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback. In SendToDialog, clickok then runs
                // its own ok(), which may also close that outer dialog.
                dialog.dismiss();
                if (listener != null) {
                    listener.clickok();
                }
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.clickcancel();
                }
            }
        });
    }

    /**
     * clickok follows the confirm button and clickcancel the cancel button, each after the dialog
     * has been dismissed.
     */
    public interface GroupCallBackListener {
        void clickok();

        void clickcancel();
    }
}
