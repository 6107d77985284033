/*
 * A coroutine context element that acts as an exception handler for the work of one click slot and
 * logs each uncaught failure with the slot's index.
 */
package com.example.introclickchord.viewmodel

import android.util.Log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/** 记录 setUserClickSlot 后台任务抛出的异常，避免进程闪退 */
class SetUserClickSlotExceptionHandler(val index: Int) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    /**
     * The throwable goes to Log.e as well, so its stack trace is logged.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("ICC", "setUserClickSlot $index failed: ${exception.message}", exception)
    }
}
