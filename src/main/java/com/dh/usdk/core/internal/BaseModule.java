/*
 * The base for SDK modules. Each module carries the name it is registered under, has a hook that
 * receives a plugin's name and id, and offers internal calls, one returning a result and one
 * taking a callback, next to the public callFunc pair.
 */
package com.dh.usdk.core.internal;

import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback;
import com.dh.usdk.core.internal.interfaces.module.IBaseFunc;

/**
 * A module loaded from the assets config; USdkSurface routes "module_func" calls to it.
 */
public abstract class BaseModule implements IBaseFunc {
    /**
     * Empty until setModuleName runs; LoginCallback builds its full function names from this
     * value.
     */
    private String moduleName = "";

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public abstract void uploadPlugin(String pluginName, String pluginId);

    public abstract String callInternalFuncName(String funcName, String params);

    public abstract void callInternalFuncNameWithCallback(String funcName, String params, IInternalCallback callback);
}
