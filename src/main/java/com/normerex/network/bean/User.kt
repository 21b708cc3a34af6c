package com.normerex.network.bean

/**
 * The logged-in user as index/getUserInfo returns it. Property names are the JSON keys; Java sees
 * the is_xxx flags as is_xxx().
 */
class User {
    var user_uid: String? = null
    var nickname: String? = null
    var username: String? = null
    var balance: String? = null
    /** 0 until a payment password is set. */
    var is_pay: Int = 0
    var is_vip: Int = 0
    /** 1 when the user's sending rate is limited (ServiceSetting.sms and sms_total). */
    var is_frequency: Int = 0
}
