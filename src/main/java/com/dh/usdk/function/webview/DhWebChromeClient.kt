/*
 * Lets a WebView page's file input pick files. onShowFileChooser starts the picker and keeps the
 * page's callback, and an observer registered at construction delivers the picked URIs when the
 * activity result arrives. Only one request is pending at a time: a new request first answers the
 * old one with null.
 */
package com.dh.usdk.function.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.dh.usdk.core.internal.manager.LifecycleManager
import com.dh.usdk.core.internal.manager.LifecycleObserver

/**
 * Opens the picker for a page's file input and hands back at most albumMaxCount of the files
 * chosen; the picker's result comes through the activity's onActivityResult.
 */
open class DhWebChromeClient : WebChromeClient() {
    private var albumMaxCount = 1
    /**
     * The page's callback for the open picker, or null. WebView expects exactly one answer per
     * request, with null meaning cancelled.
     */
    private var pending: ValueCallback<Array<Uri>>? = null

    private val resultObserver = object : LifecycleObserver() {
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // Results with other request codes belong to other components on the same observer
            // list, so they are left alone.
            if (requestCode != REQUEST_CODE) return
            val clip = data?.clipData
            // A multi-select result arrives in clipData, and a single pick arrives only as data.
            // For example, three files picked with albumMaxCount 2 hand back only the first two.
            val uris = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data?.data)
            // Any result other than RESULT_OK, such as backing out of the picker, answers null so
            // the page can open the picker again.
            pending?.onReceiveValue(if (resultCode == Activity.RESULT_OK) uris.take(albumMaxCount).toTypedArray() else null)
            // Cleared so that a later result cannot answer a request that is already finished.
            pending = null
        }
    }

    init {
        LifecycleManager.instance.registerObserver(resultObserver)
    }

    fun setAlbumMaxCount(count: Int) {
        albumMaxCount = count
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Returning false for a context that is not an activity tells WebView no chooser was
        // shown; the callback is not kept in that case.
        val activity = webView.context as? Activity ?: return false
        // An earlier request still waiting for its answer is ended with null before it is
        // replaced.
        pending?.onReceiveValue(null)
        pending = filePathCallback
        // EXTRA_ALLOW_MULTIPLE is only a hint to the picker; the observer enforces the actual
        // limit with take.
        val intent = fileChooserParams.createIntent().putExtra(Intent.EXTRA_ALLOW_MULTIPLE, albumMaxCount > 1)
        activity.startActivityForResult(intent, REQUEST_CODE)
        return true
    }

    companion object {
        const val REQUEST_CODE = 0x4448
    }
}
