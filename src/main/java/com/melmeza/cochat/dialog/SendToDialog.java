/*
 * Shows a confirmation dialog before something is sent to one or more recipients, identified by
 * full ID codes, together with an optional message. The constructor inflates the layout, shows a
 * MyDialog and binds the views through initView. It then chooses a layout by recipient count. One
 * recipient gets a single avatar and name, which for a group includes the member count and a more
 * indicator. Several recipients get a grid fed by SendToDialogAdapter and a send label with the
 * count. Tapping a group opens ShowToGroupDialog with its members. The send button passes the
 * typed message to the CallBackListener given to setListener, and cancel just closes the dialog.
 */
package com.melmeza.cochat.dialog;

import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.adapter.SendToDialogAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.groups.EMGroup;

import java.util.List;

public class SendToDialog implements View.OnClickListener
{
    private MyDialog         dialog;
    private BaseActivity     activity;
    private EditText         et_content;
    private TextView         tv_ok;
    private TextView         tv_cancel;
    private TextView         tv_abstract;
    private ImageView        iv_abstract;
    private GridView         gv_icon_image;
    private TextView         tv_group_name;
    private ImageView        iv_icon_image;
    private ImageView        is_show_more;
    private CallBackListener listener;
    private SendToDialogAdapter adapter;

    public SendToDialog(BaseActivity activity, List<String> fullIds, List<String> names)
    {
        View view = View.inflate(activity, R.layout.dialog_view, null);

        this.activity = activity;
        // Touches outside the dialog do not close it, so it closes only through send, cancel or a
        // group dialog's buttons.
        dialog = new MyDialog(activity, 0, 0, view, R.style.Dialog_FS);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        initView(view);

        // Only exactly one code takes this branch; an empty list falls to the grid branch and gets
        // a "(0)" count.
        if (fullIds.size() == 1)
        {
            tv_group_name.setVisibility(View.VISIBLE);
            iv_icon_image.setVisibility(View.VISIBLE);
            gv_icon_image.setVisibility(View.GONE);

            String code = fullIds.get(0);
            String uri;
            // A null type is checked first, so codes without a recognized type are treated as
            // users.
            if (IDUtils.getType(code) != null && IDUtils.getType(code).equals(IDUtils.IDType.TYPE_GROUP))
            {
                // The group must be known to EMGroupManager, because its image, name and member
                // count are read right away.
                EMGroup group = EMGroupManager.getGroup(IDUtils.getId(code));

                uri = ImagebaseUtils.getGroupIconUrl(group.getGroupImg());
                // For a group named Team whose MEMBER_COUNT is "12", this shows "Team(12)".
                tv_group_name.setText(group.getName() + "(" + group.getStr("MEMBER_COUNT") + ")");
                // The full code is stored on the avatar so the click handler set in initView can
                // read it back.
                iv_icon_image.setTag(code);
                is_show_more.setVisibility(View.VISIBLE);

                ImageLoaderUtils.displayImage(uri, iv_icon_image,
                        ImagebaseUtils.getGroupImageOptions(),
                        ImageLoaderParam.getIconImageParam());
            }
            else
            {
                String id = IDUtils.getId(code);
                String name;
                // When names is given, its first entry is used as the display name; otherwise the
                // name comes from the contact manager.
                if (names != null)
                {
                    name = names.get(0);
                }
                else
                {
                    name = EMContactManager.getUser(id).getName();
                }
                tv_group_name.setText(name);

                uri = ImagebaseUtils.getUserIconUrl(IDUtils.getId(code));
                iv_icon_image.setTag(code);
                is_show_more.setVisibility(View.GONE);

                ImageLoaderUtils.displayImage(uri, iv_icon_image,
                        ImagebaseUtils.getUserImageOptions(name, iv_icon_image,
                                BuildConfig.userImageOptionsShowtextNum),
                        ImageLoaderParam.getIconImageParam());
            }
        }
        else
        {
            tv_group_name.setVisibility(View.GONE);
            iv_icon_image.setVisibility(View.GONE);
            gv_icon_image.setVisibility(View.VISIBLE);
            
            // The send label gets the recipient count appended, for example "(3)" for three codes.
            tv_ok.setText(activity.getString(com.melmeza.base.R.string.button_send) + "(" + String.valueOf(fullIds.size()) + ")");
            adapter = new SendToDialogAdapter(activity, R.layout.dialog_view_grid, fullIds, names);
            gv_icon_image.setAdapter(adapter);
        }
        // Registered in both branches, but the grid is visible only when there are several
        // recipients. Positions index fullIds, the same list the adapter was built from. The group
        // dialog opened here gets no listener, so its buttons only close it.
        gv_icon_image.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String userCode = fullIds.get(position);
                
                if(IDUtils.IDType.TYPE_GROUP.equals(IDUtils.getType(userCode))){
                    new ShowToGroupDialog(activity,userCode);
                }
            }
        });
        // A tap anywhere on the icon area runs the avatar's click listener.
        view.findViewById(R.id.icon_parent).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                iv_icon_image.performClick();
            }
        });
    }

    public void setTintText(String s)
    {
        tv_abstract.setText(s);
        tv_abstract.setVisibility(View.VISIBLE);
    }

    public void setTintImage(String url)
    {
        if (!url.startsWith("file://"))
        {
            String imageUrl = ImagebaseUtils.getImageUrl(url, "200");
            ImageLoaderService.getInstance().displayImage(imageUrl, iv_abstract,
                    ImageLoaderParam.getDefaultImageParam());
            iv_abstract.setVisibility(View.VISIBLE);
        }
        else
        {
            ImageLoaderService.getInstance().displayImage(url, iv_abstract,
                    ImageLoaderParam.getDefaultImageParam());
            iv_abstract.setVisibility(View.VISIBLE);
        }
    }

    private void initView(View view)
    {
        tv_ok = (TextView) view.findViewById(R.id.tv_ok);
        tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        tv_abstract = (TextView) view.findViewById(R.id.tv_abstract);

        iv_abstract = (ImageView) view.findViewById(R.id.iv_abstract);
        gv_icon_image = (GridView) view.findViewById(R.id.gv_icon_image);
        tv_group_name = (TextView) view.findViewById(R.id.tv_group_name);
        iv_icon_image = (ImageView) view.findViewById(R.id.iv_icon_image);
        et_content = (EditText) view.findViewById(R.id.et_content);
        // Limits the message box to plain text input.
        et_content.setInputType(InputType.TYPE_CLASS_TEXT);
        et_content.setHint(activity.getResources().getString(com.melmeza.base.R.string.leave_a_message_to_a_friend));
        tv_ok.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        // A View keeps only one click listener, so this registration is replaced by the one set
        // just below and the avatar never reaches onClick(View).
        iv_icon_image.setOnClickListener(this);
        is_show_more = (ImageView) view.findViewById(R.id.is_show_more);

        // Only group codes react. Their member dialog's confirm and cancel are routed to this
        // dialog's ok() and cancel(), and a user avatar does nothing.
        iv_icon_image.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String code = (String) v.getTag();

                if (IDUtils.IDType.TYPE_GROUP.equals(IDUtils.getType(code)))
                {
                    ShowToGroupDialog dialog = new ShowToGroupDialog(activity, code);
                    dialog.setListener(new ShowToGroupDialog.GroupCallBackListener()
                    {
                        @Override
                        public void clickok()
                        {
                            ok();
                        }
                        @Override
                        public void clickcancel()
                        {
                            cancel();
                        }
                    });
                }
            }
        });
    }

    /**
     * Dispatches by view id to cancel or send; other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel)
        {
            cancel();
        }
        else if (id == R.id.tv_ok)
        {
            ok();
        }

    }

    private void ok()
    {
        // Without a listener, send neither reports nor dismisses, so the dialog stays open. The
        // text is passed exactly as typed, without trimming.
        if (listener != null)
        {
            listener.ok(et_content.getText().toString());
            dialog.dismiss();
        }

    }

    /**
     * Closes the dialog without notifying the listener.
     */
    private void cancel()
    {
        dialog.dismiss();
    }

    public void setListener(CallBackListener listener)
    {
        this.listener = listener;
    }

    /**
     * Receives the message text when the user confirms sending.
     */
    public interface CallBackListener
    {
        public void ok(String text);
    }
}
