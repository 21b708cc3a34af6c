/*
 * Names a group by g_id, along with its owner uid and one target user.
 */
package com.normerex.network.request

class TeamMangerRequest(owner_uid:String,user_uid:String,g_id:String) : BaseRequest() {
    val owner_uid = owner_uid //群主身份
    val user_uid = user_uid
    val g_id = g_id
}
