/*
 * Sends one complaint string along with the shared BaseRequest fields.
 */
package com.normerex.network.request

class ComplaintRequest(complaint:String) : BaseRequest(){
    val complaint = complaint //举报类型
}
