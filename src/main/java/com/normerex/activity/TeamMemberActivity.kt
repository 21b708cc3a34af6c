/*
 * Lists a group's members so they can be made managers or muted, depending on the Type given in
 * the intent. The group and the type come from extras, and the type picks both the title and the
 * adapter that handles taps. initView attaches the adapter while it is still empty, then loads the
 * member list in a background task and fills the adapter when the task returns.
 */
package com.normerex.activity

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.normerex.adapter.BaseAdapter
import com.normerex.adapter.TeamManagerAdapter
import com.normerex.adapter.TeamMuteAdapter
import com.normerex.network.bean.GroupEntity
import com.normerex.network.bean.GroupMemberEntity
import com.renvovan.rainbowchat.R
import com.renvovan.rainbowchat.network.http.HttpRestHelper
import com.selsatec.android.widget.DataLoadingAsyncTask
import com.selsatec.framework.dto.DataFromServer

/**
 * The group's members, to make or unmake managers (Type.Manager, owner only) or to mute and unmute
 * them (Type.Mute); a tap on a member does it through the adapter.
 */
class TeamMemberActivity : BaseActivity() {
    enum class Type { Manager, Mute }

    /**
     * Lazy, so the extras are read on first use, in initView or getActivityName; a missing extra
     * makes the cast throw there.
     */
    private val group: GroupEntity by lazy { intent.getSerializableExtra(GROUP) as GroupEntity }
    private val type: Type by lazy { intent.getSerializableExtra(TYPE) as Type }

    override fun getActivityName(): String =
        getString(if (type == Type.Manager) R.string.team_member_activity_managers else R.string.team_member_activity_muted)

    override fun initView() {
        setContentView(R.layout.activity_team_member)
        val adapter: BaseAdapter<GroupMemberEntity> =
            if (type == Type.Manager) TeamManagerAdapter(group) else TeamMuteAdapter(group)
        val rvMain = findViewById<RecyclerView>(R.id.rvMain)
        rvMain.layoutManager = LinearLayoutManager(context)
        // The list stays empty until the background task delivers the members.
        rvMain.adapter = adapter

        object : DataLoadingAsyncTask<String, Int, DataFromServer>(this) {
            override fun doInBackground(vararg params: String?): DataFromServer? =
                HttpRestHelper.submitGetGroupMembersListFromServer(group.g_id)

            override fun onPostExecuteImpl(result: Any?) {
                // The result is dropped if the screen was destroyed while the request ran, so the
                // adapter is not touched after teardown.
                if (!isDestroyed)
                    adapter.setList(HttpRestHelper.parseGetGroupMembersListFromServer(result as String?))
            }
        }.execute()
    }

    companion object {
        private const val GROUP = "group"
        private const val TYPE = "type"

        /** Opens the list of the group's members for type. */
        fun newIntent(activity: Activity, group: GroupEntity, type: Type) {
            // The whole group object travels in the intent as a Serializable extra, and so does
            // the type.
            activity.startActivity(Intent(activity, TeamMemberActivity::class.java).apply {
                putExtra(GROUP, group)
                putExtra(TYPE, type)
            })
        }
    }
}
