/*
 * Sends a group title together with its member uid list.
 */
package com.normerex.network.request

class CreateTeamRequest(title: String, members: List<String>) :BaseRequest() {
    val title = title //群名
    val members: List<String> = members //群成员
}
