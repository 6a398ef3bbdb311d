/*
 * The sink for warning and report events, taking one call per event with its tag or type and its
 * data or JSON text.
 */
package com.dh.ulibrary.model.ulog

/**
 * Receives what ULogClient forwards once it is set.
 */
interface IULogClient {
    fun sendWarningEvent(tag: String, funcName: String, code: String, data: String)

    fun sendReportEvent(eventType: String, eventName: String, eventCode: String, json: String)
}
