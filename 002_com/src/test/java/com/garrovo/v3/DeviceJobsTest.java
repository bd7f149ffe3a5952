/*
 * Robolectric tests that start MainActivity through Host against a StubServer for enrolment,
 * catalog caching, registration, access checks and daily notices. @Before starts a fresh server
 * for each test, and Host.server points the app at it through the mara.server system property.
 * @After stops the server and clears the property, so no later test reaches a closed port. Each
 * test switches the server into a state (new devices approved, a broken segment or manifest,
 * access denied, expired or pending) and then checks the texts Host sees and the MaraCatalog or
 * MaraAccess log lines captured by ShadowLog.
 */
package com.garrovo.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.garrovo.stub.StubServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Enrolment, catalog, registration, access check and notices (J2–J5) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private StubServer server;
    /**
     * Every test uses this one MAC, which Host's constructor installs as the Wi-Fi MAC. Tests that
     * act on the enrolled device read it back from the server with enrolledMac instead of using
     * this string.
     */
    private final Host host = new Host("02:1A:11:00:00:03");

    @Before public void server() throws Exception { server = Host.server(); }

    @After public void stop() {
        server.stop();
        System.clearProperty("mara.server");
    }

    private void open() throws Exception {
        host.start(new android.content.Intent(Host.app, MainActivity.class));
    }

    /**
     * Returns the last MAC the server recorded, that is the latest enrolment. With none recorded,
     * get(-1) throws, so this must only be called after the app has reached the server.
     */
    private String enrolledMac() {
        List<String> macs = server.macs();
        return macs.get(macs.size() - 1);
    }

    /**
     * Substring search over the captured MaraCatalog lines. Tests call ShadowLog.clear between
     * phases so that lines from an earlier start cannot satisfy a later check.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MaraCatalog")) if (item.msg.contains(text)) return true;
        return false;
    }

    private static boolean accessLogged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MaraAccess")) if (item.msg.contains(text)) return true;
        return false;
    }

    @Test public void approvedDeviceEnrolsAndShowsTheCatalogThenTheCacheOnTheNextStart() throws Exception {
        server.setNewDevices("approved");
        open();
        assertTrue(String.join("|", host.texts()), host.shows("Mara v3"));
        assertTrue(host.waitFor("Kuzey Işığı"));
        assertTrue(host.shows("30 içerik"));
        assertTrue(logged("parça alındı"));

        host.close();
        // Clearing here makes the absence check below see only the second start.
        ShadowLog.clear();
        open();
        assertTrue(host.waitFor("Kuzey Işığı"));
        assertTrue(logged("önbellek okundu preview=false items=30"));
        assertFalse("an unchanged revision downloads nothing", logged("parça alındı"));
    }

    @Test public void aFailingManifestFallsBackToTheWholeCatalog() throws Exception {
        server.setNewDevices("approved");
        server.setBrokenSegment(1);
        open();
        assertTrue("after a segment fails three times", host.waitFor("Kuzey Işığı"));
        // Both the segment-fetched line and the stream-refresh line must appear. This shows the
        // run retried past the broken segment instead of stopping.
        assertTrue(logged("parça alındı") && logged("parça akışı yenileniyor"));

        host.close();
        ShadowLog.clear();
        // The second start has a broken manifest and must still reach the catalog, with the
        // manifest error logged.
        server.setManifestBroken(true);
        open();
        assertTrue(host.waitFor("Kuzey Işığı"));
        assertTrue(logged("manifest hatası"));
    }

    @Test public void withoutAServerTheStatusLineShowsTheError() throws Exception {
        // With the server stopped before the app starts, the connection is refused. The 3,000 ms
        // pass lets the failed request's error reach the status line.
        server.stop();
        open();
        Host.pass(3_000);
        assertTrue(host.shows("Bağlantı hatası: ConnectException"));
    }

    @Test public void pendingDeviceRegistersAndReachesTheLibrary() throws Exception {
        open();
        assertTrue(host.waitFor("Kaydı tamamla · 1 ay"));
        assertTrue(host.shows("Bu cihaz için 1 ay kullanım hakkı tanımlanacak."));

        server.expire(enrolledMac());
        host.click("Durumu yenile");
        assertTrue("enrols again and shows the reason", host.waitFor("Kullanım süreniz doldu. Yenileme için destekle iletişime geçebilirsiniz."));

        // The same device is set back to pending. After a refresh, focus must land on the register
        // button, so OK alone completes registration.
        server.setPending(enrolledMac());
        host.click("Durumu yenile");
        assertTrue(host.waitFor("[focus] Kaydı tamamla · 1 ay"));
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.waitFor("Kuzey Işığı"));
    }

    @Test public void accessCheckLocksOnDenialAndUnlocksOnSuccess() throws Exception {
        server.setNewDevices("approved");
        open();
        assertTrue(host.waitFor("Kuzey Işığı"));
        // The catalog must still be shown after whatever access checks ran while access was
        // allowed.
        Host.pass(16_000);
        assertTrue(host.shows("Kuzey Işığı"));

        ShadowLog.clear();
        server.setAccessDenied(true);
        assertTrue(host.waitFor("Erişim doğrulanamadı. MAC onayı, kayıt veya sunucu bağlantısını kontrol edin."));
        assertTrue("the emptied catalog is loaded again", logged("önbellek okuma kuyruğa alındı"));

        server.setAccessDenied(false);
        assertTrue(host.waitFor("Kuzey Işığı"));
        ShadowLog.clear();
        Host.pass(16_000);
        assertTrue(accessLogged("allowed=true denied=false"));
        assertTrue(host.shows("Kuzey Işığı"));
    }

    @Test public void expiryAndNoticesShowOncePerDay() throws Exception {
        server.stop();
        // The default server is replaced by one serving the files of Host.UPDATE, so an update
        // notice is among the notices. @After then stops this replacement.
        server = Host.server(Host.UPDATE);
        open();
        assertTrue(host.waitFor("Kaydı tamamla · 1 ay"));
        server.approve(enrolledMac(), 2);
        host.click("Durumu yenile");
        assertTrue(host.waitFor("Kullanım süresi yaklaşıyor"));
        assertTrue(host.shows("Lisans sürenizin bitmesine 3 gün veya daha az kaldı."));
        host.click("Daha sonra");
        assertTrue(host.waitFor("Mara bildirimleri"));
        assertTrue(host.shows("Cihaz kaydınız 1 gün içinde sona eriyor."));
        assertTrue(host.shows("Mara 3.22.0 hazır."));
        assertTrue(host.shows("yeni bölüm eklendi."));
        host.click("Tamam");

        host.close();
        open();
        assertTrue(host.waitFor("Kuzey Işığı"));
        Host.pass(2_000);
        // A second start must not show either dialog again. The 2,000 ms pass gives them time to
        // appear if they were going to.
        assertFalse("once a day", host.shows("Kullanım süresi yaklaşıyor"));
        assertFalse("once a day", host.shows("Mara bildirimleri"));
    }
}
