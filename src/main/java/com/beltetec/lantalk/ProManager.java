/*
 * Decides whether Pro features are unlocked, either from a license code kept in Prefs or from the
 * server trial state. A device code is derived once at construction from the Android id, the
 * package name and the signing certificate. A license counts only if its signed payload names that
 * code and the signature checks against the embedded EC public key. Codes are verified on
 * construction through refresh and whenever activate runs. redeem trades an exchange code for a
 * license over HTTP on a worker thread, then passes the answer to activate on the main thread, so
 * license and pro change there.
 */
package com.beltetec.lantalk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.SigningInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/** Pro licensing: signed, device-bound license codes, redeemable online via exchange codes. */
public final class ProManager {
    private static final long TRIAL_MS = 60L * 60L * 1000L;
    public interface Callback { void done(boolean ok, String message); }

    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final String PUBLIC_KEY_BASE64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAERo4Z71ACkJYr+acgu6TPiT5vGHiNNVTB7F29kHF7POdkVJWUALKjvqSHFwQtZuSQtqQ9cK944gFIPcgwOxsLcA==";
    private static ProManager instance;
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String canonicalDevice;
    private String license;
    private boolean pro;

    public static synchronized ProManager get(Context context) {
        if (instance == null) instance = new ProManager(context.getApplicationContext());
        return instance;
    }

    private ProManager(Context context) {
        app = context;
        canonicalDevice = computeDeviceCode();
        license = Prefs.get(context).license();
        refresh();
    }

    /**
     * pro reflects only a locally verified license, while the trial state is queried afresh on
     * every call rather than cached.
     */
    public boolean isPro() { return pro || ServerTrial.isActive(app); }

    /** 未激活 Pro 时刷新服务器试用状态。 */
    public void ensureDailyTrial() { if (!pro) ServerTrial.refresh(app); }
    /** 服务器试用是否仍在时段内。 */
    public boolean isTrialActive() { return !pro && ServerTrial.isActive(app); }
    /**
     * Returns 0 whenever a license is active or no trial is running, so remaining trial time is
     * never reported alongside a license.
     */
    public long trialRemainingMs() { return isTrialActive() ? ServerTrial.remainingMs(app) : 0L; }

    private static String todayKey(long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        return String.format(Locale.US, "%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Inserts dashes after the KM prefix and after every four characters, so KMABCDEFGHJKMN
     * becomes KM-ABCD-EFGH-JKMN; canonical strips them again, so verify matches either form. Codes
     * of any other length are returned unchanged.
     */
    public String deviceCode() {
        if (canonicalDevice.length() != 14) return canonicalDevice;
        return "KM-" + canonicalDevice.substring(2, 6) + "-" + canonicalDevice.substring(6, 10) + "-" + canonicalDevice.substring(10, 14);
    }

    public String activationCode() { return license == null ? "" : license; }

    public void clear() {
        license = "";
        pro = false;
        Prefs.get(app).setLicense("");
    }

    /**
     * Only a code that passes verify is kept, in memory and in Prefs; a rejected code leaves any
     * license that is already active in place.
     */
    public boolean activate(String value) {
        String code = value == null ? "" : value.trim();
        if (code.isEmpty()) return false;
        Result result = verify(code);
        if (!result.valid) return false;
        license = code;
        pro = true;
        Prefs.get(app).setLicense(code);
        return true;
    }


    /** 兑换码：向服务器换取本设备的授权码，再走本地验签激活。 */
    private static final String API = "https://redeem.example/lantalk/api/redeem";

    public void redeem(String value, Callback callback) {
        // Uppercases the input and drops separators, so "abcd efgh ijkl" becomes ABCD-EFGH-IJKL.
        // Input that does not reduce to 12 letters and digits fails, and the callback then runs at
        // once on the caller's thread.
        String code = normalizeCode(value);
        if (!isExchangeCode(code)) {
            callback.done(false, "兑换码格式应为 XXXX-XXXX-XXXX");
            return;
        }
        // The request runs on its own thread because network access is not allowed on the main
        // thread; result stays null and message keeps its default unless a later step changes
        // them.
        new Thread(() -> {
            String result = null;
            String message = "兑换失败，请稍后重试";
            HttpURLConnection connection = null;
            try {
                connection = openPost(API);
                JSONObject request = new JSONObject();
                request.put("deviceCode", deviceCode());
                request.put("exchangeCode", code);
                byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(body); }
                int status = connection.getResponseCode();
                // Error responses are read as well, so an error field in the server's JSON can
                // become the message shown.
                InputStream stream = status >= 200 && status < 300
                        ? connection.getInputStream() : connection.getErrorStream();
                String text = read(stream);
                JSONObject response = null;
                try { response = new JSONObject(text); } catch (Exception ignored) {}
                if (status >= 200 && status < 300 && response != null) {
                    result = response.optString("license", "");
                    if (result.isEmpty()) message = "服务器没有返回授权码";
                } else if (response != null) {
                    message = response.optString("error", "兑换失败，请稍后重试");
                }
            } catch (Exception ignored) {
                message = "网络异常，请检查网络后重试";
            } finally {
                if (connection != null) connection.disconnect();
            }
            String finalResult = result;
            String finalMessage = message;
            // Posting to the main looper makes license and pro change on that thread and makes the
            // callback always run there. If the server returns a license that fails local
            // verification, finalMessage is reported, which is then still the default failure
            // text.
            main.post(() -> {
                if (finalResult != null && activate(finalResult)) {
                    callback.done(true, "Pro 已激活");
                } else {
                    callback.done(false, finalMessage);
                }
            });
        }, "lantalk-redeem").start();
    }



    /** A JSON POST to one of the licence server's endpoints, ready for its body. */
    private static HttpURLConnection openPost(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("User-Agent", "LanTalk-Android");
        return connection;
    }

    private void refresh() {
        // A stored license is verified again each time the singleton is built, so one that has
        // since expired, or one made for another device, does not set pro.
        if (license == null || license.isEmpty()) { pro = false; return; }
        pro = verify(license).valid;
    }

    /**
     * Expects KM1.payload.signature, with both parts in URL-safe Base64. The payload is UTF-8 text
     * split on '|' with limit -1, which keeps empty trailing fields. Field 0 must be "1", field 1
     * "pro" and field 2 the device code in any case or dash layout, and field 4 is an expiry in
     * seconds, where 0 or less means none. The format, device and expiry checks run before the
     * signature check, and every failure returns a Result instead of throwing.
     */
    private Result verify(String value) {
        if (canonicalDevice.length() != 14) return Result.fail("设备码异常");
        String code = value.trim().replaceAll("\\s+", "");
        String[] parts = code.split("\\.");
        if (parts.length != 3 || !"KM1".equals(parts[0])) return Result.fail("授权码格式不正确");
        byte[] payload;
        byte[] signature;
        try {
            payload = Base64.getUrlDecoder().decode(parts[1]);
            signature = Base64.getUrlDecoder().decode(parts[2]);
        } catch (Exception e) {
            return Result.fail("授权码编码不正确");
        }

        String[] fields = new String(payload, StandardCharsets.UTF_8).split("\\|", -1);
        if (fields.length < 5 || !"1".equals(fields[0]) || !"pro".equals(fields[1])) return Result.fail("授权类型不正确");
        if (!canonical(fields[2]).equals(canonicalDevice)) return Result.fail("授权码不属于这台设备");
        try {
            long expires = Long.parseLong(fields[4]);
            if (expires > 0 && expires * 1000L < System.currentTimeMillis()) return Result.fail("授权码已过期");
        } catch (Exception e) {
            return Result.fail("授权码有效期不正确");
        }

        try {
            byte[] publicKey = Base64.getDecoder().decode(PUBLIC_KEY_BASE64);
            // The signature is ECDSA over SHA-256 of the raw payload bytes, not of their Base64
            // text, checked against an X.509-encoded EC public key.
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(payload);
            if (!verifier.verify(signature)) return Result.fail("授权码签名无效");
            return Result.ok();
        } catch (Exception e) {
            return Result.fail("校验授权码失败");
        }
    }

    // Device code: "KM" + base32 of SHA-256(id | package name | signing certificate digest).
    private String computeDeviceCode() {
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without an Android id, the Prefs UUID is used instead, and a random UUID as the last
        // resort; in that last case each construction of the singleton yields a different device
        // code.
        if (androidId == null || androidId.isEmpty()) {
            androidId = Prefs.get(app).deviceId();
            if (androidId == null || androidId.isEmpty()) androidId = UUID.randomUUID().toString();
        }
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(androidId.getBytes(StandardCharsets.UTF_8));
            // The '|' separator bytes mean that moving characters between the id and the package
            // name changes the digest.
            sha.update((byte) '|');
            sha.update(app.getPackageName().getBytes(StandardCharsets.UTF_8));
            sha.update((byte) '|');
            sha.update(signatureFingerprint());
            return "KM" + encodeBody(sha.digest());
        } catch (Exception e) {
            // This fallback is also 14 characters, so deviceCode and verify still see the expected
            // length.
            return "KM000000000000";
        }
    }

    private byte[] signatureFingerprint() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = info.signingInfo;
            if (signingInfo == null) return new byte[0];
            android.content.pm.Signature[] signatures = signingInfo.hasMultipleSigners()
                    ? signingInfo.getApkContentsSigners()
                    : signingInfo.getSigningCertificateHistory();
            if (signatures == null || signatures.length == 0) return new byte[0];
            // Only the first signature in the chosen array is hashed; with none available, an
            // empty array enters the digest.
            return MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Emits one alphabet character for every 5 bits, taken from the high end, and stops at 12
     * characters, which uses 60 of the first 64 digest bits. Trace: byte one gives 8 bits, one
     * character takes the top 5 and leaves 3; byte two raises that to 11, giving two characters
     * and leaving 1. Bits shifted past the int's width never matter, because each index is masked
     * with 31.
     */
    private static String encodeBody(byte[] bytes) {
        StringBuilder result = new StringBuilder(12);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < bytes.length && result.length() < 12; i++) {
            buffer = (buffer << 8) | (bytes[i] & 0xFF);
            bits += 8;
            while (bits >= 5 && result.length() < 12) {
                bits -= 5;
                result.append(ALPHABET.charAt((buffer >> bits) & 31));
            }
        }
        return result.toString();
    }

    /**
     * Keeps only ASCII letters and digits after uppercasing, so "km-abcd-efgh-jkmn" becomes
     * KMABCDEFGHJKMN.
     */
    private static String canonical(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        for (char ch : value.toCharArray()) {
            char c = Character.toUpperCase(ch);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')) out.append(c);
        }
        return out.toString();
    }

    private static String normalizeCode(String value) {
        String raw = value == null ? "" : value.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        if (raw.length() == 12) return raw.substring(0, 4) + "-" + raw.substring(4, 8) + "-" + raw.substring(8);
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    private static boolean isExchangeCode(String code) {
        return code.matches("[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}");
    }

    /**
     * Lines are joined without newlines, which JSON parsing tolerates. Reading stops once more
     * than 65536 characters are collected, so the limit is exceeded by at most one line.
     */
    private static String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line);
                if (output.length() > 65536) break;
            }
        }
        return output.toString();
    }

    /**
     * Server trial: the trial end lives in Prefs. refresh asks the trial server at most once a
     * day, on a worker thread, and only its answer starts a trial of TRIAL_MS.
     */
    static final class ServerTrial {
        private static final String TRIAL_API = "https://redeem.example/lantalk/api/trial";

        static boolean isActive(Context context) { return System.currentTimeMillis() < Prefs.get(context).trialEnd(); }

        static long remainingMs(Context context) { return Math.max(0L, Prefs.get(context).trialEnd() - System.currentTimeMillis()); }

        static void refresh(Context context) {
            Prefs prefs = Prefs.get(context);
            String today = todayKey(System.currentTimeMillis());
            if (today.equals(prefs.trialDay())) return;
            prefs.setTrial(today, prefs.trialEnd());
            String device = ProManager.get(context).deviceCode();
            new Thread(() -> {
                HttpURLConnection connection = null;
                try {
                    connection = openPost(TRIAL_API);
                    byte[] body = new JSONObject().put("deviceCode", device).toString().getBytes(StandardCharsets.UTF_8);
                    try (OutputStream out = connection.getOutputStream()) { out.write(body); }
                    if (connection.getResponseCode() == 200 && new JSONObject(read(connection.getInputStream())).optBoolean("trial", false)) {
                        prefs.setTrial(today, System.currentTimeMillis() + TRIAL_MS);
                    }
                } catch (Exception ignored) {
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }, "lantalk-trial").start();
        }
    }

    private static final class Result {
        final boolean valid;
        final String error;

        private Result(boolean valid, String error) { this.valid = valid; this.error = error; }
        static Result ok() { return new Result(true, ""); }
        static Result fail(String error) { return new Result(false, error); }
    }
}
