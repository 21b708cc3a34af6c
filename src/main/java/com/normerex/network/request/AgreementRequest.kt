/*
 * Carries one product name on top of the shared BaseRequest fields.
 */
package com.normerex.network.request

class AgreementRequest(pro_name: String) : BaseRequest() {
    val pro_name: String = pro_name
}
