/*
 * Checks what the page hands the native side before it is stored or used: the rider token, which
 * becomes one path segment of {base}/api/d/{token}/..., the backend base, which is brought to one
 * canonical http(s) form with no trailing slash, and the ring tone ids, one per raw ring sound.
 */
package com.garvebex.rider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class RiderInput {
    private RiderInput() {}

    /** The plain R.raw.ring sound. */
    static final String DEFAULT_TONE = "default";

    /** Every tone id: the default, then one per R.raw.ring_* sound. */
    static final List<String> TONES = Collections.unmodifiableList(Arrays.asList(
            DEFAULT_TONE, "urgent", "digital", "bell", "whistle", "calm"));

    // Letters, digits, '-' and '_' only, so the token can never leave its path segment.
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{1,256}");

    static boolean validToken(String token) {
        return token != null && TOKEN.matcher(token).matches();
    }

    /** @return scheme://host[:port][/path] in lower-case scheme and host, without a trailing
     *  slash, or null for anything that is not a plain http(s) URL. */
    static String canonicalBase(String base) {
        if (base == null || base.trim().isEmpty()) return null;
        URI uri;
        try {
            uri = new URI(base.trim());
        } catch (URISyntaxException e) {
            return null;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) return null;
        if (uri.getHost() == null || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            return null;
        }
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT)
                + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + path;
    }

    static boolean validTone(String id) {
        return id != null && TONES.contains(id);
    }
}
