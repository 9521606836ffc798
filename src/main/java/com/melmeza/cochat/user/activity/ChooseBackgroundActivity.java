/*
 * Lets the user pick one of ten built-in chat backgrounds, either for a single conversation (when
 * a "ChatObjId" extra is passed) or as the global default. onCreate resolves the conversation
 * first, then getPosition derives the currently selected grid index from the stored background
 * JSON, and initData hands that index to the adapter for highlighting. A tap stores a type "1"
 * background JSON named after the tapped index, either on the conversation through its DAO or
 * under the "back_key" key-value entry.
 */
package com.melmeza.cochat.user.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.cochat.adapter.ChooseBackgroundAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.helper.BackgroundHelper;
import com.melmeza.cochat.widget.ExpandGridView;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMConversationManager;

import java.util.ArrayList;
import java.util.List;

public class ChooseBackgroundActivity extends BaseActivity {
    private Context mContext;
    private ExpandGridView gvChoosePic;
    private ChooseBackgroundAdapter adapter;
    /**
     * Names "background_default0" to "background_default9"; a name's numeric suffix equals its
     * grid position, which getPosition relies on to map a stored name back to an index.
     */
    private List<String> iconList;

    /**
     * Stays null when no chat id is passed, which switches every read and write in this screen to
     * the global "back_key" setting.
     */
    private EMConversation conversation;
    private String toChatObjId;
    /**
     * 当前选中的背景位置
     */
    private int chosePosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_background_pic);
        setBarTitle("选择背景图");
        mContext = this;


        toChatObjId = getIntent().getStringExtra("ChatObjId");
        if(toChatObjId != null)
        {
            conversation = EMConversationManager.getInstance().getConversation(toChatObjId);
        }
        // Must run after the conversation lookup above, because getPosition branches on whether
        // conversation is null.
        chosePosition = getPosition();

        initView();
        initData();
    }

    private void initView() {
        gvChoosePic = (ExpandGridView) findViewById(R.id.gv_choose_pic);
        iconList = new ArrayList<String>();
        // The bound is inclusive, so exactly ten names are built.
        for (int i = 0; i <= 9; i++) {
           iconList.add("background_default"+i);
        }
    }

    private void initData() {
        adapter = new ChooseBackgroundAdapter(mContext, iconList, chosePosition);
        gvChoosePic.setAdapter(adapter);
        gvChoosePic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setPosition(position);


                if(conversation != null)
                {
                    //如果是会话设置背景图片
                    conversation.setBackground(BackgroundHelper.ToJson("1","background_default" + (position+0)));
                    // Persisting through the DAO is what makes the choice survive; setBackground
                    // alone only changes the object in memory.
                    EMConversationManager.getInstance().getDao().saveConversation(conversation);
                    // Reopens the chat with the conversation's nickname and type so the new
                    // background is shown right away.
                    startChat(toChatObjId, conversation.getNickname(), conversation.getType());
                }
                else
                {
                    // Global mode just saves and closes; no chat is started.
                    KeyValueMgr.saveValue("back_key",BackgroundHelper.ToJson("1","background_default" + (position+0)));
                    finish();
                }


                showShortMsg(getString(com.melmeza.base.R.string.back_set_success));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 获取之前的背景设置的位置
     */
    public int getPosition() {
        if(conversation == null)
        {
            return getKeyValuePosition();
        }
        // A conversation with no background of its own falls back to the global setting below.
        String backJson = conversation.getBackground();

        //会话背景为空时取全局背景
        if(TextUtils.isEmpty(backJson))
        {
            return getKeyValuePosition();
        }
        else if(BackgroundHelper.GetBackType(backJson).equals("1"))
        {
            // Strips the prefix to recover the index, e.g. "background_default7" gives 7.
            return Integer.valueOf(BackgroundHelper.GetID(backJson).replace("background_default",""));
        }
        else //其他模式开始
        {
            // -1 matches no grid item, so nothing is preselected for non-type-"1" backgrounds.
            return -1;
        }
    }
    /**
     * 获取全局背景
     **/
    private int getKeyValuePosition() {
        // No global value saved yet means the first default, index 0.
        if(TextUtils.isEmpty(KeyValueMgr.getValue("back_key")))
        {
            return 0;
        }

        String backJson = KeyValueMgr.getValue("back_key");
        String type = BackgroundHelper.GetBackType(backJson);
        String bid = BackgroundHelper.GetID(backJson);
        // Type "2" returns -1 so no grid cell is highlighted.
        if(type.equals("2"))
        {
            //其他模式开始
            return -1;
        }

        else if(type.equals("1"))
        {
            //自然图片
            return Integer.valueOf(BackgroundHelper.GetID(backJson).replace("background_default",""));
        }

        // Any other type also falls back to index 0.
        return 0;
    }

}
