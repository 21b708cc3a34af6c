package com.normerex.network.response

class GetAccountResponse : ArrayList<GetAccountResponse.GetAccountResponseItem>() {
    /**
     * An Alipay account fills the alipay_ fields, a bank card the others.
     */
    class GetAccountResponseItem(
        val id: Int = 0,
        val alipay_account: String? = null,
        val alipay_username: String? = null,
        val bank_name: String? = null,
        val card_no: String? = null
    )
}
