/*
 * Wraps one integer list id in the shared request fields.
 */
package com.normerex.network.request

class IDRequest(id:Int):BaseRequest(){
    val id = id //列表id
}
