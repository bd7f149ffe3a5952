/*
 * Keeps outgoing JSON reports in a private SharedPreferences queue and later posts them to a
 * server, oldest first. add stamps each body with a random event id, appends it and writes at
 * once. flush takes the head with first, sends it, and calls remove when the send succeeds or is
 * rejected for good. The whole queue is one JSON array string under "queue", and every method
 * re-reads and rewrites all of it; the synchronized methods keep those read-modify-write steps
 * from interleaving.
 */
package com.garrovo.v3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReportOutbox {
    private final SharedPreferences store;

    public ReportOutbox(Context context) { store = context.getSharedPreferences("mara_outbox", Context.MODE_PRIVATE); }

    private JSONArray read() {
        // A missing or unparsable stored value reads as an empty queue, and the next write
        // overwrites it.
        try { return new JSONArray(store.getString("queue", "[]")); } catch (Exception ignored) { return new JSONArray(); }
    }

    /**
     * The caller's body is changed in place, and an empty string is returned when the commit or
     * any JSON call fails.
     */
    public synchronized String add(String path, JSONObject body) {
        try {
            String eventId = UUID.randomUUID().toString();
            body.put("eventId", eventId);
            JSONObject item = new JSONObject().put("id", eventId).put("path", path).put("body", body)
                .put("created", System.currentTimeMillis());
            JSONArray old = read(), next = new JSONArray();
            // Copying only the newest 199 old items caps the queue at 200 after the append; with
            // 250 stored, copying starts at index 51.
            for (int i = Math.max(0, old.length() - 199); i < old.length(); i++) next.put(old.get(i));
            next.put(item);
            return store.edit().putString("queue", next.toString()).commit() ? eventId : "";
        } catch (Exception ignored) { return ""; }
    }

    private synchronized JSONObject first() { return read().optJSONObject(0); }

    private synchronized void remove(String eventId) {
        JSONArray old = read(), next = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if (item != null && !item.optString("id").equals(eventId)) next.put(item);
        }
        store.edit().putString("queue", next.toString()).apply();
    }

    public synchronized boolean contains(String eventId) {
        JSONArray old = read();
        for (int i = 0; i < old.length(); i++) if (old.optJSONObject(i).optString("id").equals(eventId)) return true;
        return false;
    }

    public synchronized int size() { return read().length(); }

    public void flush(String base, String token) {
        for (int tries = 0; tries < 40; tries++) {
            JSONObject item = first();
            if (item == null) return;
            String id = item.optString("id");
            // Items older than seven days (604800000 ms) are dropped unsent, and the loop moves on
            // to the new head.
            if (System.currentTimeMillis() - item.optLong("created") > 604800000L) { remove(id); continue; }
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(base + item.getString("path")).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(10000); c.setInstanceFollowRedirects(false);
                if (c instanceof HttpsURLConnection && Build.VERSION.SDK_INT < 21)
                    ((HttpsURLConnection) c).setSSLSocketFactory(new TlsSocketFactory());
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Authorization", "Bearer " + token);
                c.setRequestProperty("Content-Type", "application/json");
                byte[] out = item.getJSONObject("body").toString().getBytes("UTF-8");
                c.setFixedLengthStreamingMode(out.length);
                OutputStream os = c.getOutputStream(); os.write(out); os.close();
                int code = c.getResponseCode();
                // Besides 2xx, codes 400, 404 and 413 also remove the item, because resending the
                // same body gets the same answer; any other code, or an exception, stops the loop
                // and leaves the item first for the next flush.
                if ((code >= 200 && code < 300) || code == 400 || code == 404 || code == 413) remove(id);
                else return;
            } catch (Exception ignored) { return; }
            finally { if (c != null) c.disconnect(); }
        }
    }
}
