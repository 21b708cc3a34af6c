/*
 * Copies the single id into id, alipay_id and bank_id alike.
 */
package com.normerex.network.request

class DeleteAccountRequest(status:Int,id:String) : BaseRequest(){
    val status = status
    val id:String = id

    val alipay_id:String = id
    val bank_id:String = id
}
