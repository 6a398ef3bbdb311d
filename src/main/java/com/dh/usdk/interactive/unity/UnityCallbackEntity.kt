package com.dh.usdk.interactive.unity

/**
 * The Unity game object and method that receive a function's result.
 */
data class UnityCallbackEntity(val callbackGameObject: String, val callbackFunc: String)
