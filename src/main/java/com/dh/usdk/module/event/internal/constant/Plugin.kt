package com.dh.usdk.module.event.internal.constant

/**
 * 插件常量
 */
object Plugin {
    /**
     * 容错插件，其实是event插件
     */
    const val FAULT_TOLERANCE = "event"
}
