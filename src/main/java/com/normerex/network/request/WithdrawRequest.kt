/*
 * Withdraws a string price to one account, chosen by its id and type.
 */
package com.normerex.network.request

class WithdrawRequest(price:String,account_id:Int, account_type:Int):BaseRequest(){
    val price = price
    val account_id  = account_id
    val account_type  = account_type
}
