/*
 * Keeps the device's single pairing (token and base), a battery-prompt flag and a tone id behind
 * the small KV interface, so production uses SharedPreferences and other code can supply its own
 * KV. Writes run the RiderInput checks first, and reads run them again, so a stored value that
 * fails them reads as absent or as the default tone.
 */
package com.garvebex.rider;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persists the one pairing (token, base) + a 'we already asked about the
 * battery whitelist' guard, plus the chosen tone. KV-injected so the store
 * logic does not depend on Android prefs. A corrupt/partial store self-heals:
 * load() only returns a pairing when BOTH fields validate.
 */
final class RiderStore {

    /**
     * get is expected to return null for a missing key, as the SharedPreferences adapter does.
     */
    interface KV {
        String get(String key);
        void put(String key, String value);
        void remove(String key);
    }

    static final String PREFS = "tadbir_rider";
    static final String K_TOKEN = "token";
    static final String K_BASE = "base";
    static final String K_BATTERY_ASKED = "battery_asked";
    // Chosen tone id. Not pairing data, so it survives clear().
    static final String K_TONE = "tone";

    private final KV kv;

    RiderStore(KV kv) { this.kv = kv; }

    /** Production wiring backed by SharedPreferences (commit() = synchronous writes). */
    static RiderStore of(Context ctx) {
        SharedPreferences sp =
                ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new RiderStore(new KV() {
            @Override public String get(String k) { return sp.getString(k, null); }
            // commit() writes synchronously, so the value is persisted before put returns.
            @Override public void put(String k, String v) { sp.edit().putString(k, v).commit(); }
            @Override public void remove(String k) { sp.edit().remove(k).commit(); }
        });
    }

    /** Store only a pairing that validates. */
    boolean save(String token, String base) {
        // Both checks run before any write, so a rejected save leaves the previous pairing
        // untouched; the base is stored canonicalized, not as given.
        String canonical = RiderInput.canonicalBase(base);
        if (!RiderInput.validToken(token) || canonical == null) return false;
        kv.put(K_TOKEN, token);
        kv.put(K_BASE, canonical);
        return true;
    }

    /** @return {token, base} of a VALID stored pairing, else null (never a partial one). */
    String[] load() {
        String t = kv.get(K_TOKEN);
        // The base is canonicalized again on read, so a stored value that fails now yields null,
        // never half a pairing.
        String b = RiderInput.canonicalBase(kv.get(K_BASE));
        if (!RiderInput.validToken(t) || b == null) return null;
        return new String[] {t, b};
    }

    void clear() {
        // Only the pairing keys go; the battery flag and the tone persist.
        kv.remove(K_TOKEN);
        kv.remove(K_BASE);
    }

    /**
     * Absent or any value other than "1" reads as not asked.
     */
    boolean batteryAsked() { return "1".equals(kv.get(K_BATTERY_ASKED)); }

    void markBatteryAsked() { kv.put(K_BATTERY_ASKED, "1"); }

    /** Reject any tone id that does not validate. */
    boolean setTone(String id) {
        if (!RiderInput.validTone(id)) return false;
        kv.put(K_TONE, id);
        return true;
    }

    /** The chosen tone, or the default for unset/corrupt values. */
    String tone() {
        String id = kv.get(K_TONE);
        return RiderInput.validTone(id) ? id : RiderInput.DEFAULT_TONE;
    }
}
