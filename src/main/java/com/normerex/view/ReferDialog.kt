package com.normerex.view

import android.content.Context
import com.normerex.network.bean.GroupMemberEntity

/**
 * Picks a group member to mention; onPick gets the name shown for the member in the group.
 */
class ReferDialog(context: Context, members: List<GroupMemberEntity>, onPick: (String) -> Unit) :
    ChoiceDialog(context, members.map { if (it.nickname_ingroup.isNullOrEmpty()) it.nickname ?: "" else it.nickname_ingroup }, onPick)
