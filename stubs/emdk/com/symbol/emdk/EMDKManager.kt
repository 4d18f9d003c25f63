/*
 * Stand-in for the Zebra EMDK device SDK (com.symbol.emdk), which only Zebra handhelds carry and
 * no package registry serves. It holds just the members EmdkScanner calls so the app compiles and
 * runs elsewhere. There is no EMDK service off a Zebra device, so getEMDKManager always answers
 * FAILURE and never calls back (EmdkSupport.usable is false there, so the app never asks).
 */
package com.symbol.emdk

import android.content.Context

class EMDKManager private constructor() {
    interface EMDKListener {
        fun onOpened(manager: EMDKManager)
        fun onClosed()
    }

    enum class FEATURE_TYPE { BARCODE }

    fun getInstance(type: FEATURE_TYPE): Any? = null

    fun release() {}

    companion object {
        @JvmStatic
        fun getEMDKManager(ctx: Context, listener: EMDKListener): EMDKResults =
            EMDKResults(EMDKResults.STATUS_CODE.FAILURE)
    }
}

class EMDKResults(@JvmField val statusCode: STATUS_CODE) {
    enum class STATUS_CODE { SUCCESS, FAILURE }
}
