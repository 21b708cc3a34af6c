/*
 * Holds a title and a content text, either of which may be null.
 */
package com.normerex.network.bean

class ADBean(val title: String?, val content: String?)
