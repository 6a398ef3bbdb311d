/*
 * Each value carries the integer that travels in the intent, with NONE as zero.
 */
package com.dh.usdk.module.download

/**
 * What an intent to DownloadService asks for, under DownloadService.ACTION.
 */
enum class Action(val value: Int) {
    NONE(0),
    START_DOWNLOAD(1)
}
