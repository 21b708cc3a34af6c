/*
 * Sends one tid string with the shared request fields.
 */
package com.normerex.network.request

class TeamRequest(tid:String) :BaseRequest(){
    val tid = tid

}
