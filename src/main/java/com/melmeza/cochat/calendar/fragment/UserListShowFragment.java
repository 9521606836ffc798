/*
 * Adds an editable switch on top of UserListFragment and hides the add and delete views after the
 * parent has drawn its user list.
 */
package com.melmeza.cochat.calendar.fragment;

import android.view.View;

/**
 * The people of a calendar entry (CalShowFragment): the user rows of UserListFragment, with the
 * add and delete controls hidden while it is not editable.
 */
public class UserListShowFragment extends UserListFragment {

    /**
     * Starts true, so until setEditable(false) is called this fragment behaves the same as
     * UserListFragment.
     */
    private boolean editable = true;

    public void setEditable(boolean editable) {
        // The flag is only read in showUserListView, so it has to be set before the list is shown.
        this.editable = editable;
    }

    @Override
    public void showUserListView() {
        // The parent runs first, so any visibility it sets on the add and delete views is
        // overridden afterwards.
        super.showUserListView();
        if (!editable) {
            addUserView.setVisibility(View.GONE);
            deleteUserView.setVisibility(View.GONE);
        }
    }
}
