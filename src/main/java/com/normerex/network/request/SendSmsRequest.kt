/*
 * Sends a mobile number with its nation code for an SMS.
 */
package com.normerex.network.request

class SendSmsRequest(mobile:String,nation_code:String) :BaseRequest(){
    val mobile:String = mobile
    val nation_code:String = nation_code
}
