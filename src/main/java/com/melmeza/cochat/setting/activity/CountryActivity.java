/*
 * Country and area picker. It builds a list of countries with dialing codes from a string-array
 * resource, sorts it by the uppercase first letter of each name's pinyin, and shows it with a
 * search box that filters by name. Picking a row returns the name and code to the caller as a
 * result, but only when the launching intent carried a non-empty CHANGE_NUMBER or SHORT_MSG_LOGIN
 * extra; otherwise the screen just closes. onCreate must read the extras and look up the views
 * before initData and initEvent use them.
 */
package com.melmeza.cochat.setting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.UserName2PinyinUtils;
import com.melmeza.cochat.adapter.CountrySortAdapter;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.login.activity.ShortMsgLoginActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.ChangePhoneNumberActivity;
import com.melmeza.cochat.widget.Sidebar;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.Comparator;

public class CountryActivity extends BaseActivity {

    private EditText query;
    private ListView listView;
    private ArrayList<Bean> dataList = new ArrayList<>();
    private CountrySortAdapter adapter;
    /**
     * A non-empty value selects the phone-number change result; it is checked before
     * short_msg_login when both are set.
     */
    private String change_number;
    private String short_msg_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_and_area);
        setBarTitle(getString(com.melmeza.base.R.string.country_area));
        getIntentData();
        initView();
        initData();
        initEvent();

    }

    private void getIntentData() {
        Intent intent = getIntent();
        change_number = intent.getStringExtra("CHANGE_NUMBER");
        short_msg_login = intent.getStringExtra("SHORT_MSG_LOGIN");
    }

    private void initView() {
        query = (EditText) findViewById(R.id.query);
        listView = (ListView) findViewById(R.id.list);
        Sidebar sidebar = (Sidebar) findViewById(R.id.sidebar);
        TextView llEmpty = (TextView) findViewById(R.id.ll_empty);
        // The empty view appears whenever the adapter has no rows, for example when a search
        // matches no country.
        listView.setEmptyView(llEmpty);
        sidebar.setListView(listView);
    }

    private void initData() {
        String[] countryList = getResources().getStringArray(R.array.country_code_list_ch);
        for (String c : countryList) {
            // Entries take the form name*code and are split on a literal asterisk; for example,
            // "Name*123" gives "Name" and "123". An entry without an asterisk makes country[1]
            // throw, and any text after a second asterisk is ignored.
            String[] country = c.split("\\*");
            String countryName = country[0];
            String countryNumber = country[1];

            Bean bean = new Bean();
            bean.set("country", countryName);
            bean.set("number", countryNumber);
            // The header is a single character, the first letter of the uppercased pinyin of the
            // name. A name whose pinyin is empty would make charAt(0) throw.
            bean.set("header", UserName2PinyinUtils.toPinyin(countryName).toUpperCase().charAt(0));
            dataList.add(bean);
        }
        //排序
        MYcollections.sort(dataList, new Comparator<Bean>() {
            @Override
            public int compare(Bean lhs, Bean rhs) {
                // Compares only the header letters, so this comparator leaves countries that share
                // a letter unordered among themselves.
                return lhs.getStr("header").compareTo(rhs.getStr("header"));
            }
        });
        adapter = new CountrySortAdapter(this, R.layout.coogame_country_item,
                dataList);
        adapter.setService(new BaseArrayAdapter.IService<Bean>() {
            @Override
            public boolean add(Bean bean, String query) {
                // Search is a case-sensitive substring match on the country name.
                return bean.getStr("country").contains(query);
            }
        });
        listView.setAdapter(adapter);
    }

    private void initEvent() {
        query.setHint(getString(com.melmeza.base.R.string.search));
        final ImageButton clearSearch = (ImageButton) findViewById(R.id.search_clear);
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                query.getText().clear();
            }
        });

        //搜索框文字变化监听
        query.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Filtering runs on every text change. Emptying the box with the clear button also
                // passes through here, which hides that button again.
                adapter.getFilter().filter(s);
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                } else {
                    clearSearch.setVisibility(View.INVISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bean bean = adapter.getItem(position);
                // A missing item leaves the screen open and sets no result.
                if (bean == null) {
                    return;
                }
                String countryName = bean.getStr("country");
                String countryNumber = bean.getStr("number");
                Intent intent = null;
                if (!StringUtils.isEmpty(change_number)) {
                    // The target class only carries the extras back through setResult; no activity
                    // is started.
                    intent = new Intent(CountryActivity.this, ChangePhoneNumberActivity.class);
                } else if (!StringUtils.isEmpty(short_msg_login)) {
                    intent = new Intent(CountryActivity.this, ShortMsgLoginActivity.class);
                }
                if (intent != null) {
                    intent.putExtra("countryName", countryName);
                    intent.putExtra("countryNumber", countryNumber);
                    setResult(RESULT_OK, intent);
                }
                // Without setResult, the caller receives the default canceled result.
                finish();
            }
        });
    }
}
