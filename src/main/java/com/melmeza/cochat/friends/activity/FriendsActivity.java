/*
 * Hosts FriendsFragment in frag_container and adds the fragment only on a first start.
 */
package com.melmeza.cochat.friends.activity;

import android.os.Bundle;

import com.melmeza.cochat.friends.fragment.FriendsFragment;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

/**
 * 我的好友：承载FriendsFragment
 */
public class FriendsActivity extends BaseActivity {

    private FriendsFragment friendsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        // On a recreate, the fragment manager restores the fragment itself; adding it again would
        // leave two copies in the container.
        if (savedInstanceState == null) {
            friendsFragment = new FriendsFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.frag_container, friendsFragment)
                    .show(friendsFragment)
                    .commit();
        } else {
            // Takes back the restored instance so the field points to the fragment that is shown.
            friendsFragment = (FriendsFragment) getSupportFragmentManager().findFragmentById(R.id.frag_container);
        }
    }
}
