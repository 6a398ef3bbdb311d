/*
 * An event plugin that receives each event as an integer type, a nullable key and its info text.
 */
package com.dh.usdk.module.event.internal.interfaces.module

import com.dh.usdk.core.internal.interfaces.module.IPlugin

interface IEventTemplate : IPlugin {
    fun eventDataUpLoad(eventType: Int, key: String?, eventInfo: String?)
}
