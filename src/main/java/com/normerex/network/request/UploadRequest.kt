/*
 * Sends one base64 string with the shared request fields.
 */
package com.normerex.network.request

class UploadRequest(base64:String) :BaseRequest(){
    val base64 = base64
}
