// Stand-in for Shumei's anti-fraud SDK (a device-fingerprint service, not served): the device id
// is a digest of the options it was created with and this device's ANDROID_ID and package.
package com.ishumei.smantifraud;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

public class SmAntiFraud {
    private static String deviceId = "";

    public static class SmOption {
        public String organization;
        public String appId;
        public String publicKey;
        public Set<String> notCollect;
    }

    public static void create(Context context, SmOption option) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = option.organization + "|" + option.appId + "|" + context.getPackageName() + "|" + androidId;
        // publicKey and notCollect are ignored; the id is a name-based UUID of this seed.
        deviceId = "SM" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    public static String getDeviceId() {
        return deviceId;
    }
}
