/*
 * A coroutine context element that acts as an exception handler and logs uncaught failures tagged
 * with a restore slot index.
 */
package com.example.introclickchord.viewmodel

import android.util.Log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class RestoreSlotExceptionHandler(val idx: Int) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only the message is logged, so the stack trace is not recorded.
        Log.e("ICC", "restore slot $idx: ${exception.message}")
    }
}
