/*
 * Sends an answer to one question. The two-argument constructor sends username as an empty string.
 */
package com.normerex.network.request

class QuestionRequest(question_id: Int, answer: String, username: String) : BaseRequest() {
    constructor(question_id: Int, answer: String):this(question_id, answer, "")

    val question_id: Int = question_id
    val answer: String = answer
    val username: String = username
}
