/*
 * Lets the user choose who can see a moment. A fixed two-row list offers public or private, and a
 * collapsible list of the user's address tags, read from UserTagsDao, offers group visibility. The
 * choice is kept as a SELECTED flag on each row Bean. Picking a fixed row clears every tag, and
 * toggling a tag clears both fixed rows, so only one kind is chosen at a time. onCreate builds the
 * fixed rows from the VISIBLE_RANGE extra, onResume loads the tags and restores their selection,
 * and back() turns the flags into the result.
 */
package com.melmeza.cochat.moments.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.adapter.BiaoqianAdapter;
import com.melmeza.cochat.moments.adapter.MomentsShareVisitorAdapter;
import com.melmeza.cochat.tag.activity.TagActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.dao.UserTagsDao;
import com.melmeza.function.dao.UserTagsRelationDao;
import com.melmeza.function.tag.AbsTag;
import com.melmeza.function.tag.manager.TagKeyValueManager;
import com.melmeza.function.tag.manager.TagManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 可见范围
 */
public class MomentsShareVisitorActivity extends BaseActivity implements AbsTag{

    /**
     * Range codes read from and returned in the VISIBLE_RANGE extra. Public and private are also
     * the VALUE of the two fixed rows; group is returned only when a tag is selected.
     */
    public static final int VISIBLE_RANGE_PUBLIC = 1;

    public static final int VISIBLE_RANGE_PRIVITE = 2;

    public static final int VISIBLE_RANGE_GROUP = 3;

    /**
     * Header row whose selectImg icon shows that group visibility is chosen; tapping it opens or
     * closes groupListView.
     */
    private View fenzhu;

    private ListView visibleListView,groupListView;

    private Button editMyGroupView;

    private List<Bean> visibleList;

    private MomentsShareVisitorAdapter visibleAdapter,groupAdapter;
    private UserTagsDao userTagsDao = new UserTagsDao();
    private UserTagsRelationDao userTagsRelationDao = new UserTagsRelationDao();
    /**
     * The same list instance is cleared and refilled on every reload, so the adapters and
     * listeners that use it see the fresh rows.
     */
    private List<Bean> groupList = new ArrayList<>();

    @Override
    public String getServerId() {
        // Tag server id used for the DAO lookup and the tag fetch in initGroup; the check in
        // initGroup uses the same literal directly.
        return "CC_ADDRESS_TAG";
    }

    private boolean isOpen = true;
    private MomentsShareVisitorActivity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments_share_visitor);
        fenzhu = findViewById(R.id.fenzhu);
        visibleListView = (ListView) findViewById(R.id.visibleList);
        groupListView = (ListView) findViewById(R.id.groupList);
        editMyGroupView = (Button) findViewById(R.id.editMyGroup);
        // Tapping the header marks group visibility, collapses the tag list if it is shown or
        // expands it otherwise, and clears the fixed rows. Tag flags are left as they are.
        fenzhu.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		((ImageView) fenzhu.findViewById(R.id.selectImg)).setImageResource(R.drawable.selected);			
        		if (groupListView.getVisibility() == View.VISIBLE) {
        			openAnimation();
        		} else {
        			colseAnimation();
        		}
                clearVisibleSelection();
        	}
        	
        });
        setBarTitle("选择可见范围");
        // Defaults to public when the caller passes no range.
        int range = getIntent().getIntExtra("VISIBLE_RANGE",VISIBLE_RANGE_PUBLIC);

        // Tags are not loaded here. onResume always follows onCreate, so initGroup creates
        // groupAdapter before any row click can use it.
        initVisible(range);

    }
    /**
     * 组件展开动画
     */
    private void colseAnimation() {
    	// Scales Y from 0 to full height over 100 ms. The list is made visible before the
    	// animation starts so the growth is drawn.
    	ScaleAnimation scaleAnimation = new ScaleAnimation(1F, 1F, 0F, 1F);
    	scaleAnimation.setInterpolator(new LinearInterpolator());							//不停顿
    	scaleAnimation.setRepeatCount(0);													//重复次数
    	scaleAnimation.setFillAfter(false);													//不停在最后
    	scaleAnimation.setDuration(100);
    	groupListView.setVisibility(View.VISIBLE);
    	groupListView.startAnimation(scaleAnimation);
    	scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			
			}
			public void onAnimationEnd(Animation animation) {
            	groupListView.setVisibility(View.VISIBLE);
			}
			public void onAnimationRepeat(Animation animation) {
				
			}
		});                
    }

    /**
     * 组件收起动画
     */
    private void openAnimation() {
    	// Scales Y from full height to 0. Fill-after is off, so the list would snap back; it is
    	// set GONE only in onAnimationEnd.
    	ScaleAnimation scaleAnimation = new ScaleAnimation(1F, 1F, 1F, 0F);
    	scaleAnimation.setInterpolator(new LinearInterpolator());							//不停顿
    	scaleAnimation.setRepeatCount(0);													//重复次数
    	scaleAnimation.setFillAfter(false);													//不停在最后
    	scaleAnimation.setDuration(100);
    	groupListView.startAnimation(scaleAnimation);			
    	scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			
			}
			
			public void onAnimationEnd(Animation animation) {
            	groupListView.setVisibility(View.GONE);
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
		});				
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled tag edit leaves the list untouched.
        if (resultCode == BaseActivity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case RESULT_CODE_GROUP:        //标签编辑返回
                //刷新分组列表
                initGroup(getSelectGroups());
                break;
            default:
                break;
        }
    }

    /**
     * Used as the request code for TagActivity, not as a result code.
     */
    public static final int RESULT_CODE_GROUP = 1;

    private void initVisible(int range) {
        // For group range getvisibleList marks neither fixed row, so the header icon alone shows
        // the choice.
        if (range == VISIBLE_RANGE_GROUP){
            setImageSelected();
        }
        visibleList = getvisibleList(range);
        visibleAdapter = new MomentsShareVisitorAdapter(activity,visibleList);
        visibleListView.setAdapter(visibleAdapter);
        visibleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((ImageView) fenzhu.findViewById(R.id.selectImg)).setImageResource(R.drawable.normal);
                // Collapse the tag list only if it is open.
                if (groupListView.getVisibility() == View.VISIBLE) {
                    openAnimation();
                }

                // This keeps exactly one of the public and private rows marked, and clears the
                // group selections as the group icon shows, so back() returns the row's scope.
                for(int i = 0; i<visibleList.size();i++){
                    Bean visibleBean = visibleList.get(i);
                    if (i != position){
                        visibleBean.remove("SELECTED");
                    }else{
                        visibleBean.set("SELECTED",true);
                    }
                }
                for(int i = 0; i<groupList.size();i++){
                    groupList.get(i).remove("SELECTED");
                }
                // Both adapters are refreshed because rows in both lists changed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        groupAdapter.notifyDataSetChanged();
                        visibleAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private void setImageSelected() {
        ((ImageView)fenzhu.findViewById(R.id.selectImg)).setImageResource(R.drawable.selected);
    }

    private void initGroup(String groups[]) {
		// TagManager.getTagsData is called only when TagKeyValueManager holds a non-empty value
		// for this tag id. The DAO read below happens in either case.
		if (StringUtils.isNotEmpty(TagKeyValueManager.getTagMinlles("CC_ADDRESS_TAG"))) {
			TagManager.getTagsData(getServerId(), null);
        }
        groupList.clear();
        // Rows are read fresh on every call, so earlier SELECTED flags are dropped and rebuilt
        // from groups.
        groupList.addAll(userTagsDao.findsByServerId(getServerId()));
        transition();
        for (int i = 0; i<groupList.size();i++){
            Bean groupTempBean = groupList.get(i);
            String id = groupTempBean.getStr("TAG_ID");
            // groups holds TAG_ID strings. For example, {"7","9"} marks the tags with those ids,
            // and an id not in the list is ignored.
            for (String groupId : groups) {
                if(id.equals(groupId)){
                    groupTempBean.set("SELECTED",true);
                }
            }
        }
        // A new adapter and the shared click listener are attached on each reload.
        groupAdapter = new BiaoqianAdapter(activity,groupList);
        groupListView.setAdapter(groupAdapter);
        groupListView.setOnItemClickListener(listener);
    }

    /**
     * Removes the flag from both fixed rows, so back() falls to the default public range unless a
     * tag is selected.
     */
    public void clearVisibleSelection() {
        for(int i = 0; i <visibleList.size();i++){
            visibleList.get(i).remove("SELECTED");
        }
        visibleAdapter.notifyDataSetChanged();
    }

    /**
     * Simulates a tap on the editMyGroup button, running whatever click handler it has.
     */
    public void pclick() {
        editMyGroupView.performClick();
    }

    private void transition() {
        for(int i=0;i<groupList.size();i++){
            Bean bean=groupList.get(i);
            bean.set("SELECTED",false); //字典组件要有SELECTED属性
            String usercode=bean.getStr("USER_CODES");
            // VALUE carries the TAG_ID that back() joins into VISITOR_GROUPS.
            bean.set("VALUE",bean.getStr("TAG_ID"));
            // The count comes from splitting USER_CODES on commas. For example, TAG_NAME Team with
            // USER_CODES "u1,u2,u3" gives TEXT Team(3).
            bean.set("TEXT",bean.getStr("TAG_NAME")+"("+usercode.split(",").length+")");
            groupList.set(i, bean);
        }
    }

    /**
     * Builds the two fixed rows and marks only the row whose VALUE equals range, so for group
     * range neither is marked.
     */
    private List<Bean> getvisibleList(int range) {
        List<Bean> rtnList = new ArrayList<>();

        Bean publicBean = new Bean();
        publicBean.set("TEXT","公开");
        publicBean.set("VALUE",VISIBLE_RANGE_PUBLIC);

        if (range == VISIBLE_RANGE_PUBLIC){
            publicBean.set("SELECTED",true);
        }

        rtnList.add(publicBean);

        Bean priviteBean = new Bean();
        priviteBean.set("TEXT","私密");
        priviteBean.set("VALUE",VISIBLE_RANGE_PRIVITE);

        if (range == VISIBLE_RANGE_PRIVITE){
            priviteBean.set("SELECTED",true);
        }

        rtnList.add(priviteBean);

        return rtnList;
    }

    @Override
    public void back(View view) {
        // Stays public unless a fixed row or a tag is selected.
        int range = VISIBLE_RANGE_PUBLIC;
        String groups = "";
        String showStr = "";
        for(int i = 0; i <visibleList.size();i++){
            Bean visibleBean = visibleList.get(i);
            if(visibleBean.getBoolean("SELECTED")){
                range = visibleBean.getInt("VALUE");
                showStr = visibleBean.getStr("TEXT");
            }
        }
        // Any selected tag sets the range to group, and the VALUE ids are comma-joined. For
        // example, tags 7 and 9 with TEXT A(2) and B(1) give groups "7,9", showStr "A(2),B(1)" and
        // range 3.
        for(int kk=0; kk<groupList.size();kk++){
            Bean groupBean = groupList.get(kk);
            if (groupBean.getBoolean("SELECTED")){
                if (!TextUtils.isEmpty(groups)){
                    groups += ",";
                    showStr += ",";
                }
                groups += groupBean.getStr("VALUE");
                showStr += groupBean.getStr("TEXT");
                range = VISIBLE_RANGE_GROUP;
            }
        }
        // With nothing selected showStr is still empty. isDigitsOnly returns true for an empty
        // string, so the label falls back to public.
        if (TextUtils.isDigitsOnly(showStr)){
            showStr ="公开";
        }
        Intent intent = new Intent();
        intent.putExtra("VISIBLE_RANGE",range);
        intent.putExtra("VISITOR_GROUPS",groups);
        intent.putExtra("SHOW_STR",showStr);

        // The selected ids are also returned as an array under select. onResume reads the same key
        // from its launch intent to restore them.
        String[] str = getSelectGroups();
        intent.putExtra("select", str);

        // Result code 120 rather than RESULT_OK, so callers must check for 120.
        setResult(120, intent);

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String[] str = getSelectGroups();
        // A non-empty first id means the current list already has selections, for example after
        // returning from the blacklist screen. Otherwise, as on the first resume when the list is
        // still empty, the ids come from the intent's select extra.
        if(str.length>0&&StringUtils.isNotEmpty(str[0])){
        	initGroup(str);
        }else{
        	String[] select = getIntent().getStringArrayExtra("select");
        	initGroup(select);
        }
    }

    public String[] getDataStr() {
        String[] item = {"所有同事可见", "仅自己可见", "选中的同事可见", "选中的同事不可见"};
        return item;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through back() so the choice is returned before the activity closes.
		// back() does not use its View argument.
		if(keyCode == KeyEvent.KEYCODE_BACK){			
			back(new View(this));
			return true;
		}else{
			return false;
		}
    }
    
    public void toEditGroup(View view){
        Intent intent = new Intent(this, TagActivity.class);
        // The result arrives in onActivityResult under RESULT_CODE_GROUP, which reloads the tags.
        intent.putExtra("TITLE", getResources().getString(com.melmeza.base.R.string.tag));
        startActivityForResult(intent, RESULT_CODE_GROUP);
    }

    public void toBlackList(View view) {
        Intent intent = new Intent(this,MomentsShareBlackListActivity.class);
        startActivity(intent);
    }

    private String[] getSelectGroups(){
        String groups = "";
        for (int i = 0 ; i < groupList.size();i++){
            Bean groupBean = groupList.get(i);
            if (groupBean.getBoolean("SELECTED")){
                if (!TextUtils.isEmpty(groups)){
                    groups += ",";
                }
                groups += groupBean.getStr("VALUE");
            }
        }
        // With no tag selected the joined string is empty, so the array holds one empty element,
        // which onResume tests for.
        return groups.split(",");
    }

    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's last row is the edit-tags entry rather than a tag, so it opens
            // TagActivity and is never toggled.
            if(position == (groupAdapter.getCount()-1)) {//跳转到标签编辑页面
                toEditGroup(null);
                return;
            }
            Bean groupBean = groupAdapter.getItem(position);
            // Tags toggle independently, so several can be selected at once, and any toggle clears
            // the fixed rows.
            if (groupBean.getBoolean("SELECTED")){
                groupBean.remove("SELECTED");
            }else{
                groupBean.set("SELECTED",true);
            }
            clearVisibleSelection();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    groupAdapter.notifyDataSetChanged();
                }
            });

        }
    };
}
