package com.normerex.network.response

/**
 * The envelope of every server answer: code 0 is success, and data then holds the payload.
 */
class BaseResponse<T>(val code: Int, val msg: String?, val data: T)
