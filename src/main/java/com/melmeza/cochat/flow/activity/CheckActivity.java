/*
 * Builds a choice screen from intent extras and returns the picked beans through ChoosePlugin.
 * onCreate reads the title, a preselected name and a JSON string whose "choose" flag and "list" of
 * beans drive create, which inflates one row per bean. When the flag is false, a row tap replaces
 * chooseResult with that row's bean and choose moves the check mark. When it is true, each row's
 * avatar_xuan toggles its bean in or out of chooseResult instead.
 */
package com.melmeza.cochat.flow.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.webview.plugin.ChoosePlugin;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择Activity
 */
public class CheckActivity extends BaseActivity {

    /**
     * Intent extra keys: title is the bar text, selected is the name to preselect, and data is the
     * JSON holding "choose" and "list".
     */
    public static final String title = "title";

    public static final String selected = "selected";

    public static final String data = "data";


    private Drawable normalDraw;
    private Drawable selectedDraw;
    private String result = "";
    /**
     * Holds the beans picked so far: in tap mode it holds at most one, because the row listener
     * clears it first, and in toggle mode it holds one bean per toggled-on row.
     */
    private List<Bean> chooseResult = new ArrayList<>();// 可多选的值
    private boolean isRadio = false;// 是否多选

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_textsize);
        setBarTitle(getIntent().getStringExtra(title));
        setBarRightText("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picks are wrapped under "list" and handed to ChoosePlugin before finish, and
                // a short toast shows how many there are, for example "2".
                Bean b = new Bean();
                b.set("list", chooseResult);
                ChoosePlugin.instance().setData(b);
                showShortMsg(""+chooseResult.size());
                finish();
            }
        });
        // These two instances are kept in fields because chooseClick tells a row's state by
        // comparing its background with normalDraw by reference.
        normalDraw = getResources().getDrawable(R.drawable.normal);
        selectedDraw = getResources().getDrawable(R.drawable.selected);

        result = getIntent().getStringExtra(selected);
        String dataStr = getIntent().getStringExtra(data);
        Bean bean = JsonUtils.toBean(dataStr);
        isRadio = bean.getBoolean("choose");//是否多选
        List<Bean> list = bean.getList("list");// 数据
        LinearLayout linearLayout = findViewById(R.id.container);
        create(linearLayout, list);

    }

    /**
     * 动态创建生成View
     */
    private void create(LinearLayout v, List<Bean> list){
        for (Bean s : list) {
            View item_view = View.inflate(this, R.layout.text_choose_item_layout, null);
            TextView textView = item_view.findViewById(com.melmeza.R.id.text);
            textView.setText(s.getStr("name"));
            // Preselection applies only in tap mode: the row whose name equals the selected extra
            // shows its first child, the check mark.
            if(result != null && result.equals(s.getStr("name")) && !isRadio){
                ((RelativeLayout)item_view).getChildAt(0).setVisibility(View.VISIBLE);
            }

            v.addView(item_view);
            // The bean is stored as the row's tag so the row listener can read it back without an
            // index.
            item_view.setTag(s);
            if(!isRadio){
                item_view.setOnClickListener(listener);
            } else{
                item_view.findViewById(R.id.avatar_xuan).setVisibility(View.VISIBLE);
                item_view.findViewById(R.id.avatar_xuan).setTag(s);
                item_view.findViewById(R.id.avatar_xuan).setOnClickListener(chooseClick);
                item_view.findViewById(R.id.avatar_xuan).setBackgroundDrawable(normalDraw);
            }
            // Hides the divider on the row whose bean's toString matches that of the last bean; an
            // empty list never reaches this line.
            if(list.get(list.size()-1).toString().equals(s.toString())){
                ((TextView)item_view.findViewById(R.id.line)).setVisibility(View.GONE);
            }
        }
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bean bean = (Bean) v.getTag();
            chooseResult.clear();
            chooseResult.add(bean);
            choose(bean);
        }
    };

    View.OnClickListener chooseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bean bean = (Bean) v.getTag();
            // A tap on a row still showing normalDraw selects its bean, and any other background
            // deselects it, so repeated taps alternate.
            if(v.getBackground() == normalDraw){
                v.setBackgroundDrawable(selectedDraw);
                chooseResult.add(bean);
            } else{
                v.setBackgroundDrawable(normalDraw);
                chooseResult.remove(bean);
            }

        }
    };

    /**
     * 视图联动
     */
    private void choose(Bean result){
        LinearLayout layout = findViewById(R.id.container);
        // Expects each container child to be a RelativeLayout with the marker at index 0 and the
        // name TextView at index 1; rows are matched by their name text, so rows that share a name
        // are marked together.
        for (int a=0; a<layout.getChildCount(); a++){
            RelativeLayout re = (RelativeLayout) layout.getChildAt(a);
            String text = ((TextView)re.getChildAt(1)).getText().toString();
            if(result.getStr("name").equals(text)){
                re.getChildAt(0).setVisibility(View.VISIBLE);
            } else{
                re.getChildAt(0).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void back(View view) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
