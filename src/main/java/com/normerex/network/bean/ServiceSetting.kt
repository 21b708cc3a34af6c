package com.normerex.network.bean

/**
 * The server's app settings as index/system_setting returns them. Property names are the JSON
 * keys; the flags are 1 for on.
 */
class ServiceSetting {
    var find_page_title: String? = null
    var qrcode_state: Int = 0
    var withdrawMessage: String? = null
    var need_update: Int = 0
    var force_update: Int = 0
    var android_version_url: String? = null
    var auto_login_state: Int = 0
    /** Changes whenever the sensitive-word list changes. */
    var sensitive_version: String? = null
    var customer: String? = null
    var customer_link: String? = null
    /** Visitor login. */
    var landfall_state: Int = 0
    var del_friend_state: Int = 0
    var big_file_state: Int = 0
    var red_packet_state: Int = 0
    var read_state: Int = 0
    var invalid_state: Int = 0
    var register_state: Int = 0
    /** Minutes in which a rate-limited user may send sms_total messages to friends. */
    var sms: Int = 0
    var sms_total: Int = 0
    /** Minutes in which a rate-limited user may send group_sms_total group messages. */
    var group_sms: Int = 0
    var group_sms_total: Int = 0
    var is_group_async_state: Int = 0
    var is_sms_code: Int = 0
}
