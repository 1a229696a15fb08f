/*
 * Drives PlayerService directly under Robolectric. send builds an intent from an op and name/value
 * extras and calls onStartCommand, media registers ShadowMediaPlayer info for each source, and
 * idle advances the main looper clock so that preparation, retries, the watchdog and the ticker
 * run. State is read back from the static PlayerService.lastState JSON. Each test gets a service
 * that is created but never started by an intent.
 */
package net.bellelio.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest
{
    private static final String SERVER = "http://surahs.test/r/";
    private final Context app = RuntimeEnvironment.getApplication();
    private PlayerService service;

    @Before
    public void create()
    {
        service = Robolectric.buildService(PlayerService.class).create().get();
    }

    @Test
    public void notificationAndSessionFollowPlayback() throws Exception
    {
        media("http://lessons.test/1.mp3", 60000, 10);
        send("playLesson", "url", "http://lessons.test/1.mp3", "title", "Lesson", "subtitle", "Part 1");
        // Connecting counts as playing, so a toggle pauses.
        send("toggle");
        // Preparation finishes during these 200 ms while paused, and the state must stay paused.
        idle(200);
        assertEquals("paused", state().getString("state"));
        send("playLesson", "url", "http://lessons.test/1.mp3", "title", "Lesson", "subtitle", "Part 1");
        idle(200);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Lesson", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Part 1", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification is expected to carry four actions and open MainActivity when tapped.
        assertEquals(4, notification.actions.length);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Robolectric's session has no system side, so its callback is called as the system would.
        MediaSession session = ReflectionHelpers.getField(service, "session");
        // The app's callback sits in the mCallback field of the holder kept in the session's own
        // mCallback field, so it is reached through both.
        MediaSession.Callback controls =
                ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
        controls.onPause();
        assertEquals("paused", state().getString("state"));
        controls.onPlay();
        assertEquals("playing", state().getString("state"));
        controls.onStop();
        // Idling with zero time runs the work the stop posted.
        idle(0);
        assertEquals("idle", state().getString("state"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void failuresRetryAfterGrowingDelaysThenGiveUp() throws Exception
    {
        // No media info is registered for this URL, so the first attempt fails and the state goes
        // straight to reconnecting.
        send("playRadio", "url", "http://radio.test/down");
        assertEquals("reconnecting", state().getString("state"));
        // Retries after 2, 4, 6 and 8 seconds; the fifth failure, at 20 s, is the last.
        idle(19990);
        assertEquals("reconnecting", state().getString("state"));
        idle(10);
        assertEquals("error", state().getString("state"));

        media("http://radio.test/down", 60000, 10);
        // The media is registered now, so resuming from error retries the same URL and plays.
        send("resume");
        idle(200);
        assertEquals("playing", state().getString("state"));

        // A pause while reconnecting holds the retried player until resume.
        send("playRadio", "url", "http://radio.test/late");
        // The info is added only after the first attempt fails, so the retry at 2 s prepares the
        // player, which the pause then holds.
        media("http://radio.test/late", 60000, 10);
        send("pause");
        idle(2200);
        assertEquals("paused", state().getString("state"));
        send("resume");
        assertEquals("playing", state().getString("state"));

        // A stop cancels the pending retry.
        send("playRadio", "url", "http://radio.test/other");
        send("stop");
        idle(3000);
        assertEquals("idle", state().getString("state"));

        // The watchdog retries a connect that stalls for 20 s.
        media("http://radio.test/stalled", 60000, -1);
        send("playRadio", "url", "http://radio.test/stalled");
        idle(19990);
        assertEquals("connecting", state().getString("state"));
        idle(10);
        assertEquals("reconnecting", state().getString("state"));
    }

    @Test
    public void downloadedSurahPlaysLocallyAndFallsBackToTheServer() throws Exception
    {
        File three = stored(3);
        // The stored file is registered by its absolute path, so only the local source can play.
        media(three.getAbsolutePath(), 60000, 10);
        send("playSurah", "server", SERVER, "n", 3, "reciterId", "r1");
        idle(200);
        assertEquals("playing", state().getString("state"));
        assertTrue(state().getBoolean("local"));

        // The stored file of surah 4 fails to play: the retry takes the remote URL.
        stored(4);
        // Surah 4's stored file has no media info and fails, while the remote URL is registered;
        // 2200 ms passes the first 2 s retry.
        media(SERVER + "004.mp3", 60000, 10);
        send("playSurah", "server", SERVER, "n", 4, "reciterId", "r1");
        assertEquals("reconnecting", state().getString("state"));
        idle(2200);
        assertEquals("playing", state().getString("state"));
        assertFalse(state().getBoolean("local"));
    }

    @Test
    public void nextAndPrevStayWithinSurahsAndAFinishedSurahGoesOn() throws Exception
    {
        // Surah 114 lasts 1000 ms so that its end can be reached by idling.
        media(SERVER + "114.mp3", 1000, 10);
        send("playSurah", "server", SERVER, "n", 114);
        idle(200);
        // Next at surah 114 must keep both the surah and playback.
        send("next");
        assertEquals(114, state().getInt("surah"));
        assertEquals("playing", state().getString("state"));
        // The last surah has no next one, so it ends paused.
        idle(1000);
        assertEquals("paused", state().getString("state"));

        media(SERVER + "001.mp3", 1000, 10);
        media(SERVER + "002.mp3", 60000, 10);
        send("playSurah", "server", SERVER, "n", 1);
        idle(200);
        // Prev at surah 1 stays on 1; when surah 1's 1000 ms run out, playback moves to 2.
        send("prev");
        assertEquals(1, state().getInt("surah"));
        assertEquals("playing", state().getString("state"));
        idle(1000);
        assertEquals(2, state().getInt("surah"));

        media("http://radio.test/live", 60000, 10);
        send("playRadio", "url", "http://radio.test/live");
        idle(200);
        // Next on a radio stream leaves the radio playing.
        send("next");
        assertEquals("radio", state().getString("kind"));
        assertEquals("playing", state().getString("state"));
    }

    @Test
    public void noisyAudioAndFocusLossPause() throws Exception
    {
        media("http://radio.test/live", 60000, 10);
        send("playRadio", "url", "http://radio.test/live");
        idle(200);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals("paused", state().getString("state"));
        send("resume");

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener comes from the last focus request that the service made to the shadow
        // AudioManager.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("paused", state().getString("state"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("playing", state().getString("state"));
        // After a permanent loss, a later gain must not restart playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("paused", state().getString("state"));
    }

    private void send(String op, Object... extras)
    {
        Intent intent = new Intent(app, PlayerService.class).putExtra("op", op);
        for (int i = 0; i < extras.length; i += 2)
        {
            // Extras alternate names and values; Integer values go in as ints and all others are
            // cast to String.
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        service.onStartCommand(intent, 0, 1);
    }

    private File stored(int n) throws Exception
    {
        File file = Downloads.file(app, "r1", n);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(new byte[5000]);
        }
        return file;
    }

    private static JSONObject state() throws Exception
    {
        // The snapshot is static, so it can be read without a reference to the service.
        return new JSONObject(PlayerService.lastState);
    }

    private static void media(String source, int duration, int preparationDelay)
    {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                new ShadowMediaPlayer.MediaInfo(duration, preparationDelay));
    }

    private static void idle(long ms)
    {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
