package com.garrovo.v3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.garrovo.stub.StubServer;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The TV Mara v3 runs on (see Tv): its Wi-Fi MAC, its video decoders (TvHardware), the server the
 * app is pointed at, and Mara v3 installed signed with the release key the build makes
 * (target/release.p12), as its updates are.
 */
final class Host extends Tv {
    /** The build's update APK (Mara v3 with a higher version code) in a stand-in data folder. */
    static final Path UPDATE = Paths.get("target/update");

    /** Points the app at an in-process stand-in server. */
    static StubServer server() throws Exception { return server(null); }

    /** As server(), with the files of the data folder taking precedence over the stand-in's own. */
    static StubServer server(Path data) throws Exception {
        StubServer server = StubServer.start(0, data);
        System.setProperty("mara.server", "http://127.0.0.1:" + server.port());
        return server;
    }

    /**
     * Starts the stand-in (with the data folder, or its own) and Mara v3 on an approved device: the
     * library shows with its daily notices.
     */
    StubServer library(Path data) throws Exception {
        StubServer server = server(data);
        server.setNewDevices("approved");
        start(new Intent(app, MainActivity.class));
        if (!waitFor("Mara bildirimleri")) throw new AssertionError("no notices: " + texts());
        return server;
    }

    static void stop(StubServer server) {
        server.stop();
        System.clearProperty("mara.server");
    }

    /** A TV's Wi-Fi MAC (Robolectric's placeholder is rejected by the app). */
    Host(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        try (FileInputStream in = new FileInputStream("target/release.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "release".toCharArray());
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[] {new Signature(keys.getCertificate("mara").getEncoded())};
        } catch (Exception e) {
            throw new IllegalStateException("the build makes target/release.p12", e);
        }
        TvHardware.decoders();
    }

    /**
     * The platform's APK signature check reads the file through a memory map that the JVM does not
     * let it make; this reads the same bytes. Registered in robolectric.properties.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class ApkData {
        @RealObject private Object real;

        @Implementation protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Exception {
            FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
            long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
            ByteBuffer bytes = ByteBuffer.allocate(size);
            FileChannel file = new FileInputStream(fd).getChannel();
            while (bytes.hasRemaining() && file.read(bytes, start + bytes.position()) > 0) { }
            bytes.flip();
            Method consume = Class.forName("android.util.apk.DataDigester", false, real.getClass().getClassLoader()).getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, bytes);
        }
    }

    /**
     * Moves focus with the arrow keys to the view that shows the text, as a user does with the
     * remote: sideways while it lies beside the focus, else up or down; the other way when focus
     * does not move or comes back to where it was.
     */
    void select(String text) {
        Set<View> seen = new HashSet<>();
        boolean stuck = false;
        for (int i = 0; i < 40; i++) {
            View root = top(), focused = root.findFocus();
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (found.isEmpty()) throw new AssertionError("not shown: " + text + " in " + texts());
            View target = found.get(0);
            while (!target.isFocusable() && target.getParent() instanceof View) target = (View) target.getParent();
            if (focused == target) return;
            if (focused == null) { key("DPAD_DOWN"); continue; }
            Rect from = onScreen(focused), to = onScreen(target);
            boolean sideways = (to.left >= from.right || to.right <= from.left) != stuck;
            key(sideways ? (to.centerX() > from.centerX() ? "DPAD_RIGHT" : "DPAD_LEFT") : to.centerY() > from.centerY() ? "DPAD_DOWN" : "DPAD_UP");
            seen.add(focused);
            stuck = seen.contains(top().findFocus());
        }
        throw new AssertionError("cannot reach " + text + " in " + texts());
    }

    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }
}
