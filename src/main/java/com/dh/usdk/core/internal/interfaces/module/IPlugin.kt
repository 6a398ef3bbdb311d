/*
 * A plugin's identity: its own version and its channel's version, either of which may be null, and
 * a name that can be set.
 */
package com.dh.usdk.core.internal.interfaces.module

interface IPlugin {
    fun getPluginVersion(): String?

    fun setPluginName(pluginName: String)

    fun getChannelVersion(): String?
}
