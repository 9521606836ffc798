package com.melmeza.cochat.flow.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.flow.service.TodoMgr;

/**
 * 过滤显示
 */
public class ToDoListFiltActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Each row pairs with the image at the same position on the next line, for example gongwen
     * with iv_gongwen, and onClick relies on that pairing.
     */
    private RelativeLayout gongwen,metting,archive,sign_news,seal,Expense,official_car,attendance,affairs;
    private ImageView iv_gongwen,iv_metting,iv_archive,iv_sign_news,iv_seal,iv_Expense,iv_official_car,iv_attendance,iv_affairs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_to_do_list_filt);
        // The header views are found inside the top view and set up directly: a fixed title, a
        // back row that finishes, and a right text made invisible and unclickable so it cannot be
        // tapped.
        View top = findViewById(com.melmeza.R.id.top);
        LinearLayout back_ll = top.findViewById(R.id.back_ll);
        TextView tv_title = top.findViewById(com.melmeza.R.id.title);
        tv_title.setText("选择显示的待办类别");
        back_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToDoListFiltActivity.this.finish();
            }
        });
        TextView right_text = top.findViewById(R.id.right_text);
        right_text.setVisibility(View.INVISIBLE);
        right_text.setClickable(false);


        iv_gongwen = findViewById(R.id.iv_gongwen);
        iv_metting = findViewById(R.id.iv_metting);
        iv_archive = findViewById(R.id.iv_archive);
        iv_sign_news = findViewById(R.id.iv_sign_news);
        iv_seal = findViewById(R.id.iv_seal);
        iv_Expense = findViewById(R.id.iv_Expense);
        iv_official_car = findViewById(R.id.iv_official_car);
        iv_attendance = findViewById(R.id.iv_attendance);
        iv_affairs = findViewById(R.id.iv_affairs);



        // Images on this screen are drawn with renderView1, not the renderView used by the other
        // settings screens, and onClick uses the same call so the redrawn icons stay consistent.
        TodoMgr.renderView1("TYPE_GONGWEN",iv_gongwen);
        TodoMgr.renderView1("TYPE_METTING",iv_metting);
        TodoMgr.renderView1("TYPE_ARCHIVE",iv_archive);
        TodoMgr.renderView1("TYPE_SIGN_NEWS",iv_sign_news);
        TodoMgr.renderView1("TYPE_SEAL",iv_seal);
        TodoMgr.renderView1("TYPE_EXPENSE",iv_Expense);
        TodoMgr.renderView1("TYPE_OFFICIAL_CAR",iv_official_car);
        TodoMgr.renderView1("TYPE_ATTENDANCE",iv_attendance);
        TodoMgr.renderView1("TYPE_AFFAIRS",iv_affairs);

        gongwen = findViewById(R.id.gongwen);
        metting = findViewById(R.id.metting);
        archive = findViewById(R.id.archive);
        sign_news = findViewById(R.id.sign_news);
        seal = findViewById(R.id.seal);
        Expense = findViewById(R.id.Expense);
        official_car = findViewById(R.id.official_car);
        attendance = findViewById(R.id.attendance);
        affairs = findViewById(R.id.affairs);

        // Listeners go on the rows rather than on the images, so the whole row is the tap target.
        gongwen.setOnClickListener(this);
        metting.setOnClickListener(this);
        archive.setOnClickListener(this);
        sign_news.setOnClickListener(this);
        seal.setOnClickListener(this);
        Expense.setOnClickListener(this);
        official_car.setOnClickListener(this);
        attendance.setOnClickListener(this);
        affairs.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String key= "";
        // v stays null when the id matches no case; the value is still flipped, but nothing is
        // redrawn.
        View v = null;
        switch (view.getId()){
            case R.id.gongwen:
                key="TYPE_GONGWEN";
                v = iv_gongwen;
                break;
            case R.id.metting:
                key="TYPE_METTING";
                v = iv_metting;
                break;
            case R.id.archive:
                key="TYPE_ARCHIVE";
                v = iv_archive;
                break;
            case R.id.sign_news:
                key="TYPE_SIGN_NEWS";
                v = iv_sign_news;
                break;
            case R.id.seal:
                key="TYPE_SEAL";
                v = iv_seal;
                break;
            case R.id.Expense:
                key="TYPE_EXPENSE";
                v = iv_Expense;
                break;
            case R.id.official_car:
                key="TYPE_OFFICIAL_CAR";
                v = iv_official_car;
                break;
            case R.id.attendance:
                key="TYPE_ATTENDANCE";
                v = iv_attendance;
                break;
            case R.id.affairs:
                key="TYPE_AFFAIRS";
                v = iv_affairs;
                break;

        }
        // The same toggle as the other screens: an unset TYPE_SEAL reads as 1 and is saved as 2,
        // and the next tap saves 1.
        if(KeyValueMgr.getValue(key,1L)== 1L){
            KeyValueMgr.saveValue(key,2L);
        }else{
            KeyValueMgr.saveValue(key,1L);
        }
        if(v!=null){
            // It is the paired image found in the switch that gets redrawn, not the tapped row.
            TodoMgr.renderView1(key,v);
        }
    }
}
