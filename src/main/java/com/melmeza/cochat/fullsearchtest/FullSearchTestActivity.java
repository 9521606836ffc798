/*
 * Runs a test screen that fills a local table with sample records and times two kinds of search
 * over it. Records come from a GBK text file on external storage, read on a background thread in
 * batches of 5000. Each batch continues the ids after the rows already stored. The cishu counter,
 * set from the row count at startup and raised on each load click, decides where a batch's ids
 * start. After a search, the screen shows the elapsed milliseconds and the hit count, and the hits
 * are logged as JSON.
 */
package com.melmeza.cochat.fullsearchtest;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.MatchUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.fullsearchtest.FullSearchTestDao;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FullSearchTestActivity extends BaseActivity {

    private static final String TAG = "FullSearchTestActivity";

    /**
     * MIN_LENGTH only decides which lines are appended to the local buffer in loadTestData;
     * MAX_LENGTH caps the length of each stored field.
     */
    private static final int MIN_LENGTH = 800;
    private static final int MAX_LENGTH = 800;

    private TextView data_sum;
    private EditText et_num;
    private EditText et_key;
    private TextView tv_time;
    private TextView search_res;

    /**
     * Counts full 5000-row batches; loadTestData derives the first new id from it.
     */
    private int cishu;

    private FullSearchTestActivity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_search_test);
        setBarTitle("全局搜索测试");

        // Tokenizes a fixed sample sentence once at startup and logs the tokens.
        String s = "望着测验魔石碑上面闪亮得甚至有些刺眼的五个大字，少年面无表情，唇角有着一抹自嘲，紧握的手掌，因为大力，而导致略微尖锐的指甲深深的刺进了掌心之中，带来一阵阵钻心的疼痛。";
        String tokenize = MatchUtils.tokenize(s);
        EMLog.i(TAG, "分词结果"+tokenize);

        Button load_data = (Button) findViewById(R.id.load_data);
        Button clear = (Button) findViewById(R.id.clear);
        final View search = findViewById(R.id.search);
        Button search_like = (Button) findViewById(R.id.search_like);
        Button search_match = (Button) findViewById(R.id.search_match);

        et_num = (EditText)findViewById(R.id.et_num);
        et_key = (EditText)findViewById(R.id.et_key);
        tv_time = (TextView)findViewById(R.id.tv_time);
        search_res = (TextView)findViewById(R.id.search_res);
        data_sum = (TextView)findViewById(R.id.data_sum);
        // Integer division gives the number of complete batches, e.g. 12000 rows gives cishu 2 and
        // 4999 rows gives 0.
        int count = FullSearchTestDao.newInstance().count(new SqlBean());
        data_sum.setText("数据库数据为："+count+"条");
        if(count==0){
            cishu = 0;
        }else {
            cishu = (count / 5000);
        }
        load_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search.setVisibility(View.GONE);
                // Raised before the thread starts, so loadTestData sees at least 1 and loads the
                // next batch rather than returning at once.
                cishu = cishu + 1;
                data_sum.setText("正在装载数据...");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadTestData(new ShortConnHandler() {
                            @Override
                            public void onSuccess(OutBean outBean) {
                                // Posted through runOnUiThread, so touching views here is allowed;
                                // the table is recounted to show the new total.
                                int count = FullSearchTestDao.newInstance().count(new SqlBean());
                                data_sum.setText("数据库数据为："+count+"条");
                                search.setVisibility(View.VISIBLE);
                            }
                            @Override
                            public void onError(OutBean outBean) {

                            }
                        });
                    }
                }).start();
            }
        });

        search_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchByLike();
            }
        });
        search_match.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchByMatch();
            }
        });
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });

    }

    private void searchByMatch(){
        //查询
        String key = et_key.getText().toString();

        String numStr = et_num.getText().toString();
        int num = 0;
        if(StringUtils.isNotEmpty(numStr)){
            num = Integer.valueOf(numStr);
        }
        // An empty field leaves num at 0; a negative value ends the search silently.
        if(num<0)return;

        long startTime = System.currentTimeMillis();
        // The match search receives a lowercased key, while searchByLike passes the key as typed.
        List<Bean> friendsList = new FullSearchTestDao().searchByMatch(key.toLowerCase(), num);
        long endTime = System.currentTimeMillis();
        long tatalTime = endTime - startTime;
        showResult(friendsList, tatalTime);

    }

    private void searchByLike(){
        //查询
        String key = et_key.getText().toString();

        String numStr = et_num.getText().toString();
        int num = 0;
        if(StringUtils.isNotEmpty(numStr)){
            num = Integer.valueOf(numStr);
        }

        long startTime = System.currentTimeMillis();
        List<Bean> friendsList = FullSearchTestDao.newInstance().fullSearch(key, num);
        long endTime = System.currentTimeMillis();
        long tatalTime = endTime - startTime;

        showResult(friendsList, tatalTime);

    }

    /**
     * Deletes the stored rows through the DAO and blanks the inputs and the time label.
     */
    private void clear(){

        FullSearchTestDao.newInstance().clear();
        et_num.setText("");
        et_key.setText("");
        et_num.setText("");
        tv_time.setText("");

    }

    /**
     * The time is shown in milliseconds, and only the number of hits is displayed.
     */
    private void showResult(List<Bean> friendsList, long tatalTime){
        tv_time.setText(""+tatalTime);
        search_res.setText(""+friendsList.size());
        Log.e(TAG, JsonUtils.toJson(friendsList));
    }

    private void loadTestData(ShortConnHandler handler) {

        // Returns when no batch has been requested, which is the case when cishu is still 0.
        if(cishu < 1)return;

        // 获取文件 sdcard/8823.txt ，通过缓冲读取文本文件
        File file = new File("sdcard/8823.txt");

        FileInputStream in = null;
        try {
            in = FileUtils.openInputStream(file);

            // The file is decoded as GBK; another encoding would give garbled fields.
            InputStreamReader readeris = new InputStreamReader(in, "GBK");
            BufferedReader reader = new BufferedReader(readeris);
            // Ids continue after earlier batches, e.g. cishu 3 starts at 10000, so this batch
            // saves ids 10001 to 15000.
            int j = ((cishu - 1) * 5000);
            ArrayList<String> strings = new ArrayList<String>();

            StringBuffer sb = new StringBuffer();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if(!StringUtils.isEmpty(line)){
                    // Only lines shorter than MIN_LENGTH are collected into sb.
                    if(line.length()<MIN_LENGTH){
                        sb.append(line);
                    }
                    // A line longer than 800 characters is cut to its first 800, e.g. a
                    // 1000-character line keeps 800.
                    line = line.length()<=MAX_LENGTH?line:line.substring(0, MAX_LENGTH);
                    strings.add(line);

                    // Every three consecutive non-empty lines become one record, in the order
                    // name, title, content.
                    if(strings.size() == 3){
                        j++;
                        Bean bean = new Bean();
                        bean.set("id",j);
                        bean.set("name",strings.get(0));
                        bean.set("title",strings.get(1));
                        bean.set("content",strings.get(2));
                        FullSearchTestDao.newInstance().save(bean);
                        strings.clear();

                        // Ends the batch at each 5000th id. If the file ends first, the loop
                        // finishes without posting the callback.
                        if(j%5000 == 0){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onSuccess(null);
                                }
                            });

                            break;
                        }
                    }
                }
            }

        } catch (IOException e) {
            // The stack trace is printed and no callback is made.
            e.printStackTrace();

        } finally {
            // Closes the underlying stream, which also releases the reader built on it, and
            // ignores close errors.
            IOUtils.closeQuietly(in);
        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

}
