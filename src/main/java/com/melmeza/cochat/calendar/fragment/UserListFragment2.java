/*
 * A version of UserListFragment that requires MyCalShareActivity as its host and keeps the
 * parent's lists, buttons and delete mode. It overrides the add-user launch, the redraw and the
 * result handling. The redraw matches the parent except that removing a user with a tile's delete
 * button also builds a Bean whose TO_PERSONs is the remaining ids joined by Lang.arrayJoin. The
 * result handler builds the same Bean after users are picked.
 */
package com.melmeza.cochat.calendar.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.cochat.calendar.activity.MyCalShareActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;

public class UserListFragment2 extends UserListFragment{
    private MyCalShareActivity activity;
    //创建完成
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the parent has found the views and drawn once; the cast throws
        // ClassCastException unless the host is a MyCalShareActivity.
        activity = (MyCalShareActivity) getActivity();
    }
    @Override
    public void toAddUserActivity() {

        Intent intent = new Intent(getActivity(), UserSelectorActivity.class);
        // Same request as the parent's: the current ids, comma-joined, go in as disabledIds, with
        // the same title and flags.
        String ids = "";
        for (String userbean : userList) {
            if (!TextUtils.isEmpty(ids)) {
                ids += ",";
            }
            ids += userbean;
        }
        intent.putExtra("DISPLAY_TYPE", 1);
        intent.putExtra("disabledIds", ids);
        intent.putExtra("showme", "1");
        intent.putExtra("title", getString(R.string.choose_please));
        intent.putExtra("isShowNewOrg", true);
        intent.putExtra("invite", 2);

        intent.putExtra("email", true);
        startActivityForResult(intent, RESULT_CODE_GROUP_ADDUSER);
    }

    @Override
    public void showUserListView() {
        if (userList == null) {
            return;
        }
        if (userList.size() <= 0) {
            addUserView.setVisibility(View.VISIBLE);
            deleteUserView.setVisibility(View.INVISIBLE);

        } else if (!showDeleteTag) {
            deleteUserView.setVisibility(View.VISIBLE);
        } else if (showDeleteTag) {
            addUserView.setVisibility(View.INVISIBLE);
        }

        // As in the parent, the last two children are kept and the user tiles are rebuilt in front
        // of them.
        if (userListView.getChildCount() > 2) {
            userListView.removeViews(0, userListView.getChildCount() - 2);
        }
        if(showDeleteTag) {
            userListView.setClickable(true);
            userListView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddAndDelete(true);
                    showUserListView();
                }
            });
            userListView.setClickable(false);
        }
        for (int i = 0; i < userList.size(); i++) {
            final int index = i;
            String userCode = userList.get(i);
            String userName ="";
            try {
                // A nameList shorter than userList leaves the name empty and shows a short message
                // instead of failing.
                if(i>=nameList.size()){
                    ((BaseActivity) getActivity()).showShortMsg("names不正常");
                }else {
                    userName=nameList.get(i);
                }
            } catch (Exception e) {
            }

            View userView = getUserView(userCode, userName);
            // Fully qualified because the imported R in this file is com.melmeza.base.R, which is
            // used for the title string.
            Button deleteView = (Button) userView.findViewById(com.melmeza.echat.R.id.delete);
            if (showDeleteTag) {
                deleteView.setVisibility(View.VISIBLE);
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userList.remove(index);
                        if(index<nameList.size()){
                            nameList.remove(index);
                        }
                        showUserListView();
                        // Built after the redraw, from userList with the entry already removed;
                        // e.g. [a,b,c] with index 1 deleted joins [a,c].
                        Bean bean = new Bean();
                        String TO_PERSONs = Lang.arrayJoin(userList);
                        bean.set("TO_PERSONs",TO_PERSONs);
                    }
                });
                userView.setClickable(true);
                // A tap on the tile body also removes the user and redraws, but builds no Bean.
                userView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userList.remove(index);
                        if(index<nameList.size()){
                            nameList.remove(index);
                        }
                        showUserListView();

                    }
                });
                userListView.setClickable(true);
                userListView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAddAndDelete(true);
                        showUserListView();
                    }
                });
            } else {
                userListView.setClickable(false);
                deleteView.setVisibility(View.GONE);
                userView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), UserDetailActivity.class).putExtra("userId", userList.get(index)));

                    }
                });
            }


            // Inserting at 0 shows the users in reverse list order.
            userListView.addView(userView, 0);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parent handler that runs here already calls addUser for this request code, so the
        // addUser below finds each picked id already in userList and only redraws.
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_CANCELED nothing is added or joined.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (requestCode == RESULT_CODE_GROUP_ADDUSER) {
            addUser(data);
            // TO_PERSONs is joined from userList after the new picks have been appended.
            Bean bean = new Bean();
           String TO_PERSONs = Lang.arrayJoin(userList);
            bean.set("TO_PERSONs",TO_PERSONs);
        }
    }
}
