/*
 * Sends one request in the background and turns the reply into a PacketInfoResponse for the
 * caller's callbacks. doInBackground builds a DataFromClient from the three ids in postId plus the
 * JSON body and sends it through the default HTTP service. onPostExecuteImpl parses the reply as
 * BaseResponse and routes it by code, and a transport failure only shows a generic error toast.
 */
package com.normerex.activity.wallet

import android.content.Context
import android.util.Log

import com.selsatec.android.widget.DataLoadingAsyncTask
import com.selsatec.framework.dto.DataFromClient
import com.selsatec.framework.dto.DataFromServer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.normerex.ToastMessage
import com.normerex.network.ErrorCode
import com.normerex.network.response.BaseResponse
import com.normerex.network.response.PacketInfoResponse
import com.renvovan.rainbowchat.network.http.HttpServiceFactory4AJASONImpl

class PacketInfoQueryTask(
    context: Context,
    val postId: String,
    val action: (PacketInfoResponse) -> Unit,
    val failed: (code: Int) -> Unit
) : DataLoadingAsyncTask<String, Int, DataFromServer>(context) {
    override fun doInBackground(vararg params: String?): DataFromServer {
        // "1019-29-39" yields 1019, 29 and 39; fewer than three parts throws an index error, and a
        // non-numeric part throws NumberFormatException.
        val ids = postId.split("-")

        val dfc = DataFromClient.n()
            .setProcessorId(ids[0].toInt())
            .setJobDispatchId(ids[1].toInt())
            .setActionId(ids[2].toInt())
            .setNewData(params[0])

        return HttpServiceFactory4AJASONImpl.getInstance().getDefaultService().sendObjToServer(dfc)
    }

    override fun onPostExecuteImpl(localDataFromServer: Any) {
        val responseType = object : TypeToken<BaseResponse<PacketInfoResponse>>() {}.type
        val data = Gson().fromJson<BaseResponse<PacketInfoResponse>>(localDataFromServer.toString(), responseType)
        // Code 0 passes data to action; any other code is logged, and failed is called only when
        // ErrorCode has no description for it, otherwise that text is toasted instead.
        if (data.code == 0) {
            action.invoke(data.data)
        } else {
            Log.e("HttpServiceJASONImpl", data.msg)
            val str = ErrorCode.getErrorDesc(data.code)
            if (str != null) {
                ToastMessage.show(str)
            } else {
                failed.invoke(data.code)
            }
        }
    }

    override fun onPostExecuteFailImpl(localDataFromServer: Any?) {
        ToastMessage.showError()
    }
}
