/*
 * Reads and writes app preferences in the default shared preferences. Getters read the stored
 * values directly, with fixed fallbacks. Setters and the put*2 methods queue changes on one editor
 * per instance and return this for chaining; nothing is saved until apply() is called on that same
 * instance. The key names are constants, so RemoteConfig and other classes also go through the
 * generic getters and put methods.
 */
package com.ralsato.ghostlens.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralsato.ghostlens.BaseApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SettingsStore {

    public static String LAUNCH_COUNT = "launch_count";

    public static String HAS_CAMERA = "HAS_CAMERA";
    public static String HAS_FLASH = "HAS_FLASH";
    public static String BACK_CAMERA_ID = "BACK_CAMERA_ID";
    public static String FRONT_CAMERA_ID = "FRONT_CAMERA_ID";

    private static String FLASH_MODE_PHOTO = "FLASH_MODE_PHOTO";
    public static String LOCK_FOCUS= "LOCK_FOCUS";
    public static String LOCK_EXPOSURE = "LOCK_EXPOSURE";
    public static String LOCK_WHITE_BALANCE = "LOCK_WHITE_BALANCE";
    private static String SQUARE_CAMERA = "SQUARE_CAMERA";

    public static String MIRROR_FRONT_CAMERA = "MIRROR_FRONT_CAMERA";
    public static String MAX_BRIGHTNESS = "MAX_BRIGHTNESS";
    public static String REPLAY_IN_RECORDING = "REPLAY_IN_RECORDING";
    public static String COUNT_DOWN_SOUND = "COUNT_DOWN_SOUND";

    /**
     * Package-private key, written through setHintFlags.
     */
    static String HINT_FLAGS = "HINT_FLAGS";

    public static String EXPORT_IMAGE_SIZE = "EXPORT_IMAGE_SIZE";
    public static String EXPORT_VIDEO_SIZE = "EXPORT_VIDEO_SIZE";

    public static String STORAGE_PATH = "STORAGE_PATH";

    public static String SHOW_VIDEO_TUTORIAL = "SHOW_VIDEO_TUTORIAL";
    //-------------------------- rate us setting --------------------------
    public static String SHOW_RATE_APP = "SHOW_RATE_APP";
    public static String SHOW_RATE_APP_DATE = "SHOW_RATE_APP_DATE";
    public static String SHOW_RATE_APP_LAUNCHES = "SHOW_RATE_APP_LAUNCHES";
    /**
     * Package-private key; AppRater writes the version code that is current when the user goes to
     * rate.
     */
    static String RATED_VERSION = "RATED_VERSION";
    // Remote Setting for rate us
    public static String RATE_PER_LAUNCHES = "RATE_PER_LAUNCHES";
    public static String RATE_PER_DURATION = "RATE_PER_DURATION";
    /**
     * Package-private key; set from the remote rate_by_force value and read by isRateByForce.
     */
    static String RATE_BY_FORCE = "RATE_BY_FORCE";
    public static String RATE_TYPE = "RATE_TYPE";
    //---------------------------------------------------------------------
    //--------------------- In purchase config ----------------------------
    private static String PURCHASE_LIST = "PURCHASE_LIST";
    public static String AUTO_FIX_ASPECT_RATIO = "AUTO_FIX_ASPECT_RATIO";
    private static String AUTO_ALIGNMENT = "AUTO_ALIGNMENT";
    private static String LOAD_WITH_PHOTO_EDITOR = "LOAD_WITH_PHOTO_EDITIOR";
    //----------------------- Report OpenGL Error -------------------------
    static String REPORT_GL_ERROR = "REPORT_GL_ERROR";
    //---------------------------------------------------------------------

    private SharedPreferences prefs;
    /**
     * Created on the first write and kept afterwards, so all queued changes of this instance go
     * out together; a new SettingsStore starts with no pending changes.
     */
    private SharedPreferences.Editor editor;

    /**
     * Looked up once per instance by reflection; null makes apply() fall back to commit().
     */
    private final Method applyMethod = findApplyMethod();

    public SettingsStore() {
        prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getContext());
    }

    private SharedPreferences.Editor getEditor() {
        if (null == editor) {
            editor = prefs.edit();
        }
        return editor;
    }

    /**
     * Returns the public no-argument apply method of the editor type, or null when the runtime has
     * none.
     */
    private static Method findApplyMethod() {
        Method m = null;
        try {
            m = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
            // This is fine -- we'll use commit() if we don't find apply
        }
        return m;
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public SettingsStore setHintFlags(int hintFlags) {
        return putInt2(HINT_FLAGS, hintFlags);
    }

    public SettingsStore setShowRateAppDate(long showRateAppDate) {
        return putLong2(SHOW_RATE_APP_DATE, showRateAppDate);
    }

    public SettingsStore setFlashMode(String mode) {
        return putString2(FLASH_MODE_PHOTO, mode);
    }

    public SettingsStore setSquareCamera(boolean on) {
        return putBoolean2(SQUARE_CAMERA, on);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Saves pending changes. With no editor, meaning nothing was put, it does nothing. Otherwise
     * it prefers the asynchronous apply and uses the synchronous commit when apply is missing or
     * its invocation fails.
     */
    public void apply() {
        if (null == editor) return;
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException e) {

            } catch (IllegalAccessException e) {

            }
        }

        // commit writes on the calling thread and blocks until the write is done.
        editor.commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Zero when no launch count has ever been stored.
     */
    public long getLaunchCount() {
        return this.getLong(LAUNCH_COUNT, 0);
    }

    public SettingsStore setShowRateAppLaunches(long showRateAppLaunches) {
        return putLong2(SHOW_RATE_APP_LAUNCHES, showRateAppLaunches);
    }

    public SettingsStore setPurchaseList(String json) {
        return putString2(PURCHASE_LIST, json);
    }

    /**
     * Generic chainable writers: each queues one value on the shared editor and returns this, e.g.
     * new SettingsStore().putInt2(k, 1).putLong2(k2, 2L).apply().
     */
    public SettingsStore putInt2(String key, int value) {
        getEditor().putInt(key, value);
        return this;
    }

    public SettingsStore putLong2(String key, long value) {
        getEditor().putLong(key, value);
        return this;
    }

    public SettingsStore putString2(String key, String value) {
        getEditor().putString(key, value);
        return this;
    }

    public SettingsStore putBoolean2(String key, boolean value) {
        getEditor().putBoolean(key, value);
        return this;
    }
    public SettingsStore setShowVideoTutorial(boolean showVideoTutorial) {
        return putBoolean2(SHOW_VIDEO_TUTORIAL, showVideoTutorial);
    }

    /**
     * Camera
     */
    public int getBackCameraId() {
        // -1 is returned when no back camera id has been stored; the front camera getter does the
        // same.
        return this.getInt(BACK_CAMERA_ID, -1);
    }

    public int getFrontCameraId() {
        return this.getInt(FRONT_CAMERA_ID, -1);
    }
    public String getFlashMode() {
        // An unset flash mode reads as the string auto.
        return this.getString(FLASH_MODE_PHOTO, "auto");
    }
    public boolean isLockFocus() {
        return this.getBoolean(LOCK_FOCUS, false);
    }
    public boolean isLockExposure() {
        return this.getBoolean(LOCK_EXPOSURE, false);
    }
    public boolean isLockWhiteBalance() {
        return this.getBoolean(LOCK_WHITE_BALANCE, false);
    }
    public boolean isSquareCamera() {
        return this.getBoolean(SQUARE_CAMERA, false);
    }
    public boolean isMirrorFrontCamera() {
        // Mirroring, maximum brightness, count-down sound and rate-by-force read as true when
        // unset; the other boolean getters default to false.
        return this.getBoolean(MIRROR_FRONT_CAMERA, true);
    }
    public boolean isMaxBrightness() {
        return this.getBoolean(MAX_BRIGHTNESS, true);
    }
    public boolean isReplayInRecording() {
        return this.getBoolean(REPLAY_IN_RECORDING, false);
    }
    public boolean isCountDownSound() {
        return this.getBoolean(COUNT_DOWN_SOUND, true);
    }
    public boolean isRateByForce() {
        return this.getBoolean(RATE_BY_FORCE, true);
    }
    public String getPurchaseList() {
        // Returns an empty string when no purchase list has been saved.
        return this.getString(PURCHASE_LIST, "");
    }
    public boolean isAutoFixAspectRatio() {
        return this.getBoolean(AUTO_FIX_ASPECT_RATIO, false);
    }
}
