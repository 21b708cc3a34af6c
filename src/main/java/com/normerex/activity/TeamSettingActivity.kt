/*
 * Binds each check box to one flag of the group passed in the intent and posts every toggle to the
 * server on its own. The boxes start from the group object as it was when the screen opened. A
 * failed post puts the box back without sending anything more, and a successful one shows a toast
 * and reloads the group into the cache in a background task.
 */
package com.normerex.activity

import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import android.widget.CompoundButton
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.normerex.ToastMessage
import com.normerex.network.HttpClient
import com.normerex.network.bean.GroupEntity
import com.normerex.network.request.BaseRequest
import com.renvovan.rainbowchat.MyApplication
import com.renvovan.rainbowchat.R
import com.renvovan.rainbowchat.network.http.HttpRestHelper
import com.selsatec.android.widget.DataLoadingAsyncTask
import com.selsatec.framework.dto.DataFromServer

/**
 * The group's switches (g_menus): show nicknames, no adding friends, no leaving, member list
 * hidden from everyone or from ordinary members. Each change goes to group/setGroupSetting; once
 * the server took it, the group is read again from the server into the groups cache, which the
 * other screens read.
 */
class TeamSettingActivity : BaseActivity() {
    private val group: GroupEntity by lazy { intent.getSerializableExtra(GROUP) as GroupEntity }

    override fun getActivityName(): String = getString(R.string.team_setting_activity_title)

    override fun initView() {
        setContentView(R.layout.activity_team_setting)
        // A group without g_menus starts with every box off, because each missing value becomes 0.
        val menus = group.g_menus
        bind(R.id.cbShowNickname, "is_show_nickname", menus?.is_show_nickname() ?: 0)
        bind(R.id.cbNoAddFriend, "no_add_friend", menus?.no_add_friend ?: 0)
        bind(R.id.cbNoExit, "no_exit", menus?.no_exit ?: 0)
        bind(R.id.cbHideAll, "is_hide_all", menus?.is_hide_all() ?: 0)
        bind(R.id.cbHideNormal, "is_hide_normal", menus?.is_hide_normal() ?: 0)
    }

    private fun bind(checkBoxId: Int, flag: String, value: Int) {
        val checkBox = findViewById<CheckBox>(checkBoxId)
        // The checked state is set before the listener is attached, so filling in the starting
        // state sends no request.
        checkBox.isChecked = value == 1
        checkBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                // The body starts from a BaseRequest turned into a JSON object; the group id and
                // the one flag that changed are then added, so each toggle carries only its own
                // switch.
                val request = JSON.toJSON(BaseRequest()) as JSONObject
                request["g_id"] = group.g_id
                // For example, unchecking cbNoExit sends no_exit = 0.
                request[flag] = if (isChecked) 1 else 0
                // On failure the box goes back to its old state. The listener is removed during
                // that change so that reverting does not post the opposite setting, and then this
                // same listener is put back.
                doPost(HttpClient.api.setGroupSetting(request), messageBack = {
                    button.setOnCheckedChangeListener(null)
                    button.isChecked = !isChecked
                    button.setOnCheckedChangeListener(this)
                }) {
                    ToastMessage.show(getString(R.string.setting_success))
                    // The cache is refreshed only after the server has accepted the change.
                    refreshCachedGroup()
                }
            }
        })
    }

    private fun refreshCachedGroup() {
        object : DataLoadingAsyncTask<String, Int, DataFromServer>(this, false) {
            override fun doInBackground(vararg params: String?): DataFromServer? =
                HttpRestHelper.submitGetGroupInfoToServer(group.g_id, MyApplication.getInstance2().getIMClientManager().localUserInfo?.user_uid)

            override fun onPostExecuteImpl(result: Any?) {
                // A null parse result ends the task and leaves the cached group as it was.
                val updated = HttpRestHelper.parseGetGroupInfoFromServer(result as String?) ?: return
                MyApplication.getInstance2().getIMClientManager().groupsProvider.updateGroup(updated)
            }
        }.execute()
    }

    companion object {
        private const val GROUP = "group"

        /** Opens the settings of the group. */
        fun newIntent(activity: Activity, group: GroupEntity) {
            activity.startActivity(Intent(activity, TeamSettingActivity::class.java).apply {
                putExtra(GROUP, group)
            })
        }
    }
}
