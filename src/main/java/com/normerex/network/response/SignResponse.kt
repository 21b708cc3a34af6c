/*
 * Declares an empty class, with no fields, members or declared supertype.
 */
package com.normerex.network.response

class SignResponse
