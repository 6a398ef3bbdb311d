/*
 * The two calls made by name: one returns a String at once, and the other returns nothing.
 */
package com.dh.usdk.core.internal.interfaces.module;

/**
 * Calls that the game routes by name. Written in Java so that implementors may declare the
 * results and parameters nullable or not.
 */
public interface IBaseFunc {
    String callFunc(String funcName, String params);

    void callFuncWithCallback(String funcName, String params);
}
