/*
 * Lists the device's phone contacts with a search box, lets the user open one in
 * ContactCardDetailActivity and, once that screen confirms, returns the contact to the caller as a
 * JSON card message. getContactList reads the phone table once into dataList and merges each
 * contact's numbers into one comma-separated entry that also records its list index. Each row
 * shows that index, and both the click handler and onActivityResult use it to find the entry in
 * dataList, so the lookup stays right while the adapter filter changes row positions.
 */
package com.melmeza.cochat.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactCardActivity extends BaseActivity {
    /**
     * Map keys of each dataList entry, also used as the intent extra names shared with
     * ContactCardDetailActivity.
     */
    public static final String DATA_NAME = "name";
    public static final String DATA_NUMBER = "number";
    public static final String DATA_INDEX = "index";
    public static final String DATA_ID = "id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_card);
        final ListView lv = (ListView) findViewById(R.id.list);
        ((TextView) findViewById(com.melmeza.R.id.title))
                .setText(getString(com.melmeza.base.R.string.contact_card_title));
        final EditText query = (EditText) findViewById(R.id.query);
        query.setHint(getString(com.melmeza.base.R.string.search_contant));
        final ImageButton clearSearch = (ImageButton) findViewById(R.id.search_clear);
        clearSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                query.getText().clear();
            }
        });
        // dataList must be filled before the adapter is built, since the adapter shows these maps.
        dataList = getContactList();
        String[] from = { DATA_NAME, DATA_INDEX };
        final SimpleAdapter adapter = new SimpleAdapter(this, dataList, R.layout.contact_card_item,
                from, new int[] { R.id.name, R.id.index });
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ContactCardActivity.this.getApplicationContext(),
                        ContactCardDetailActivity.class);
                // Reads the index printed in the row instead of using position, because after
                // filtering the row position no longer matches dataList.
                String sIndex = ((TextView) view.findViewById(R.id.index)).getText().toString();
                EMLog.d("index", sIndex);
                int index = Integer.parseInt(sIndex);
                // An out-of-range index still opens the detail screen, only without extras.
                if (index >= 0 && index < dataList.size()) {
                    Map<String, Object> data = dataList.get(index);

                    intent.putExtra(DATA_NAME, data.get(DATA_NAME).toString());
                    intent.putExtra(DATA_NUMBER, data.get(DATA_NUMBER).toString());
                    intent.putExtra(DATA_INDEX, String.valueOf(index));
                }
                // The result comes back in onActivityResult, which does not check the request
                // code.
                startActivityForResult(intent, 1);
            }
        });

        query.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters rows by the typed text and shows the clear button only while there is
                // text.
                adapter.getFilter().filter(s);
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                } else {
                    clearSearch.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result closes this screen; any other result code leaves the list open.
        if (resultCode == RESULT_OK) {
            String index = data.getStringExtra(DATA_INDEX);
            if (StringUtils.isNotEmpty(index)) {
                int i = Integer.parseInt(index);
                if (dataList != null && i >= 0 && i < dataList.size()) {
                    Map<String, Object> map = dataList.get(i);
                    List<Bean> mobileList = new ArrayList<>();
                    // Card message with ID, name and type card; USER_MOBILE gets one entry per
                    // comma-separated number, each with an empty TYPE.
                    Bean bean = new Bean().set("ID", map.get(DATA_ID)).set("USER_NAME", map.get(DATA_NAME))
                            .set("USER_MOBILE", mobileList).set("type", EMMessage.Type.card);
                    String[] mobiles = map.get(DATA_NUMBER).toString().split(",");

                    for (String mobile : mobiles) {
                        Bean b = new Bean().set("TYPE", "").set("VALUE", mobile);
                        mobileList.add(b);
                    }

                    // The card is turned into JSON and added to the detail screen's result intent,
                    // which is then passed on unchanged to this activity's caller.
                    data.putExtra("message", JsonUtils.toJson(bean));
                }
            }
            setResult(resultCode, data);
            finish();
        }
    }

    private List<Map<String, Object>> dataList;
    /**
     * Column order matters, because getContactList reads id, name and number by positions 0, 1 and
     * 2.
     */
    private static final String[] projection = { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,// 获取ContactsContract.CommonDataKinds.Phone表里的contact_id列的数据，即_id
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,// 获取ContactsContract.CommonDataKinds.Phone表里的 display_name列的数据，即姓名
            ContactsContract.CommonDataKinds.Phone.NUMBER // 获取ContactsContract.CommonDataKinds.Phone表里的number列的数据，即联系人电话号码的数据
    };

    private List<Map<String, Object>> getContactList() {
        List<Map<String, Object>> list = new ArrayList<>();
        ContentResolver resolver = getContentResolver();
        // Sorted by contact id so all rows of one contact are next to each other, which the merge
        // below relies on.
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                null, null, ContactsContract.Data.CONTACT_ID);
        if (cursor != null) {
            String lastID = "";
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                String number = cursor.getString(2);

                // Rows missing a name or a number are skipped and do not update lastID.
                if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(number)) {
                    // Example: rows (5, A, 111) and (5, A, 222) become one entry with number
                    // 111,222, and its index is the entry's position in list.
                    if (lastID.equals(id)) {
                        if (list.size() > 0) {
                            Map<String, Object> contant = list.get(list.size() - 1);
                            contant.put(DATA_NUMBER, contant.get(DATA_NUMBER) + "," + number);
                        }
                    } else {
                        Map<String, Object> contant = new HashMap<>();
                        contant.put(DATA_ID, id);
                        contant.put(DATA_NAME, name);
                        contant.put(DATA_NUMBER, number);
                        contant.put(DATA_INDEX, "" + list.size());
                        list.add(contant);
                        lastID = id;
                    }

                }
            }
            cursor.close();
        }
        return list;
    }
}
