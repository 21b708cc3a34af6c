/*
 * Registration body with five required strings, each copied straight from the constructor, plus
 * the BaseRequest fields.
 */
package com.normerex.network.request

class RegisterRequest(username:String,password:String,name:String,code:String,avatar:String) :BaseRequest(){
    val username:String = username
    val password:String = password
    val name:String = name
    val code:String = code
    val avatar:String = avatar
}
