/*
 * Four event kinds: three levels and a warning.
 */
package com.dh.ulibrary.model.ulog

enum class ULogEventType {
    LOW,
    MID,
    HIGH,
    WARNING
}
