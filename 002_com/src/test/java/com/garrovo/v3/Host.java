package com.garrovo.v3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.garrovo.stub.StubServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The TV Mara v3 runs on (see Tv): its Wi-Fi MAC, its video decoders (TvHardware), and the server
 * the app is pointed at.
 */
final class Host extends Tv {
    /** Points the app at an in-process stand-in server. */
    static StubServer server() throws Exception {
        StubServer server = StubServer.start(0);
        System.setProperty("mara.server", "http://127.0.0.1:" + server.port());
        return server;
    }

    /** A TV's Wi-Fi MAC (Robolectric's placeholder is rejected by the app). */
    Host(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        TvHardware.decoders();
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
