/*
 * Holds two constant plugin name strings in a single object.
 */
package com.dh.usdk.core.internal.constant

object PluginName {
  const val GDT: String = "gdt" // 广点通
  const val TOU_TIAO: String = "event_toutiao" // 头条
}
