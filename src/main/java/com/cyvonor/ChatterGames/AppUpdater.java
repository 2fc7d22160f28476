/*
 * Checks for a newer client build. fetchIfNewer reads the update address from the local
 * properties, fetches a small JSON document, and returns its details only when its version
 * compares above CURRENT_VERSION.
 */
package com.cyvonor.ChatterGames;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Client update check: reads {"version":"x.y.z","mandatory":false,"url":"..."} from the address in the
 * update.url setting. With no address set there is no update.
 */
public class AppUpdater {

    public static final String CURRENT_VERSION = "2.9.096";

    public static class UpdateInfo {
        public String version;
        public boolean mandatory;
        public String url;
    }

    public static UpdateInfo fetchIfNewer() throws Exception {
        String address = Globals.loadLocalPropertyPublic("update.url");
        if (address.isEmpty()) {
            return null;
        }
        Request request = new Request.Builder().url(address).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("update check HTTP " + response.code());
            }
            JSONObject json = new JSONObject(response.body().string());
            UpdateInfo info = new UpdateInfo();
            info.version = json.optString("version", "");
            info.mandatory = json.optBoolean("mandatory", false);
            info.url = json.optString("url", "");
            // Equal or older versions give null. A missing version becomes "", which parses as 0,
            // so it never counts as newer.
            return compareVersions(info.version, CURRENT_VERSION) > 0 ? info : null;
        }
    }

    /** Compares dotted version numbers part by part: negative, 0 or positive. */
    public static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        // Missing parts count as zero, so "2.9" equals "2.9.0". Parts compare as numbers, so
        // "2.10" is above "2.9".
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int na = i < pa.length ? parsePart(pa[i]) : 0;
            int nb = i < pb.length ? parsePart(pb[i]) : 0;
            if (na != nb) {
                return Integer.compare(na, nb);
            }
        }
        return 0;
    }

    private static int parsePart(String s) {
        try {
            // Non-digits are stripped first, so "3-beta" reads as 3. A part with no digits, or one
            // too long for an int, reads as 0.
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
