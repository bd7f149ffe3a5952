package com.garrovo.v3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.garrovo.stub.StubServer;

import org.robolectric.shadows.ShadowWifiInfo;

/** The TV Mara v3 runs on (see Tv): its Wi-Fi MAC, and the server the app is pointed at. */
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
    }
}
