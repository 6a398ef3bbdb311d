/*
 * Uses reflection to create objects and call static or instance methods by name, and turns a
 * module or plugin name into a class name. invokeModules and invokePlugin format a template, then
 * call its static getInstance through invokeStaticFuncByClassName. Each helper logs the reflective
 * exceptions it catches and returns null, so callers must treat null as a failed lookup.
 */
package com.dh.usdk.core.internal.utils

import com.dh.ulibrary.common.utils.humpToLine
import com.dh.ulibrary.common.utils.lineToHump
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.BaseModule
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.Locale

object UsdkClassLoader {

    private const val MODULE_PATH = "com.dh.usdk.module.%s.%sModule"

    private const val MODULE_FUNC = "getInstance"

    private const val PLUGIN_PATH = "com.dh.usdk.plugin.%s.%sPluginImpl"
    private const val PLUGIN_FUNC = "getInstance"

    /**
     *  通过类名获取实例
     */
    fun <T> getObjectByClassName(className: String, vararg args: Any?): T? {
        try {
            val clz = Class.forName(className)

            var matchedConstructor: Constructor<*>? = null

            val constructorCount = clz.constructors.size

            val isDefault = args.isEmpty()

            // Only public constructors are scanned, and the last one whose parameter count equals
            // args.size wins. If none matches, matchedConstructor stays null and null is returned
            // without a log entry.
            for (i in 0 until constructorCount) {
                val constructor = clz.constructors[i]
                if (constructor.parameterTypes.size == args.size) {
                    matchedConstructor = if (isDefault)
                        clz.getConstructor()
                    else
                        clz.getConstructor(*constructor.parameterTypes)
                }
            }
            matchedConstructor?.isAccessible = true
            return if (isDefault) {
                // The cast to T is unchecked, so a wrong T is not caught here and surfaces where
                // the caller uses the result.
                matchedConstructor?.newInstance() as T?
            } else {
                matchedConstructor?.newInstance(*args) as T?
            }
        } catch (e: ClassNotFoundException) {
            LogUtils.e("找不到类:$className", e)
        } catch (e: InstantiationException) {
            LogUtils.e("调用构造方法错误:$className", e)
        } catch (e: IllegalAccessException) {
            LogUtils.e("调用构造方法错误:$className", e)
        } catch (e: NoSuchMethodException) {
            LogUtils.e("找不到类 $className 的构造方法", e)
        } catch (e: SecurityException) {
            LogUtils.e("类 $className 的构造方法 不配访问", e)
        } catch (e: IllegalArgumentException) {
            LogUtils.e("调用构造方法错误:$className", e)
        } catch (e: InvocationTargetException) {
            LogUtils.e("调用构造方法错误:$className", e)
        }
        return null
    }

    /**
     *  动态载入module
     */
    fun invokeModules(moduleName: String): BaseModule? {
        return invokeStaticFuncByClassName(getModulePath(moduleName), MODULE_FUNC)
    }

    /**
     *  动态载入plugin
     */
    fun <T> invokePlugin(pluginName: String): T? {
        return invokeStaticFuncByClassName(getPluginPath(pluginName), PLUGIN_FUNC)
    }

    /**
     * 调用某个类的静态方法
     */
    fun <T> invokeStaticFuncByClassName(className: String, funcName: String, vararg args: Any?): T? {
        try {
            val clz = Class.forName(className)
            // Parameter types are the runtime classes of the arguments. Each argument must be
            // non-null, and a boxed Int gives Integer rather than int. The method must be declared
            // on this class with exactly those types.
            val method = clz.getDeclaredMethod(funcName, *Array<Class<*>>(args.size) { i -> args[i]!!::class.java })
            method.isAccessible = true
            // The receiver is null, so funcName must name a static method.
            return method.invoke(null, *args) as T
        } catch (e: ClassNotFoundException) {
            LogUtils.e("找不到类:$className", e)
        } catch (e: NoSuchMethodException) {
            LogUtils.e("找不到类 $className 的方法:$funcName", e)
        } catch (e: SecurityException) {
            LogUtils.e("类 $className 的方法:$funcName 不配访问", e)
        } catch (e: IllegalAccessException) {
            LogUtils.e("类 $className 的方法:$funcName invoke报错", e)
        } catch (e: InvocationTargetException) {
            LogUtils.e("类 $className 的方法:$funcName invoke报错", e)
        }
        return null
    }

    /**
     * 调用某个对象的方法
     */
    fun <T> invokeFuncByObj(obj: Any, funcName: String, vararg args: Any?): T? {
        try {
            val clz = obj::class.java
            // getDeclaredMethod searches only the object's own runtime class. Inherited methods
            // are not found, and the resulting NoSuchMethodException is logged and null is
            // returned.
            val method = clz.getDeclaredMethod(funcName, *Array<Class<*>>(args.size) { i -> args[i]!!::class.java })
            method.isAccessible = true
            return method.invoke(obj, *args) as T
        } catch (e: ClassNotFoundException) {
            LogUtils.e("找不到类", e)
        } catch (e: NoSuchMethodException) {
            LogUtils.e("找不到类的方法:$funcName", e)
        } catch (e: SecurityException) {
            LogUtils.e("类的方法:$funcName 不配访问", e)
        } catch (e: IllegalAccessException) {
            LogUtils.e("类的方法:$funcName invoke报错", e)
        } catch (e: InvocationTargetException) {
            LogUtils.e("类的方法:$funcName invoke报错", e)
        }
        return null
    }


    private fun getModulePath(moduleName: String): String {
        // The first placeholder gets humpToLine of the name, and the second gets lineToHump with
        // its first letter upper-cased under Locale.ROOT, so the result does not depend on the
        // device locale. If both conversions left "pay" unchanged, this would give
        // com.dh.usdk.module.pay.PayModule.
        return String.format(MODULE_PATH,
                moduleName.humpToLine(),
                moduleName.lineToHump().capitalize(Locale.ROOT))
    }

    private fun getPluginPath(pluginName: String): String {
        return String.format(PLUGIN_PATH,
                pluginName.humpToLine(),
                pluginName.lineToHump().capitalize(Locale.ROOT))
    }

    /**
     * 以模块名为前缀拼接完整方法名
     */
    fun String.getFullFuncNameByModuleName(moduleName: String): String {
        // Because it is declared inside the object, it can be called only where UsdkClassLoader is
        // in scope as a receiver. "login".getFullFuncNameByModuleName("account") gives "account_"
        // followed by lineToHump of "login".
        return moduleName + "_" + this.lineToHump()
    }
}
