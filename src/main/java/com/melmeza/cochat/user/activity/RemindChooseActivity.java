/*
 * Single-choice picker: each row of the LinearLayout with id layout is a RelativeLayout whose
 * child 0 is a check image and child 1 is a TextView label. The caller passes the current label in
 * the "result" extra; onCreate clears every check in init, then choose marks the rows whose label
 * matches. Tapping a row stores its label and returns. The back key and back(View) return the same
 * way, so each exit gives the caller RESULT_OK with a "result" extra, holding the original label
 * when nothing was tapped.
 */
package com.melmeza.cochat.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

public class RemindChooseActivity extends BaseActivity {
    private RelativeLayout open_one,open_now,open_two,open_three,open_four,open_five,open_six,open_serven,open_eight,open_nine,open_ten;
    private ImageView remind_all_choose_one,remind_all_choose_now,remind_all_choose_two,remind_all_choose_three,remind_all_choose_four,remind_all_choose_five;
    private ImageView remind_all_choose_six,remind_all_choose_serven,remind_all_choose_eight,remind_all_choose_nine,remind_all_choose_ten;
    /**
     * The label returned to the caller; it is replaced by the intent extra in onCreate and by the
     * tapped row's text.
     */
    private String result="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_remind_choose);
        setBarTitle(com.melmeza.base.R.string.choose_setting);
        // init must run before choose: it ends with hideChoose, which would otherwise clear the
        // mark that choose sets.
        init();
        result = getIntent().getStringExtra("result");
        choose(result);
    }

    /**
     * Walks every child of the layout and casts it to RelativeLayout, so each child must be a row
     * with its label at index 1. Matching is by exact label text, so several rows with the same
     * text would all be marked.
     */
    private void choose(String result) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            RelativeLayout re = (RelativeLayout) layout.getChildAt(i);
            String text = ((TextView) re.getChildAt(1)).getText().toString();
            if (result.equals(text)){
                re.getChildAt(0).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds the eleven check images and eleven rows, gives every row the shared listener, and
     * starts with no check shown.
     */
    private void init() {
        remind_all_choose_one = (ImageView) findViewById(R.id.remind_all_choose_one);
        remind_all_choose_now = (ImageView) findViewById(R.id.remind_all_choose_now);
        remind_all_choose_two = (ImageView) findViewById(R.id.remind_all_choose_two);
        remind_all_choose_three = (ImageView) findViewById(R.id.remind_all_choose_three);
        remind_all_choose_four = (ImageView) findViewById(R.id.remind_all_choose_four);
        remind_all_choose_five = (ImageView) findViewById(R.id.remind_all_choose_five);
        remind_all_choose_six = (ImageView) findViewById(R.id.remind_all_choose_six);
        remind_all_choose_serven = (ImageView) findViewById(R.id.remind_all_choose_serven);
        remind_all_choose_eight = (ImageView) findViewById(R.id.remind_all_choose_eight);
        remind_all_choose_nine = (ImageView) findViewById(R.id.remind_all_choose_nine);
        remind_all_choose_ten = (ImageView) findViewById(R.id.remind_all_choose_ten);

        open_one = (RelativeLayout) findViewById(R.id.open_one1);
        open_now = (RelativeLayout) findViewById(R.id.open_now);
        open_two = (RelativeLayout) findViewById(R.id.open_two1);
        open_three = (RelativeLayout) findViewById(R.id.open_three);
        open_four = (RelativeLayout) findViewById(R.id.open_four);
        open_five = (RelativeLayout) findViewById(R.id.open_five);
        open_six = (RelativeLayout) findViewById(R.id.open_six);
        open_serven = (RelativeLayout) findViewById(R.id.open_serven);
        open_eight = (RelativeLayout) findViewById(R.id.open_eight);
        open_nine = (RelativeLayout) findViewById(R.id.open_nine);
        open_ten = (RelativeLayout) findViewById(R.id.open_ten);

        // listener is a field initialized when the activity is constructed, so it is already set
        // here.
        open_one.setOnClickListener(listener);
        open_now.setOnClickListener(listener);
        open_two.setOnClickListener(listener);
        open_three.setOnClickListener(listener);
        open_four.setOnClickListener(listener);
        open_five.setOnClickListener(listener);
        open_six.setOnClickListener(listener);
        open_serven.setOnClickListener(listener);
        open_eight.setOnClickListener(listener);
        open_nine.setOnClickListener(listener);
        open_ten.setOnClickListener(listener);
        hideChoose();
    }

    /**
     * Shows only the tapped row's check, copies its label into result, and closes through back,
     * passing the row as the unused view.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideChoose();
            ((RelativeLayout)v).getChildAt(0).setVisibility(View.VISIBLE);
            result = ((TextView) ((RelativeLayout) v).getChildAt(1)).getText().toString();
            back(v);
        }
    };

    /**
     * INVISIBLE rather than GONE keeps each check's space, so rows keep their layout when the mark
     * moves.
     */
    private void hideChoose() {
        remind_all_choose_one.setVisibility(View.INVISIBLE);
        remind_all_choose_now.setVisibility(View.INVISIBLE);
        remind_all_choose_two.setVisibility(View.INVISIBLE);
        remind_all_choose_three.setVisibility(View.INVISIBLE);
        remind_all_choose_four.setVisibility(View.INVISIBLE);
        remind_all_choose_five.setVisibility(View.INVISIBLE);
        remind_all_choose_six.setVisibility(View.INVISIBLE);
        remind_all_choose_serven.setVisibility(View.INVISIBLE);
        remind_all_choose_eight.setVisibility(View.INVISIBLE);
        remind_all_choose_nine.setVisibility(View.INVISIBLE);
        remind_all_choose_ten.setVisibility(View.INVISIBLE);
    }

    @Override
    public void back(View view) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(RESULT_OK, intent);
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns the current result through back; the event is then still passed to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }
}
