/*
 * Asks for accounts of one status, its only extra field.
 */
package com.normerex.network.request

class GetAccountRequest(status:Int) : BaseRequest(){
    val status = status
}
