package com.normerex

import com.normerex.network.ErrorCode
import com.normerex.network.response.BaseResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class BaseViewModel {
    companion object {
        /**
         * Runs the request off the main thread and hands its payload to f on the main thread.
         * A failure shows its message and then calls failed with the server's code, or with
         * NETWORK_ERROR when no answer came. Nothing is called once isDestroyed returns true.
         */
        @JvmOverloads
        fun <T> doPost(
            data: Observable<BaseResponse<T>>,
            isDestroyed: () -> Boolean = { false },
            failed: (Int) -> Unit = {},
            f: (T) -> Unit
        ) {
            data.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (isDestroyed()) return@subscribe
                    if (it.code == 0) {
                        f(it.data)
                    } else {
                        val message = ErrorCode.getErrorDesc(it.code) ?: it.msg
                        if (message.isNullOrEmpty()) ToastMessage.showError() else ToastMessage.show(message)
                        failed(it.code)
                    }
                }, {
                    if (isDestroyed()) return@subscribe
                    ToastMessage.showError()
                    failed(NETWORK_ERROR)
                })
        }

        private const val NETWORK_ERROR = -1
    }
}
