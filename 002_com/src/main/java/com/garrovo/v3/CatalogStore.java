/*
 * Disk cache of the catalog in the app's own storage: the full catalog, and a smaller preview
 * (its first PREVIEW_ITEMS items) that older devices read and write instead. Each entry is one
 * JSON file {revision, contents}. A save writes a temporary file and renames it over the old one,
 * so a reader on another thread sees either the old catalog or the new one whole.
 */
package com.garrovo.v3;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogStore {
    static final int PREVIEW_ITEMS = 400;
    private final File full;
    private final File preview;

    CatalogStore(Context context) {
        full = new File(context.getFilesDir(), "catalog.json");
        preview = new File(context.getFilesDir(), "catalog-preview.json");
    }

    /** {contents, revision}, or null when nothing (readable) is stored. */
    JSONObject load() { return read(full); }
    JSONObject loadPreview() { return read(preview); }

    void save(String revision, JSONArray contents) { write(full, revision, contents); }

    void savePreview(String revision, JSONArray contents) {
        JSONArray first = new JSONArray();
        for (int i = 0; i < contents.length() && i < PREVIEW_ITEMS; i++) first.put(contents.opt(i));
        write(preview, revision, first);
    }

    private static synchronized void write(File file, String revision, JSONArray contents) {
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(new JSONObject().put("revision", revision).put("contents", contents).toString().getBytes("UTF-8"));
        } catch (Exception e) {
            temp.delete();
            return;
        }
        if (!temp.renameTo(file)) temp.delete();
    }

    private static JSONObject read(File file) {
        if (!file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384]; int n;
            while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
            JSONObject stored = new JSONObject(bytes.toString("UTF-8"));
            return stored.optJSONArray("contents") == null ? null : stored;
        } catch (Exception e) {
            return null;
        }
    }
}
