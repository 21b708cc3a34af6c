/*
 * Builds the request body for adding a payout account: status 1 marks an Alipay account and status
 * 2 a bank card. Each secondary constructor fills only its own group of fields, so the other group
 * stays null.
 */
package com.normerex.network.request

class AddAccountRequest(val status: Int) : BaseRequest() {
    constructor(alipay_account: String,
                alipay_username: String
    ) : this(1){
        this.alipay_account = alipay_account
        this.alipay_username = alipay_username
    }

    /**
     * When sub-branch and remark are left out, they are sent as empty strings rather than null.
     */
    constructor(owner: String,
                bank_name: String,
                card_no: String,
                subBank: String = "",
                remark: String= "") : this(2){
        this.owner = owner
        this.bank_name = bank_name
        this.card_no = card_no
        this.sub_bank = subBank
        this.remark = remark
    }

    //支付宝账号
    var alipay_account: String? = null

    //支付宝收款人真实姓名
    var alipay_username: String? = null

    //银行卡开户人
    var owner: String? = null

    //银行卡名称
    var bank_name: String? = null

    //银行卡号
    var card_no: String? = null

    //银行卡开户行
    var sub_bank: String? = null

    //银行卡备注
    var remark: String? = null

}
