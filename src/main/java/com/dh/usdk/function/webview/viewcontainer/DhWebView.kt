/*
 * WebView subclass that keeps a reference to each WebViewClient and WebChromeClient set on it, so
 * callers can read them back; updateMaxAlbum passes the album limit on only when the chrome client
 * is a DhWebChromeClient.
 */
package com.dh.usdk.function.webview.viewcontainer

import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.dh.usdk.function.webview.DhWebChromeClient

class DhWebView(context: Context) : WebView(context) {
    var client: WebViewClient? = null
    var chromeClient: WebChromeClient? = null

    override fun setWebChromeClient(client: WebChromeClient?) {
        super.setWebChromeClient(client)
        this.chromeClient = client
    }

    override fun setWebViewClient(client: WebViewClient) {
        super.setWebViewClient(client)
        this.client = client
    }

    /**
     * Does nothing when no chrome client is set or when it is another WebChromeClient type.
     */
    fun updateMaxAlbum(maxCount: Int) {
        val c = chromeClient
        if (c is DhWebChromeClient) {
            c.setAlbumMaxCount(maxCount)
        }
    }
}
