/*
 * Wraps Android settings, package-manager and sensor reads so that each gated read first asks
 * whether privacy consent has been accepted and, when it has not, returns a neutral value instead
 * of calling the platform. Consent is looked up afresh through isAccepted each time a read is
 * gated, so a grant given later takes effect on the next call without any reset. String readers
 * are gated only for the device-identifying names android_id, device_name and bluetooth_name,
 * while numeric readers are gated for every name except three screen settings. The package-manager
 * and sensor wrappers are gated regardless of their arguments.
 */
package com.landaren.abclib;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public final class PrivacySensitiveApiGuard {
    /**
     * Setting keys whose string values identify the device; only these names are withheld by the
     * string getters.
     */
    private static final String ANDROID_ID = "android_id";
    private static final String DEVICE_NAME = "device_name";
    private static final String BLUETOOTH_NAME = "bluetooth_name";

    /**
     * Lazily filled cache of the hidden Settings.Secure.getStringForUser method; it stays null
     * until a lookup succeeds, so a failed lookup is retried on the next call.
     */
    private static Method sSecureGetStringForUser;

    private PrivacySensitiveApiGuard() {
    }

    /**
     * The single consent check behind every wrapper, so callers can use it to learn ahead of time
     * whether a gated read would be blocked.
     */
    public static boolean isAccepted() {
        return isUnityPrivacyAccepted();
    }

    /**
     * Example: before consent, the name "android_id" returns null, while any name outside the
     * sensitive set is read normally.
     */
    public static String getSecureString(ContentResolver resolver, String name) {
        if (isSensitiveStringSetting(name) && !isAccepted()) {
            return null;
        }
        return Settings.Secure.getString(resolver, name);
    }

    public static String getSecureStringForUser(ContentResolver resolver, String name, int userHandle) {
        if (isSensitiveStringSetting(name) && !isAccepted()) {
            return null;
        }
        // Hidden API is called through reflection; falls back to the public getter when unavailable.
        try {
            Object value = getSecureGetStringForUserMethod().invoke(null, resolver, name, userHandle);
            // A non-String result, including null, comes back as null.
            return value instanceof String ? (String) value : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // The fallback drops userHandle and reads for the caller's own user; the consent check
            // above has already run, so this path never leaks a sensitive value before consent.
            return Settings.Secure.getString(resolver, name);
        }
    }

    public static String getGlobalString(ContentResolver resolver, String name) {
        if (isSensitiveStringSetting(name) && !isAccepted()) {
            return null;
        }
        return Settings.Global.getString(resolver, name);
    }

    public static String getSystemString(ContentResolver resolver, String name) {
        if (isSensitiveStringSetting(name) && !isAccepted()) {
            return null;
        }
        return Settings.System.getString(resolver, name);
    }

    /**
     * A blocked numeric read returns the caller's default unchanged, so it looks like a missing
     * setting; e.g. before consent getSecureInt(r, "screen_brightness", 5) still reads the real
     * value, while any other name returns 5.
     */
    public static int getSecureInt(ContentResolver resolver, String name, int defaultValue) {
        if (isConsentGatedNumericSetting(name) && !isAccepted()) {
            return defaultValue;
        }
        return Settings.Secure.getInt(resolver, name, defaultValue);
    }

    public static long getSecureLong(ContentResolver resolver, String name, long defaultValue) {
        if (isConsentGatedNumericSetting(name) && !isAccepted()) {
            return defaultValue;
        }
        return Settings.Secure.getLong(resolver, name, defaultValue);
    }

    public static float getSecureFloat(ContentResolver resolver, String name, float defaultValue) {
        if (isConsentGatedNumericSetting(name) && !isAccepted()) {
            return defaultValue;
        }
        return Settings.Secure.getFloat(resolver, name, defaultValue);
    }

    public static int getSystemInt(ContentResolver resolver, String name, int defaultValue) {
        if (isConsentGatedNumericSetting(name) && !isAccepted()) {
            return defaultValue;
        }
        return Settings.System.getInt(resolver, name, defaultValue);
    }

    public static long getSystemLong(ContentResolver resolver, String name, long defaultValue) {
        if (isConsentGatedNumericSetting(name) && !isAccepted()) {
            return defaultValue;
        }
        return Settings.System.getLong(resolver, name, defaultValue);
    }

    public static float getSystemFloat(ContentResolver resolver, String name, float defaultValue) {
        if (isConsentGatedNumericSetting(name) && !isAccepted()) {
            return defaultValue;
        }
        return Settings.System.getFloat(resolver, name, defaultValue);
    }

    /**
     * Without a default there is nothing neutral to return, so a blocked read throws the same
     * SettingNotFoundException the platform throws for an absent setting, naming the requested
     * key.
     */
    public static int getSystemInt(ContentResolver resolver, String name)
        throws Settings.SettingNotFoundException {
        if (isConsentGatedNumericSetting(name) && !isAccepted()) {
            throw new Settings.SettingNotFoundException(name);
        }
        return Settings.System.getInt(resolver, name);
    }

    public static int getGlobalInt(ContentResolver resolver, String name, int defaultValue) {
        if (isConsentGatedNumericSetting(name) && !isAccepted()) {
            return defaultValue;
        }
        return Settings.Global.getInt(resolver, name, defaultValue);
    }

    public static long getGlobalLong(ContentResolver resolver, String name, long defaultValue) {
        if (isConsentGatedNumericSetting(name) && !isAccepted()) {
            return defaultValue;
        }
        return Settings.Global.getLong(resolver, name, defaultValue);
    }

    public static float getGlobalFloat(ContentResolver resolver, String name, float defaultValue) {
        if (isConsentGatedNumericSetting(name) && !isAccepted()) {
            return defaultValue;
        }
        return Settings.Global.getFloat(resolver, name, defaultValue);
    }

    /**
     * Gated whatever packageName is; before consent the result is null, the value the platform
     * also gives when no installer is recorded.
     */
    public static String getInstallerPackageName(PackageManager packageManager, String packageName) {
        if (!isAccepted()) {
            return null;
        }
        return packageManager.getInstallerPackageName(packageName);
    }

    /**
     * Null matches the platform's answer for a device that lacks the sensor type, so callers
     * already handling that case need no extra branch.
     */
    public static Sensor getDefaultSensor(SensorManager sensorManager, int type) {
        if (!isAccepted()) {
            return null;
        }
        return sensorManager.getDefaultSensor(type);
    }

    public static Sensor getDefaultSensor(SensorManager sensorManager, int type, boolean wakeUp) {
        if (!isAccepted()) {
            return null;
        }
        return sensorManager.getDefaultSensor(type, wakeUp);
    }

    /**
     * Before consent the result is the shared immutable empty list, so callers must not add to it.
     */
    public static List<Sensor> getSensorList(SensorManager sensorManager, int type) {
        if (!isAccepted()) {
            return Collections.emptyList();
        }
        return sensorManager.getSensorList(type);
    }

    /**
     * Returning false before consent means no listener is attached and no events arrive; callers
     * see the same value as a failed registration.
     */
    public static boolean registerListener(SensorManager sensorManager, SensorEventListener listener,
                                           Sensor sensor, int samplingPeriodUs) {
        if (!isAccepted()) {
            return false;
        }
        return sensorManager.registerListener(listener, sensor, samplingPeriodUs);
    }

    public static boolean registerListener(SensorManager sensorManager, SensorEventListener listener,
                                           Sensor sensor, int samplingPeriodUs, int maxReportLatencyUs) {
        if (!isAccepted()) {
            return false;
        }
        return sensorManager.registerListener(listener, sensor, samplingPeriodUs, maxReportLatencyUs);
    }

    public static boolean registerListener(SensorManager sensorManager, SensorEventListener listener,
                                           Sensor sensor, int samplingPeriodUs, Handler handler) {
        if (!isAccepted()) {
            return false;
        }
        return sensorManager.registerListener(listener, sensor, samplingPeriodUs, handler);
    }

    public static boolean registerListener(SensorManager sensorManager, SensorEventListener listener,
                                           Sensor sensor, int samplingPeriodUs, int maxReportLatencyUs,
                                           Handler handler) {
        if (!isAccepted()) {
            return false;
        }
        return sensorManager.registerListener(listener, sensor, samplingPeriodUs, maxReportLatencyUs, handler);
    }

    /**
     * Looks the hidden method up by its exact parameter list and makes it accessible;
     * NoSuchMethodException propagates to getSecureStringForUser, which then uses the public
     * getter.
     */
    private static Method getSecureGetStringForUserMethod() throws NoSuchMethodException {
        if (sSecureGetStringForUser == null) {
            sSecureGetStringForUser = Settings.Secure.class.getDeclaredMethod(
                "getStringForUser",
                ContentResolver.class,
                String.class,
                int.class
            );
            sSecureGetStringForUser.setAccessible(true);
        }
        return sSecureGetStringForUser;
    }

    /**
     * Null or any unlisted name yields false, so such reads pass straight through to the platform.
     */
    private static boolean isSensitiveStringSetting(String name) {
        return ANDROID_ID.equals(name) || isDeviceNameSetting(name);
    }

    private static boolean isDeviceNameSetting(String name) {
        return DEVICE_NAME.equals(name) || BLUETOOTH_NAME.equals(name);
    }

    // Every numeric setting is gated except the display brightness and rotation ones.
    private static boolean isConsentGatedNumericSetting(String name) {
        // A null name matches none of the exemptions and is therefore gated.
        return !"screen_brightness".equals(name)
            && !"screen_brightness_mode".equals(name)
            && !"accelerometer_rotation".equals(name);
    }

    /**
     * Resolves the static no-argument isPrivacyConsentAccepted on com.unity3d.player.UnityPlayer
     * by name on each call; a missing class or method, a thrown exception, or a non-Boolean result
     * all count as not accepted, so without that class every gated wrapper returns its blocked
     * value.
     */
    private static boolean isUnityPrivacyAccepted() {
        try {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = unityPlayerClass.getMethod("isPrivacyConsentAccepted");
            Object result = method.invoke(null);
            return result instanceof Boolean && (Boolean) result;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }
}
