package com.dh.usdk.core.internal.interfaces.callback

/**
 * Callback handed to a module's internal calls.
 */
interface IInternalCallback
