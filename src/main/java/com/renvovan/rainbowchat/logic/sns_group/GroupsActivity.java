/*
 * Hosts the group-list screen. It reads a back-key flag from the launching Intent, inflates a
 * layout with a custom title bar whose back button just finishes the activity, places a
 * GroupsFragment in the content area and passes that fragment to a title wrapper that loads the
 * title. The flag is stored by initDataFromIntent and only takes effect once initViews copies it
 * into goHomeOnBackPressed.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import android.os.Bundle;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.main.mainimpl.GroupsFragmentTitleWrapper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;

/**
 * 展示登录用户的群列表界面。
 */
public class GroupsActivity extends ActivityRoot {
    /**
     * 由Intent传入的标识：按“返回”键时是否回到首页。
     */
    private boolean goHomeOnBackPressedForIntent = true;

    private GroupsFragment fragment = null;
    private GroupsFragmentTitleWrapper fragmentTitleWrapper = null;

    @Override
    protected void initDataFromIntent() {
        ArrayList dataList = IntentFactory.parseGroupsIntent(getIntent());
        // An empty parse result keeps the default of true, so the back key returns home unless the
        // Intent says otherwise.
        if (dataList.size() > 0) {
            goHomeOnBackPressedForIntent = (boolean) dataList.get(0);
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        this.customeTitleBarResId = R.id.groupchat_groups_list_view_titleBar;

        this.setContentView(R.layout.groupchat_groups_activity);

        TextView titleName = findViewById(com.qingliao20240715.app.R.id.titleText);
        titleName.setText(R.string.team);
        findViewById(com.qingliao20240715.app.R.id.title_back).setOnClickListener(v -> finish());


        setTitle(getString(R.string.team));

        // “返回”键的行为由Intent传入的标识决定
        goHomeOnBackPressed = goHomeOnBackPressedForIntent;

        this.fragment = new GroupsFragment();
        // replace rather than add, so the content container ends up holding only this fragment
        // instance.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, this.fragment).commit();

        this.fragmentTitleWrapper = new GroupsFragmentTitleWrapper(this, this.fragment);
        this.fragmentTitleWrapper.loadTitle();
    }
}
