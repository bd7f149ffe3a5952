/*
 * Drives the settings menu of MainActivity with the remote through Host under Robolectric, each
 * test first opening the library against a StubServer that the After method hands to Host.stop.
 * Steps click and check screen texts, so a renamed label breaks them. The tests cover the settings
 * entries, the support thread, downloading and installing an update, a tampered update file, the
 * hold-back exit prompt and the VOD shortcut.
 */
package com.garrovo.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;

import com.garrovo.stub.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings, support, update, exit and the VOD shortcut (J20–J24), by the remote against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Every test here presents this one device address, which the support test later reads back
     * from the server.
     */
    private final Host host = new Host("02:1A:11:00:00:03");
    private StubServer server;

    /**
     * Runs after every test, failed ones included, so a test's server is handed to Host.stop
     * before the next test starts.
     */
    @After public void stop() { Host.stop(server); }

    /** The library of an approved device, with the stand-in's data folder; the daily notices show. */
    private void library(Path data) throws Exception { server = host.library(data); }

    /**
     * Opens the settings menu and then one entry by its label; the caller checks or waits for what
     * the entry brings up.
     */
    private void settings(String entry) {
        host.click("Ayarlar");
        host.click(entry);
    }

    @Test public void settingsEntriesDoTheirJobs() throws Exception {
        library(null);
        // Answers the daily notice the library opens with before the menu is reached.
        host.click("Tamam");
        settings("İzleme profili: Profil 1");
        assertTrue(host.shows("＋ Yeni profil oluştur"));
        host.press(KeyEvent.KEYCODE_BACK);
        settings("Güncellemeleri kontrol et");
        assertTrue(host.waitFor("Güncel sürüm kullanılıyor"));
        settings("İzleme geçmişini temizle");
        assertTrue(host.shows("İzleme geçmişi temizlensin mi?"));
        host.click("Vazgeç");
        settings("Canlı TV bilgi çubuğu süresi");
        // Choosing a value and then reopening the entry shows the check mark on that value, so the
        // choice outlives the menu.
        host.click("8 saniye");
        settings("Canlı TV bilgi çubuğu süresi");
        assertTrue("kept", host.shows("8 saniye  ✓"));
        host.press(KeyEvent.KEYCODE_BACK);

        settings("Görünüm ve erişilebilirlik");
        host.click("Büyük yazı");
        // Waiting for the library text again lets the screen rebuild before its font scale is
        // read.
        assertTrue(host.waitFor("Kuzey Işığı"));
        assertEquals("rebuilt with the mode", 1.18f, Host.top().getResources().getConfiguration().fontScale, 0.001f);
        settings("Görünüm ve erişilebilirlik");
        assertTrue("kept", host.shows("✓  Büyük yazı"));
        host.press(KeyEvent.KEYCODE_BACK);

        settings("Kumanda kısayolları");
        assertTrue(host.shows("MARA  /  KUMANDALAR"));
        host.click("Tamam");
        settings("Bağlantı hızı");
        assertTrue(host.waitFor("Bağlantı testi"));
        // Joins all shown texts with a bar and needs a speed value of digits and dots followed by
        // Mbps; (?s) lets the match run over line breaks.
        assertTrue(String.join("|", host.texts()).matches("(?s).*Hız: [0-9.]+ Mbps.*"));
    }

    @Test public void supportShowsTheThreadSendsRefreshesAndGoesBack() throws Exception {
        library(null);
        host.click("Tamam");
        settings("Cihaz kaydı ve destek");
        assertTrue(host.waitFor("Merhaba, Mara destek ekibi burada."));
        host.click("Gönder");
        // Sending with nothing typed brings up a prompt instead of a message.
        assertTrue("an empty message is refused", host.shows("Bir mesaj yazın"));
        host.type("Kaydım ne zaman açılır?");
        host.click("Gönder");
        assertTrue(host.waitFor("Mesajın yönetim paneline iletildi."));
        // The sent message is headed with today's UTC date.
        assertTrue(host.shows("Siz  •  " + LocalDate.now(ZoneOffset.UTC)));
        assertTrue(host.shows("Kaydım ne zaman açılır?"));
        host.click("Tanılama gönder");
        assertTrue(host.waitFor("Tanılama bilgisi:"));

        // The newest address the server has recorded is the device that just wrote, so the reply
        // lands in its thread.
        List<String> macs = server.macs();
        server.reply(macs.get(macs.size() - 1), "Kaydınız açıldı.");
        // Refreshing brings the server's reply into the thread.
        host.click("Yanıtları yenile");
        assertTrue(host.waitFor("Kaydınız açıldı."));
        host.click("Geri");
        assertTrue(host.waitFor("Kuzey Işığı"));
    }

    @Test public void updateDownloadsAndAfterThePermissionInstallsTheVerifiedFile() throws Exception {
        // Host.UPDATE is a data folder whose files make the library offer an update.
        library(Host.UPDATE);
        assertTrue(host.shows("Mara 3.22.0 hazır."));
        host.click("Şimdi güncelle");
        assertTrue(host.waitFor("İndir ve güncelle"));
        host.click("İndir ve güncelle");
        assertTrue(host.waitFor("Kurulum izni"));
        boolean progress = false;
        // Scans every dialog shown so far; the |= keeps progress true once any ProgressDialog is
        // found at 100.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) progress |= dialog instanceof ProgressDialog && ((ProgressDialog) dialog).getProgress() == 100;
        assertTrue("downloads with progress", progress);

        // Both names go into host.user before the click that opens the permission screen.
        host.user.add("allow-installs");
        host.user.add("install");
        host.click("İzin ayarlarını aç");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, host.started().get(0).getAction());
        settings("İndirilen güncellemeyi kur");
        // The install intent points at the downloaded file through the app's content URI.
        assertEquals("content://com.garrovo.v3.updates/update.apk", host.started().get(0).getData().toString());
        // The package manager now reports version code 2 for the app, so the file was installed.
        assertEquals(2, Host.app.getPackageManager().getPackageInfo(Host.app.getPackageName(), 0).getLongVersionCode());
    }

    @Test public void aFileThatChangedAfterTheOfferIsRefused() throws Exception {
        // A copy in a temporary folder can be altered without touching the Host.UPDATE files.
        Path data = Files.createTempDirectory("stub"), apk = data.resolve("mara-update.apk");
        Files.copy(Host.UPDATE.resolve("mara-update.apk"), apk);
        library(data);
        host.click("Şimdi güncelle");
        assertTrue(host.waitFor("İndir ve güncelle"));
        byte[] bytes = Files.readAllBytes(apk);
        // Flipping one bit after the offer was shown makes the downloaded file differ from the one
        // offered.
        bytes[100] ^= 1;
        Files.write(apk, bytes);
        host.click("İndir ve güncelle");
        assertTrue(host.waitFor("Dosya doğrulaması başarısız"));
        // A refused file is not kept: the install entry finds no downloaded update.
        settings("İndirilen güncellemeyi kur");
        assertTrue(host.shows("İndirilmiş güncelleme yok"));
    }

    @Test public void heldBackAsksBeforeLeavingToTheLauncher() throws Exception {
        library(null);
        host.click("Tamam");
        // Holding back, rather than pressing it, brings up the exit prompt.
        host.hold(KeyEvent.KEYCODE_BACK);
        assertTrue(host.shows("Mara v3 kapatılsın mı?"));
        host.click("İzlemeye devam et");
        assertFalse(host.shows("Mara v3 kapatılsın mı?"));
        assertFalse(host.activity.isFinishing());

        Host.pass(2_000);
        host.hold(KeyEvent.KEYCODE_BACK);
        host.click("Uygulamadan çık");
        // Leaving finishes the activity and starts an intent with the home category.
        assertTrue(host.activity.isFinishing());
        assertTrue(host.started().get(0).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test public void vodShortcutTurnsOnAndOffWithItsStatusAndReturns() throws Exception {
        library(null);
        host.click("Tamam");
        // Added before the entry opens; the status reads closed at first and open on the second
        // visit.
        host.user.add("accessibility");
        settings("VOD kısayolu bağlantısı");
        host.started();
        assertTrue(host.shows("VOD yönlendirmesi kapalı"));
        host.click("VOD bağlantısını aç / İzin ayarlarına git");
        assertTrue(host.shows("Yönlendirme seçildi; Android erişilebilirlik izni bekleniyor"));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, host.started().get(0).getAction());
        // Going to Android's accessibility settings leaves MainActivity as the current activity.
        assertEquals(MainActivity.class, host.activity.getClass());

        settings("VOD kısayolu bağlantısı");
        host.started();
        assertTrue(host.shows("VOD yönlendirmesi açık"));
        host.click("VOD bağlantısını kapat");
        assertTrue(host.shows("VOD yönlendirmesi kapalı"));
        host.click("Mara v3’e dön");
        host.started();
        assertTrue(host.shows("Kuzey Işığı"));
    }

    @Test public void vodShortcutHandsOverToAnInstalledHelper() throws Exception {
        Host.install(Host.HELPER);
        library(null);
        host.click("Tamam");
        settings("VOD kısayolu bağlantısı");
        List<Intent> started = host.started();
        // With the helper installed, the second started intent goes to the helper's package while
        // MainActivity stays current.
        assertEquals(Host.HELPER, started.get(1).getComponent().getPackageName());
        assertEquals(MainActivity.class, host.activity.getClass());
    }
}
