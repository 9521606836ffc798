/*
 * Shows the apps the user has not subscribed to, optionally limited to one category passed in the
 * launching intent. onCreate inflates the layout, wires the list, sidebar and search box in
 * initViews, then calls render, which requests the app list from AppDefMgr behind a loading
 * dialog. The reply is turned into EMAppDef objects, each tagged with a sort letter under
 * SIDE_LETTER and sorted by it, then handed to the adapter, which is created on the first reply
 * and refreshed on later ones. Search text filters that adapter, and tapping a row opens the
 * detail screen for that app's key.
 */
package com.melmeza.cochat.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.Trans2PinYin;
import com.melmeza.cochat.app.adapter.AppForSubDisableAdapter;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.widget.Sidebar;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

//未订阅的应用
public class AppForSubDisableActivity extends AppBaseActivity
{
    public AppForSubDisableActivity()
    {
    }

    private ListView list;
    private EditText query;
    private AppForSubDisableAdapter adapter;

    /**
     * Starts the screen with no extras, so render sees no category id or name and shows every
     * unsubscribed app with the default title and the category button.
     */
    public static void startActivity(Context context)
    {
        Intent intent = new Intent(context, AppForSubDisableActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_sub_disable);
        initViews();
        render();
    }

    /**
     * Must run before render, because render's callback writes into list and reads query.
     */
    private void initViews()
    {
        list = findViewById(R.id.list);
        Sidebar sideBar = findViewById(R.id.sidebar);
        sideBar.setListView(list);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The tag is the adapter's Holder; a row without a tag is ignored rather than
                // cast.
                if (view.getTag() != null)
                {
                    AppForSubDisableAdapter.Holder holder = (AppForSubDisableAdapter.Holder) view.getTag();
                    AppForSubDetailActivity.startActivity(AppForSubDisableActivity.this, holder._PK_);
                }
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
                // The adapter only exists after the first successful load, so typing before that
                // only toggles the clear button.
                if (adapter != null)
                {
                    adapter.getFilter().filter(s);
                }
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
                // Clearing the text fires onTextChanged with an empty sequence, which filters with
                // empty text and hides this button again.
                query.getText().clear();
            }
        });
    }

    @Override
    public void render()
    {
        // Both extras are absent when launched through this class's startActivity and are set by
        // AppForSubDisableCategoryActivity.startActivity.
        String categoryId = getIntent().getStringExtra("CATEGORY_ID");
        String categoryName = getIntent().getStringExtra("CATEGORY_NAME");
        if (TextUtils.isEmpty(categoryName))
        {
            setBarTitle(com.melmeza.base.R.string.TAG_SUB_DISABLE);
        }
        else
        {
            setBarTitle(categoryName);
        }

        // The category button is added only when no category id was given.
        if (TextUtils.isEmpty(categoryId))
        {
            setBarRightText("分类", new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AppForSubCategoryActivity.startActivity(AppForSubDisableActivity.this);
                }
            });
        }

        showLoadingDlg(getString(com.melmeza.base.R.string.loading1));
        // The loading dialog is closed on both success and error; on error the list keeps whatever
        // it showed before.
        AppDefMgr.instance().getUnSubscribers(categoryId, new CmdCallback()
        {
            @Override
            public void onSuccess(OutBean outBean)
            {
                cancelLoadingDlg();
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        List<EMAppDef> appDefList = new ArrayList<>();
                        List<Bean> listBean = outBean.getDataList();
                        appDefList.clear();
                        for (Bean bean : listBean)
                        {
                            appDefList.add(new EMAppDef(bean));
                        }

                        for (EMAppDef appDef : appDefList)
                        {
                            // The sort below compares these stored strings with String.compareTo,
                            // so ordering follows the character codes of whatever Trans2PinYin
                            // returns for the name; no "#" substitution is made here.
                            appDef.set(SIDE_LETTER, Trans2PinYin.toShouzimuCapital(appDef.getName()));
                        }

                        MYcollections.sort(appDefList, new Comparator<EMAppDef>()
                        {
                            @Override
                            public int compare(EMAppDef lhs, EMAppDef rhs)
                            {
                                return lhs.getStr(SIDE_LETTER).compareTo(rhs.getStr(SIDE_LETTER));
                            }
                        });

                        // The first reply creates the adapter and its search rule; a later render
                        // reuses it, swaps in the new list and reapplies any search text still in
                        // the box so the visible rows stay filtered.
                        if (adapter == null)
                        {
                            adapter = new AppForSubDisableAdapter(AppForSubDisableActivity.this, appDefList);
                            list.setAdapter(adapter);
                            adapter.setService(new BaseArrayAdapter.IService<EMAppDef>()
                            {
                                @Override
                                public boolean add(EMAppDef appDef, String txt)
                                {
                                    // Matches are case-sensitive substring tests on the name or
                                    // the APP_DESC field, so "chat" does not match an app named
                                    // "Chat".
                                    return appDef.getName().contains(txt) || appDef.getStr("APP_DESC").contains(txt);
                                }
                            });
                        }
                        else
                        {
                            adapter.notifyDataSetChanged(appDefList);
                            if (StringUtils.isNotEmpty(query.getText().toString()))
                            {
                                adapter.getFilter().filter(query.getText());
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(OutBean outBean)
            {
                cancelLoadingDlg();
            }
        });
    }


    /**
     * Key under which each EMAppDef carries its sort letter; render writes it and the comparator
     * reads it.
     */
    public static final String SIDE_LETTER = "SIDE_LETTER";
}
