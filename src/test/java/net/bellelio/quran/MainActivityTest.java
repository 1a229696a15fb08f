/*
 * Drives MainActivity the way a user would under Robolectric: it finds fields by hint and buttons
 * or labels by their text, types into them, clicks, and reads the labels back. click collects each
 * intent the activity starts and hands it to one PlayerService, built from the first intent, then
 * idles the main looper so state updates reach the screen. state() parses the player JSON from the
 * joined label text produced by screen(). The download test steps a held LocalServer response
 * through queued, progress and done by releasing its gate.
 */
package net.bellelio.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Runs the app's jobs from its launcher activity, handing the intents it sends to PlayerService. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ServiceController<PlayerService> service;
    private LocalServer server;

    @Before
    public void open()
    {
        // A fresh process starts idle; the service's static snapshot outlives a test here.
        PlayerService.lastState = "{\"state\":\"idle\",\"volume\":1.0}";
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This checks that the manifest's launcher intent resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @After
    public void close() throws Exception
    {
        // Only the download test creates a server, so the other tests leave it null.
        if (server != null) server.close();
    }

    @Test
    public void opensIdleWithDuaAndStoredDownloads() throws Exception
    {
        assertEquals("\u0627\u0644\u0648\u062a\u064a\u0646", app.getString(R.string.app_name));
        assertEquals("idle", state().getString("state"));
        assertTrue(screen().contains(Dua.TEXT));
        // An empty store is shown as "[]" followed by a zero byte total.
        assertTrue(screen().contains("[]\n0 "));
    }

    @Test
    public void playsRadioAndIgnoresAnEmptyUrl() throws Exception
    {
        // With the URL field empty the click must leave the player idle.
        click("تشغيل الإذاعة");
        assertEquals("idle", state().getString("state"));

        String url = "http://radio.test/live";
        // ShadowMediaPlayer needs info for each data source: 60000 ms long, ready after 10 ms, so
        // 200 ms of looper time reaches playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 10));
        type("الرابط", url);
        type("العنوان", "Radio");
        type("رقم المحطة", "st1");
        click("تشغيل الإذاعة");
        assertEquals("connecting", state().getString("state"));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("playing", state().getString("state"));
        assertEquals("st1", state().getString("stationId"));
    }

    @Test
    public void playsSurahFromServerAndNumberOrDirectUrl() throws Exception
    {
        playSurah();
        // playSurah put 7 in the surah field and the server URL in the server field.
        assertEquals(7, state().getInt("surah"));

        String direct = "http://other.test/any.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(direct), new ShadowMediaPlayer.MediaInfo(90000, 10));
        // The server and surah fields are still filled, so the expected 90000 ms duration shows
        // the direct URL wins.
        type("الرابط", direct);
        click("تشغيل السورة");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(90000, state().getInt("dur"));
    }

    @Test
    public void playsLessonWithReferer() throws Exception
    {
        String url = "http://lessons.test/1.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 10));
        type("الرابط", url);
        type("العنوان", "Lesson");
        type("العنوان الفرعي", "Part 1");
        type("المرجع", "http://lessons.test/");
        click("تشغيل الدرس");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("playing", state().getString("state"));
        assertEquals("Part 1", state().getString("subtitle"));
    }

    @Test
    public void controlsReachTheService() throws Exception
    {
        playSurah();
        click("إيقاف مؤقت");
        assertEquals("paused", state().getString("state"));
        // Time spent paused must not advance the position, so after resume and 2000 ms the
        // position is at least 2000.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        click("استئناف");
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // The ticker runs again after a resume, so the position keeps moving on screen.
        assertEquals("playing", state().getString("state"));
        assertTrue(state().getInt("pos") >= 2000);
        click("تشغيل / إيقاف");
        assertEquals("paused", state().getString("state"));
        click("تشغيل / إيقاف");
        assertEquals("playing", state().getString("state"));

        type("الموضع (ملي ثانية)", "30000");
        click("انتقال");
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(state().getInt("pos") >= 30000);
        type("مستوى الصوت (0..1)", "1.5");
        click("الصوت");
        // Out-of-range volumes are expected to be held inside 0..1.
        assertEquals(1.0, state().getDouble("volume"), 0);
        type("مستوى الصوت (0..1)", "-0.2");
        click("الصوت");
        assertEquals(0.0, state().getDouble("volume"), 0);

        // Next from 7 goes to 8, then two prevs go to 6; playSurah registered media for 006 to 008
        // only.
        click("التالي");
        assertEquals(8, state().getInt("surah"));
        click("السابق");
        click("السابق");
        assertEquals(6, state().getInt("surah"));
        click("إيقاف");
        assertEquals("idle", state().getString("state"));
        // A stop op must make the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void downloadsCancelsAndDeletesASurah() throws Exception
    {
        server = new LocalServer();
        // Each held 200000-byte response waits for one gate release before its headers, sends
        // 140000 bytes, then waits for a second release before the rest.
        server.serve("001.mp3", 200, "audio/mpeg", 200000, true);
        server.serve("002.mp3", 200, "audio/mpeg", 200000, true);
        type("الخادم", server.base());
        type("رقم القارئ", "r1");
        type("العنوان", "Reciter");
        type("رقم السورة", "1");
        click("تنزيل");
        LocalServer.await(() -> screen().contains("\"ev\":\"queued\""));
        server.gate.release();
        LocalServer.await(() -> screen().contains("\"ev\":\"progress\""));
        server.gate.release();
        LocalServer.await(() -> screen().contains("\"ev\":\"done\""));
        // The stored entry carries the reciter id, name, surah number and byte count, and the
        // total matches the one file.
        assertTrue(screen().contains("\"rid\":\"r1\",\"reciter\":\"Reciter\",\"n\":1,\"bytes\":200000}]\n200000 "));

        type("رقم السورة", "2");
        click("تنزيل");
        server.gate.release();
        // The event label keeps only the latest event, so after the new download's queued event,
        // waiting for progress again is meaningful.
        LocalServer.await(() -> screen().contains("\"ev\":\"progress\""));
        click("إلغاء التنزيل");
        // The second half of the body stays held until after the cancel, so the cancel lands
        // mid-transfer; the test then expects an error event mentioning "cancelled" and no .part
        // file.
        server.gate.release();
        LocalServer.await(() -> screen().contains("\"ev\":\"error\""));
        assertTrue(screen().contains("cancelled"));
        assertFalse(new java.io.File(Downloads.file(app, "r1", 2) + ".part").exists());

        type("رقم السورة", "1");
        click("حذف");
        // Delete refreshes the screen right away, which returns it to the empty list and zero
        // bytes.
        assertTrue(screen().contains("[]\n0 "));
    }

    private void playSurah() throws Exception
    {
        String server = "http://surahs.test/r/";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 10);
        // Surahs 6 to 8 are registered so that prev and next from 7 have media to play.
        for (String n : new String[] {"006", "007", "008"})
        {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server + n + ".mp3"), info);
        }
        type("الخادم", server);
        type("رقم السورة", "7");
        type("رقم القارئ", "r1");
        type("العنوان", "Reciter");
        click("تشغيل السورة");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("playing", state().getString("state"));
    }

    /** Clicks the button and hands each intent that the activity sent to the one service. */
    private void click(String label)
    {
        find(label).performClick();
        Intent intent;
        // Every started intent is drained; the controller builds and creates the service once, and
        // onStartCommand is called directly because the controller only created it.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            if (service == null) service = Robolectric.buildService(PlayerService.class, intent).create();
            service.get().onStartCommand(intent, 0, 1);
        }
        // Idling runs what the service posted, so the labels reflect the op before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private void type(String hint, String text)
    {
        ((EditText) find(hint)).setText(text);
    }

    private View find(String text)
    {
        ViewGroup form = form();
        for (int i = 0; i < form.getChildCount(); i++)
        {
            View view = form.getChildAt(i);
            // Fields match by hint, and buttons and labels by text, since Button is a TextView.
            CharSequence shown = view instanceof EditText ? ((EditText) view).getHint() : ((TextView) view).getText();
            if (text.contentEquals(shown)) return view;
        }
        throw new AssertionError("no view " + text);
    }

    private String screen()
    {
        StringBuilder all = new StringBuilder();
        ViewGroup form = form();
        for (int i = 0; i < form.getChildCount(); i++)
        {
            View view = form.getChildAt(i);
            // Fields are skipped so typed text never matches the screen; button texts and label
            // texts are joined one per line.
            if (!(view instanceof EditText)) all.append(((TextView) view).getText()).append('\n');
        }
        return all.toString();
    }

    /** The player state that the screen shows. */
    private JSONObject state() throws JSONException
    {
        String shown = screen();
        // Parsing starts at the first "{\"state\"" text, which skips the labels before it; this
        // relies on the state JSON beginning with that key, as the snapshot set in open does.
        return new JSONObject(shown.substring(shown.indexOf("{\"state\"")));
    }

    private ViewGroup form()
    {
        // The content view holds the scroll view, and the scroll view holds the form.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }
}
