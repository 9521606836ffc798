/*
 * Shows a list of user ids, kept with a parallel list of names, as a row of user tiles in a
 * FlowLayout, along with an add button and a delete button. onActivityCreated finds the views,
 * wires both buttons and draws once. After that, every change to the lists ends by calling
 * showUserListView, which rebuilds the tiles from the lists. Those changes are users picked in
 * UserSelectorActivity and tiles removed in delete mode. The flag showDeleteTag switches between
 * browsing, where a tile opens UserDetailActivity, and delete mode, where a tile or its delete
 * button removes that user.
 */
package com.melmeza.cochat.calendar.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.cochat.widget.FlowLayout;
import com.melmeza.echat.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserListFragment extends BaseFragment {

    /**
     * Ids and names are matched by index: nameList.get(i) is the name shown for userList.get(i),
     * and the add and remove paths below change both lists at the same index.
     */
    protected List<String> userList = new ArrayList<>();
    protected List<String> nameList=new ArrayList<>();
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int RESULT_CODE_GROUP_ADDUSER = 1;
    protected FlowLayout userListView;
    protected View addUserView;
    protected View deleteUserView;
    /**
     * True while in delete mode; it is only written in showAddAndDelete, as the inverse of its
     * argument.
     */
    protected boolean showDeleteTag = false;
    /**
     * Chooses row_user_circle instead of row_user in getUserView, so it affects only tiles built
     * by a later showUserListView.
     */
    private  boolean isCircleImageView = false;
    public void setCircleImageView(boolean circleImageView) {
        this.isCircleImageView = circleImageView;
    }
    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userListView = (FlowLayout) getView().findViewById(R.id.userList);
        addUserView = getView().findViewById(R.id.addUser);
        deleteUserView = getView().findViewById(R.id.deleteUser);
        addUserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toAddUserActivity();
            }
        });
        deleteUserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteUser();
            }
        });

        showUserListView();

    }

    /**
     * Stores the given lists themselves, so later adds and deletes change the caller's lists; it
     * does not redraw, so data set after onActivityCreated appears only on the next
     * showUserListView.
     */
    public void setData(List<String> userList,List<String> nameList) {
        this.userList = userList;
        this.nameList=nameList;
    }

    public List<String> getNameList(){
        return nameList;
    }
    public List<String> getUserList() {
        return userList;
    }

    public void toAddUserActivity() {
        Intent intent = new Intent(getActivity(), UserSelectorActivity.class);
        // Joins the current ids with commas, for example ["u1","u2","u3"] gives "u1,u2,u3"; the
        // isEmpty check keeps a comma off the front, and an empty list gives "".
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
        intent.putExtra("title", getString(com.melmeza.base.R.string.choose_please));
        intent.putExtra("isShowNewOrg", true);
        intent.putExtra("invite", 2);

        intent.putExtra("email", true);
        startActivityForResult(intent, RESULT_CODE_GROUP_ADDUSER);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selection changes nothing.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (requestCode == RESULT_CODE_GROUP_ADDUSER) {
            addUser(data);
        }
    }

    /**
     * Appends each picked id not already in userList together with the name at the same index, so
     * duplicates never make a second tile; e.g. userList [a], ids [a,b], names [A,B] gives [a,b]
     * and adds B. names needs an entry at every index of ids.
     */
    protected void addUser(Intent data) {
        ArrayList<String> ids = data.getStringArrayListExtra("ids");
        ArrayList<String> names=data.getStringArrayListExtra("names");
        for(int i=0;i<ids.size();i++){
            if (!userList.contains(ids.get(i))) {
                userList.add(ids.get(i));
                nameList.add(names.get(i));
            }
        }
        showUserListView();
    }

    /**
     * Enters delete mode: showAddAndDelete(false) hides both buttons and sets showDeleteTag, and
     * the redraw then shows a delete button on each tile.
     */
    private void deleteUser(){
        showAddAndDelete(false);
        showUserListView();
    }
    public void showUserListView() {
        if (userList == null) {
            return;
        }
        // With no users only the add button shows; otherwise the delete button shows while
        // browsing, and the add button stays hidden in delete mode.
        if (userList.size() <= 0) {
            addUserView.setVisibility(View.VISIBLE);
            deleteUserView.setVisibility(View.INVISIBLE);

        } else if (!showDeleteTag) {
            deleteUserView.setVisibility(View.VISIBLE);
        } else if (showDeleteTag) {
            addUserView.setVisibility(View.INVISIBLE);
        }

        // Removes all but the last two children, so those two survive every redraw and the rebuilt
        // tiles go in front of them; e.g. 5 children removes 3.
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
            // Captured per tile and valid only until the next removal, which is why each remove
            // below redraws at once so every tile gets a fresh index.
            final int index = i;
            String userCode = userList.get(i);
            String userName ="";
            try {
                // A nameList shorter than userList leaves this tile's name empty and shows a short
                // message; any exception here also leaves the name "".
                if(i>=nameList.size()){
                    ((BaseActivity) getActivity()).showShortMsg("names不正常");
                }else {
                    userName=nameList.get(i);
                }
            } catch (Exception e) {
            }

            View userView = getUserView(userCode, userName);
            Button deleteView = (Button) userView.findViewById(R.id.delete);
            if (showDeleteTag) {
                deleteView.setVisibility(View.VISIBLE);
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userList.remove(index);
                        // Guards the name removal so a shorter nameList does not throw while the
                        // id is still removed.
                        if(index<nameList.size()){
                            nameList.remove(index);
                        }
                        showUserListView();

                    }
                });
                userView.setClickable(true);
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
                // In delete mode, a tap on the list area outside the tiles leaves the mode, shows
                // both buttons again and redraws.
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


            // Inserting at position 0 reverses the order: users [a,b,c] end up as c, b, a,
            // followed by the two kept children.
            userListView.addView(userView, 0);
        }

    }

    /**
     * true makes both buttons VISIBLE and ends delete mode; false makes both INVISIBLE and starts
     * it. showUserListView then adjusts the buttons by list size.
     */
    protected void showAddAndDelete(boolean b) {
        int isShowAddAndDelete = b ? View.VISIBLE : View.INVISIBLE;
        showDeleteTag=!b;
        addUserView.setVisibility(isShowAddAndDelete);
        deleteUserView.setVisibility(isShowAddAndDelete);
    }

    protected View getUserView(final String usercode, String name) {
        // Each tile is a fixed 70dp wide, converted to pixels, with its height wrapping its
        // content.
        int userWidth = MomentsUtils.dip2px(getActivity(), 70);
        ViewGroup.MarginLayoutParams userLayParams = new ViewGroup.MarginLayoutParams(userWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout userView;
        if(isCircleImageView){
            userView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.row_user_circle, null);
        }else {
            userView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.row_user, null);
        }
        userView.setLayoutParams(userLayParams);
        ImageView imageView = (ImageView) userView.findViewById(R.id.userImg);
        TextView textView = (TextView) userView.findViewById(R.id.userName);
        textView.setText(name);
        String url = ImagebaseUtils.getUserIconUrl(usercode);
        File file = ImageLoaderService.getInstance().findInCache(url, ImageLoaderParam.getIconImageParam());
        // A cached icon is shown with the icon parameters alone; otherwise the call also passes
        // options built from the name, the ImageView and BuildConfig.userImageOptionsShowtextNum.
        if (file != null) {
            ImageLoaderService.getInstance().displayImage(url, imageView, ImageLoaderParam.getIconImageParam());
        } else {
            ImageLoaderService.getInstance().displayImage(url, imageView, ImagebaseUtils.getUserImageOptions(name,imageView, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());

        }
        return userView;
    }

}
