/*
 * Receives whether the user agreed to the privacy terms.
 */
package com.dh.usdk.core.internal.interfaces.lifecycle

interface ISdkInternalLifecycle {
    fun onPrivacyAgreed(isAgree: Boolean)
}
