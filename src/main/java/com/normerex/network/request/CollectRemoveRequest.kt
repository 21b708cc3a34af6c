/*
 * Names one stored collect entry by its user uid and collect id.
 */
package com.normerex.network.request

class CollectRemoveRequest(user_uid:String,collect_id:Int) : BaseRequest(){
    val user_uid:String = user_uid
    val collect_id:Int = collect_id
}
