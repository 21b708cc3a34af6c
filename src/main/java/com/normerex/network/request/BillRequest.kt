package com.normerex.network.request

class BillRequest(type: Int, page:Int, val month: String? = null):BaseRequest(){
    /**
     * Use the companion constants; All (0) asks for every type.
     */
    val type = type //0 全部 1充值 2发包 3抢包 4提现
    val page = page  //页码
    val limit = 10  //个数
    // month ("2024-5") limits the list to that month; null lists every month.
    companion object{
        const val All  = 0
        const val Charge  = 1
        const val Send  = 2
        const val Get  = 3
        const val Withdraw  = 4
    }
}
