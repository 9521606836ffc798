/*
 * Shows the apps the user is subscribed to, read directly from AppDefMgr.findEnabledSubApps
 * without a callback. onCreate wires the title bar, list, sidebar and search box in initViews,
 * then render tags each app with a sort letter, sorts the list and binds it to the adapter.
 * Tapping a row opens a chat with that app, the add button opens the unsubscribed list, and a long
 * press offers to unsubscribe, removing the row once AppDefMgr reports success.
 */
package com.melmeza.cochat.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.Trans2PinYin;
import com.melmeza.cochat.app.adapter.AppForSubEnableAdapter;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.widget.Sidebar;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

//已订阅的应用
public class AppForSubEnableActivity extends AppBaseActivity
{
    public AppForSubEnableActivity()
    {
    }

    private ListView list;
    private EditText query;
    private AppForSubEnableAdapter adapter;
    public static void startActivity(Context context)
    {
        Intent intent = new Intent(context, AppForSubEnableActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_sub_enable);
        initViews();
        render();
    }

    private void initViews()
    {
        list = findViewById(R.id.list);
        Sidebar sideBar = findViewById(R.id.sidebar);
        sideBar.setListView(list);

        setBarTitle(com.melmeza.base.R.string.TAG_SUB_ENABLE);
        // Opens the full list of unsubscribed apps, with no category filter.
        setBarRightDrawable(R.drawable.add, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppForSubDisableActivity.startActivity(AppForSubEnableActivity.this);
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (view.getTag() != null)
                {
                    AppForSubEnableAdapter.Holder holder = (AppForSubEnableAdapter.Holder) view.getTag();
                    // The chat id comes from the holder's key and the title from the row's name
                    // view, typed as an app conversation.
                    startChat(holder._PK_, holder.name.getText().toString(), IDUtils.IDType.TYPE_APP);
                }
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {

                // There is a single menu entry, so any item click on the dialog is treated as
                // unsubscribe without checking which item was hit.
                List<CommonMenuItem> menuList = new ArrayList<>();
                menuList.add(CommonMenuItem.create("CANCEL", "取消关注"));

                final CommonMenuDialog dialog = new CommonMenuDialog(AppForSubEnableActivity.this, menuList);
                dialog.itemClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The row view captured at long-press time supplies the app key; a row
                        // without a Holder tag just closes the dialog.
                        if (view.getTag() != null) {
                            final AppForSubEnableAdapter.Holder holder = (AppForSubEnableAdapter.Holder) view.getTag();
                            showLoadingDlg("处理中...");
                            // Passing false marks the app as no longer subscribed; the loading
                            // dialog stays up until one of the two callbacks closes it.
                            AppDefMgr.instance().setAppEnabled(holder._PK_, false, new CmdCallback() {
                                @Override
                                public void onSuccess(OutBean outBean) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Removes the item at the position captured when the
                                            // row was long-pressed; on error the row stays and
                                            // only the server message is logged.
                                            adapter.remove(adapter.getItem(position));
                                            cancelLoadingDlg();
                                        }
                                    });
                                }

                                @Override
                                public void onError(OutBean outBean) {
                                    EMLog.e("ERROR,", outBean.getRealErrorMsg());
                                    cancelLoadingDlg();
                                }
                            });
                        }
                    }
                });
                // Returning true consumes the long press, so the normal item click does not also
                // open a chat.
                return true;
            }
        });

        query = findViewById(R.id.query);
        query.setHint(getString(com.melmeza.base.R.string.search));
        //清空按钮
        final ImageButton clearSearch = findViewById(R.id.search_clear);

        query.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // No null check here: render runs right after initViews and creates the adapter,
                // before any text can be typed.
                adapter.getFilter().filter(s);
                if (s.length() > 0)
                {
                    clearSearch.setVisibility(View.VISIBLE);
                }
                else
                {
                    clearSearch.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        clearSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing fires onTextChanged with empty text, which resets the filter and hides
                // this button.
                query.getText().clear();
            }
        });
    }

    @Override
    public void render()
    {
        List<EMAppDef> appDefList = AppDefMgr.instance().findEnabledSubApps();
        for (EMAppDef appDef : appDefList)
        {
            // A result starting with a letter from A to Z is kept as the key; an empty result, or
            // one starting with a digit or any other character, becomes "#".
            String side = Trans2PinYin.toShouzimuCapital(appDef.getName());
            if (StringUtils.isNotEmpty(side))
            {
                if (side.charAt(0) <= 'Z' && side.charAt(0) >= 'A')
                    appDef.set(SIDE_LETTER, Trans2PinYin.toShouzimuCapital(appDef.getName()));
                else
                {
                    appDef.set(SIDE_LETTER, "#");
                }
            }
            else
            {
                appDef.set(SIDE_LETTER, "#");
            }
        }

        MYcollections.sort(appDefList, new Comparator<EMAppDef>()
        {
            @Override
            public int compare(EMAppDef lhs, EMAppDef rhs)
            {
                // String.compareTo compares character codes, so "#" (35) sorts before "A" (65) and
                // those apps come first in the list.
                return lhs.getStr(SIDE_LETTER).compareTo(rhs.getStr(SIDE_LETTER));
            }
        });

        if (adapter == null)
        {
            adapter = new AppForSubEnableAdapter(this, appDefList);
            list.setAdapter(adapter);
            adapter.setService(new BaseArrayAdapter.IService<EMAppDef>()
            {
                @Override
                public boolean add(EMAppDef appDef, String txt)
                {
                    // Search matches names only and is case-sensitive, unlike the unsubscribed
                    // screen which also checks the description.
                    return appDef.getName().contains(txt);
                }
            });
        }
        else
        {
            // On a repeat render the existing adapter gets the new list and any text still in the
            // box is applied again.
            adapter.notifyDataSetChanged(appDefList);
            if (StringUtils.isNotEmpty(query.getText().toString()))
            {
                adapter.getFilter().filter(query.getText().toString());
            }
        }
    }

    /**
     * Key for the sort letter each EMAppDef carries; written in render and read by the comparator.
     */
    public static final String SIDE_LETTER = "SIDE_LETTER";
}
