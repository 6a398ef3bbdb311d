/*
 * A process-wide holder. Its one instance carries the parsed channel config, and a static,
 * thread-safe map keeps arbitrary values by key. The map belongs to the class, not the instance,
 * so putData and getData work without getInstance and are shared by every caller.
 */
package com.dh.ulibrary.internal;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the assets config (dhu_plugin/dhu_channel.json) and the values the SDK stores at run time.
 */
public class ParameterManager {
    private static final ParameterManager INSTANCE = new ParameterManager();
    /**
     * ConcurrentHashMap rejects null keys and null values, so putData with a null value throws
     * instead of clearing the key.
     */
    private static final Map<String, Object> DATA = new ConcurrentHashMap<>();

    /** Null until ParameterUtil.loadAssetsData has read the config. */
    public AssetsData assetsData;

    public static ParameterManager getInstance() {
        return INSTANCE;
    }

    public static void putData(String key, Object value) {
        DATA.put(key, value);
    }

    public static Object getData(String key) {
        return DATA.get(key);
    }

    public static class AssetsData {
        @SerializedName("usdk_id")
        public String usdkId;
        @SerializedName("ch_pack_name")
        public String chPackName;
        /** Module name to the plugins it loads. */
        public Map<String, List<PluginEntity>> modules;
    }

    /**
     * One plugin entry under a module; Gson leaves a field null when the JSON lacks its key.
     */
    public static class PluginEntity {
        @SerializedName("plugin_name")
        public String pluginName;
        @SerializedName("plugin_id")
        public String pluginId;
    }
}
