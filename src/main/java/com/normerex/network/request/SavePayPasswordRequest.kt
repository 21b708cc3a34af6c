/*
 * Builds a pay-password body. The one-argument constructor sets state 1 and pay_psw. The
 * two-argument constructor sets state 2 and also pay_psw_new. No constructor sets user_psw.
 */
package com.normerex.network.request

class SavePayPasswordRequest : BaseRequest {
    constructor():super(){

    }
    constructor(pay_psw:String):this(){
        state = 1
        this.pay_psw = pay_psw
    }
    constructor(pay_psw:String,pay_psw_new:String):this(){
        state = 2
        this.pay_psw = pay_psw
        this.pay_psw_new = pay_psw_new
    }
    //  1增加 2修改
    var state: Int? = null
    var pay_psw: String? = null
    var pay_psw_new: String? = null
    var user_psw: String? = null
}
