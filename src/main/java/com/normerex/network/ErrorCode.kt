/*
 * Turns a numeric server error code into a localized message, looked up through
 * MyApplication.getLocalString. Codes without a branch give null, including gaps in the range such
 * as 10009 and 10011 to 10022, so callers need their own fallback text.
 */
package com.normerex.network

import com.renvovan.rainbowchat.MyApplication
import com.renvovan.rainbowchat.R

class ErrorCode{
    companion object {
        /**
         * For example, 10054 yields the error_10054 string, while 0 or any negative code falls to
         * the else branch and yields null.
         */
        fun getErrorDesc(code:Int): String? {
            return when (code) {
                10001->{
                    MyApplication.getLocalString(R.string.e_10001)
                }
                10002->{
                    MyApplication.getLocalString(R.string.e_10002)
                }
                10003->{
                    MyApplication.getLocalString(R.string.e_10003)
                }
                10004->{
                    MyApplication.getLocalString(R.string.e_10004)
                }
                10005->{
                    MyApplication.getLocalString(R.string.e_10005)}
                10006->{
                    MyApplication.getLocalString(R.string.e_10006)
                }
                10007->{
                    MyApplication.getLocalString(R.string.e_10007)
                }
                10008->{
                    MyApplication.getLocalString(R.string.e_10008)
                }
                10010->{
                    MyApplication.getLocalString(R.string.e_10010)
                }
                10023->{
                    MyApplication.getLocalString(R.string.e10023)
                }
                10024->{
                    MyApplication.getLocalString(R.string.e10024)
                }
                10026->{
                    MyApplication.getLocalString(R.string.e10026)
                }
                10054->{
                    MyApplication.getLocalString(R.string.error_10054)
                }
                else ->null
            }
        }
    }
}
