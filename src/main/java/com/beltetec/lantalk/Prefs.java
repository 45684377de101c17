/*
 * Persists the app's settings in one private SharedPreferences file behind a process-wide
 * singleton built from the application context. The first time the device id, display name or PC
 * password key is empty, the constructor seeds it with a random UUID, the device model or a random
 * six-digit code, so the getters normally return stored values. Every write goes through apply,
 * which updates the in-memory values at once and saves to disk in the background.
 */
package com.beltetec.lantalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.security.SecureRandom;
import java.util.UUID;

final class Prefs {
    private static final String FILE = "lantalk";
    private static final String KEY_ID = "device_id";
    private static final String KEY_NAME = "display_name";
    private static final String KEY_PC_PASSWORD = "pc_password";
    private static final String KEY_THEME = "theme";
    private static final String KEY_LICENSE = "pro_license";
    private static final String KEY_TRIAL_DAY = "trial_day";
    private static final String KEY_TRIAL_END = "trial_end";
    private static Prefs instance;
    private final SharedPreferences prefs;

    static synchronized Prefs get(Context context) {
        // Keeping the application context rather than the caller's context means the singleton
        // never holds an Activity alive.
        if (instance == null) instance = new Prefs(context.getApplicationContext());
        return instance;
    }

    private Prefs(Context context) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        if (prefs.getString(KEY_ID, "").isEmpty()) {
            prefs.edit().putString(KEY_ID, UUID.randomUUID().toString()).apply();
        }
        if (prefs.getString(KEY_NAME, "").isEmpty()) {
            String name = Build.MODEL == null ? "Android" : Build.MODEL;
            prefs.edit().putString(KEY_NAME, name).apply();
        }
        if (prefs.getString(KEY_PC_PASSWORD, "").isEmpty()) {
            prefs.edit().putString(KEY_PC_PASSWORD, randomPassword()).apply();
        }
    }

    String deviceId() { return prefs.getString(KEY_ID, ""); }
    String name() { return prefs.getString(KEY_NAME, "Android"); }
    void setName(String name) { prefs.edit().putString(KEY_NAME, name).apply(); }
    String pcPassword() {
        String existing = prefs.getString(KEY_PC_PASSWORD, "");
        // Any stored value that is not exactly six characters is replaced by a fresh one and
        // saved, so callers always receive a six-character password.
        if (existing == null || existing.length() != 6) {
            String next = randomPassword();
            prefs.edit().putString(KEY_PC_PASSWORD, next).apply();
            return next;
        }
        return existing;
    }
    String newPcPassword() {
        String next = randomPassword();
        prefs.edit().putString(KEY_PC_PASSWORD, next).apply();
        return next;
    }
    int theme() { return prefs.getInt(KEY_THEME, 0); }
    void setTheme(int theme) { prefs.edit().putInt(KEY_THEME, theme).apply(); }
    String license() { return prefs.getString(KEY_LICENSE, ""); }

    String trialDay() { return prefs.getString(KEY_TRIAL_DAY, ""); }
    long trialEnd() { return prefs.getLong(KEY_TRIAL_END, 0L); }
    void setTrial(String day, long endMillis) {
        prefs.edit().putString(KEY_TRIAL_DAY, day).putLong(KEY_TRIAL_END, endMillis).apply();
    }
    /**
     * Null is stored as an empty string, which ProManager.refresh treats as having no license.
     */
    void setLicense(String value) { prefs.edit().putString(KEY_LICENSE, value == null ? "" : value).apply(); }

    private String randomPassword() {
        // nextInt(900000) yields 0 to 899999, so the sum lies between 100000 and 999999 and always
        // has six digits; for example, 0 gives 100000.
        return String.valueOf(100000 + new SecureRandom().nextInt(900000));
    }
}
