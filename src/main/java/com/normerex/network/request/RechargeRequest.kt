/*
 * Sends one recharge amount as a Double price field.
 */
package com.normerex.network.request

class RechargeRequest(price:Double):BaseRequest(){
    val price = price
}
