package com.normerex.network.response

class QuestionListResponse : ArrayList<QuestionListResponse.QuestionListResponseItem>() {
    class QuestionListResponseItem(val id: Int = 0, val question: String? = null) {
        /** The picker shows items by their text. */
        override fun toString(): String = question ?: ""
    }
}
