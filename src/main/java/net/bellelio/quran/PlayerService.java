/*
 * Plays one audio source at a time (a radio station, a numbered surah or a lesson) as a started
 * Android service, driven by the "op" extra of each start intent. onStartCommand dispatches to
 * private methods. start records the track fields, bumps a generation counter and calls
 * prepareCurrent, which builds a MediaPlayer that starts itself once async preparation finishes.
 * Failures go through scheduleRetry, which rebuilds the player after growing delays and gives up
 * after four retries. Every state change passes through setState, which refreshes the
 * MediaSession, the foreground notification and a JSON snapshot pushed to the static listener.
 */
package net.bellelio.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayerService extends Service
{
    /**
     * Receives each JSON snapshot built by sendState; calls are posted through the main-looper
     * handler.
     */
    public interface Listener
    {
        void onState(String json);
    }

    /**
     * Static and volatile so outside code can attach or clear it at any time; sendState reads it
     * again inside the posted runnable, so a listener cleared in between receives nothing.
     */
    static volatile Listener listener;
    /**
     * Latest snapshot, kept static so it can be read without a service instance; the default
     * describes the idle state at full volume.
     */
    static volatile String lastState = "{\"state\":\"idle\",\"volume\":1.0}";

    /**
     * The same id is used by startForeground and notify, so each update replaces the one
     * notification.
     */
    private static final int NOTIFICATION_ID = 1101;
    /**
     * Channel id registered in createChannel and passed to Notification.Builder on API 26 and
     * later.
     */
    private static final String CHANNEL = "wateen_playback";

    /**
     * Runs the ticker, the connect watchdog, delayed retries and listener callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioManager audio;
    private MediaPlayer player;
    private MediaSession session;
    private boolean foreground = false;

    /**
     * One of "radio", "surah" or "lesson", or empty after stop; completion handling and
     * next/previous depend on it.
     */
    private String kind = "";
    private String stationId = "";
    private String referer = "";
    private String url = "";
    private String remoteUrl = "";
    private String reciterName = "";
    private String surahName = "";
    /**
     * reciterId, server and surah let next and previous rebuild the neighbouring surah's URL;
     * surah stays within 1..114 when moved by them.
     */
    private String reciterId = "";
    private String server = "";
    private int surah = 0;
    /**
     * One of idle, connecting, reconnecting, playing, paused or error.
     */
    private String state = "idle";
    private float volume = 1f;
    /**
     * Consecutive failures since the last successful prepare or new start; drives the backoff
     * delay and the give-up point.
     */
    private int retries = 0;
    /**
     * Incremented by start, by a rebuilding resume and by stop; delayed retries capture it and do
     * nothing once it has changed, so a retry for an abandoned track cannot rebuild a player.
     */
    private int generation = 0;
    private boolean pausedForFocus = false;
    /**
     * Typed as Object and cast back in abandonFocus; only set on API 26 and later, where
     * AudioFocusRequest exists.
     */
    private Object focusRequest;
    private BroadcastReceiver noisyReceiver;

    private final Runnable ticker = new Runnable()
    {
        @Override
        public void run()
        {
            // While active, pushes a snapshot once a second so the listener sees the position
            // advance; any other state ends the loop because the runnable stops reposting itself.
            if ("playing".equals(state) || "connecting".equals(state) || "reconnecting".equals(state))
            {
                sendState();
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final Runnable retryTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Rebuilds the player for whatever generation is current when it runs.
            prepareCurrent(generation);
        }
    };

    // If the player is still connecting 20s after preparing started, treat it
    // as a failure and retry.
    private final Runnable connectWatchdog = new Runnable()
    {
        @Override
        public void run()
        {
            // A successful prepare has already moved the state to playing, so the watchdog does
            // nothing then; releasePlayer also cancels it.
            if ("connecting".equals(state) || "reconnecting".equals(state)) scheduleRetry();
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            // Permanent loss pauses and clears the flag, so no later gain resumes on its own.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
            {
                pausedForFocus = false;
                pause();
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            {
                // Only a transient loss during actual playback pauses; connecting or already
                // paused states are left alone. The flag is set after pause, which clears it.
                boolean playing = "playing".equals(state);
                if (playing) pause();
                pausedForFocus = playing;
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && pausedForFocus)
            {
                pausedForFocus = false;
                resume();
            }
        }
    };

    @Override
    public void onCreate()
    {
        // Audio manager, channel, session and noisy receiver are all set up before the first
        // command arrives.
        super.onCreate();
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        createChannel();

        // Media buttons and system controls reach the same private methods as the intent ops.
        session = new MediaSession(this, "Wateen");
        session.setCallback(new MediaSession.Callback()
        {
            @Override public void onPlay()
            {
                PlayerService.this.resume();
            }

            @Override public void onPause()
            {
                PlayerService.this.pause();
            }

            @Override public void onStop()
            {
                PlayerService.this.stopPlayback();
            }

            @Override public void onSkipToNext()
            {
                PlayerService.this.next();
            }

            @Override public void onSkipToPrevious()
            {
                PlayerService.this.previous();
            }
        });
        // The session must be active to receive media button events.
        session.setActive(true);

        registerNoisy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The system hands a null intent when it recreates a sticky service; there is no command
        // to run.
        if (intent == null) return START_STICKY;
        String op = intent.getStringExtra("op");
        if (op == null) op = "";

        String id = intent.getStringExtra("id");
        // Taken from the id extra for playRadio and cleared by the other play ops; pause, seek,
        // volume and the rest keep it.
        if (op.startsWith("play")) stationId = "playRadio".equals(op) && id != null ? id : "";

        if ("playRadio".equals(op))
        {
            start(intent.getStringExtra("url"), "radio", intent.getStringExtra("name"), "", "", "", 0);
        }
        else if ("playSurah".equals(op))
        {
            String direct = intent.getStringExtra("directUrl");
            // A non-empty directUrl wins; otherwise the URL is built from server and n, with n
            // defaulting to 1, e.g. prefix S and n 7 give S007.mp3.
            String sourceUrl = direct != null && direct.length() > 0
                    ? direct
                    : surahUrl(intent.getStringExtra("server"), intent.getIntExtra("n", 1));
            start(
                    sourceUrl,
                    "surah",
                    intent.getStringExtra("reciter"),
                    intent.getStringExtra("surahName"),
                    intent.getStringExtra("reciterId"),
                    intent.getStringExtra("server"),
                    intent.getIntExtra("n", 1)
            );
        }
        else if ("playLesson".equals(op))
        {
            // Kept after the lesson starts and sent as the Referer header by createPlayer when
            // non-empty; stopPlayback does not clear it.
            referer = intent.getStringExtra("referer");
            if (referer == null) referer = "";
            start(intent.getStringExtra("url"), "lesson", intent.getStringExtra("title"),
                    intent.getStringExtra("subtitle"), "", "", 0);
        }
        else if ("pause".equals(op))
        {
            pause();
        }
        else if ("resume".equals(op))
        {
            resume();
        }
        else if ("toggle".equals(op))
        {
            // Buffering counts as playing here, so toggling while connecting pauses.
            if ("playing".equals(state) || "connecting".equals(state) || "reconnecting".equals(state)) pause();
            else resume();
        }
        else if ("next".equals(op))
        {
            next();
        }
        else if ("prev".equals(op))
        {
            previous();
        }
        else if ("seek".equals(op))
        {
            seekTo(intent.getLongExtra("ms", 0));
        }
        else if ("volume".equals(op))
        {
            // Read as a double and clamped to 0..1 by setVolume.
            setVolume((float) intent.getDoubleExtra("v", 1.0));
        }
        else if ("stop".equals(op))
        {
            stopPlayback();
        }

        // Asks the system to recreate the service after it is killed; that restart arrives as the
        // null intent handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Zero-pads n to three digits, e.g. 5 gives 005, 42 gives 042 and 114 stays 114; server is
     * used verbatim as the prefix.
     */
    private static String surahUrl(String server, int n)
    {
        String padded = n < 10 ? "00" + n : (n < 100 ? "0" + n : String.valueOf(n));
        return server + padded + ".mp3";
    }

    private void start(String newUrl, String newKind, String title, String subtitle,
                       String newReciterId, String newServer, int newSurah)
    {
        // A null or empty URL is ignored and leaves the current playback untouched.
        if (newUrl == null || newUrl.length() == 0) return;

        remoteUrl = newUrl;
        String effectiveUrl = newUrl;
        if ("surah".equals(newKind) && newReciterId != null && newReciterId.length() > 0)
        {
            try
            {
                File f = Downloads.file(this, newReciterId, newSurah);
                // A local copy is used only if it exists and holds at least 4096 bytes; a smaller
                // file or any exception from Downloads.file keeps the network URL.
                if (f.exists() && f.length() >= 4096) effectiveUrl = Uri.fromFile(f).toString();
            }
            catch (Exception ignored) {}
        }

        url = effectiveUrl;
        kind = newKind;
        reciterName = title == null ? "" : title;
        surahName = subtitle == null ? "" : subtitle;
        reciterId = newReciterId == null ? "" : newReciterId;
        server = newServer == null ? "" : newServer;
        surah = newSurah;
        retries = 0;
        pausedForFocus = false;
        requestFocus();
        // Drops the previous track's pending ticker, watchdog and retry before the new one starts.
        handler.removeCallbacks(retryTask);
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(connectWatchdog);
        // Bumping the generation invalidates any retry runnable scheduleRetry already posted for
        // the previous track.
        generation++;
        // Set before preparing, so a synchronous failure inside prepareCurrent can move the state
        // on to reconnecting.
        setState("connecting");
        prepareCurrent(generation);
        // Runs after preparing begins, so the notification shows whatever state prepareCurrent
        // left behind.
        startForegroundNow();
    }

    /**
     * Tears down the current player before checking the token; a stale token leaves no player at
     * all.
     */
    private void prepareCurrent(int token)
    {
        releasePlayer();
        if (token != generation) return;
        createPlayer(url);
    }

    // Follows up to five HTTP redirects by hand and returns the last URL reached.
    private static String follow(String startUrl)
    {
        // Non-HTTP(S) URLs, non-redirect responses and any exception return the URL reached so
        // far; after five hops the fifth Location is returned unchecked.
        String url = startUrl;
        for (int i = 0; i < 5; i++)
        {
            HttpURLConnection conn = null;
            try
            {
                URL u = new URL(url);
                String proto = u.getProtocol();
                if (!"http".equals(proto) && !"https".equals(proto)) return url;
                conn = (HttpURLConnection) u.openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("User-Agent", "Wateen/1.0");
                int code = conn.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308)
                {
                    String loc = conn.getHeaderField("Location");
                    if (loc == null || loc.length() <= 0) return url;
                    // A Location starting with "/" is rebuilt from protocol, host and port; the
                    // port is omitted when the URL had none (getPort returns -1). Other Location
                    // values are used as given.
                    if (loc.startsWith("/"))
                    {
                        String port = u.getPort() > 0 ? ":" + u.getPort() : "";
                        loc = proto + "://" + u.getHost() + port + loc;
                    }
                    url = loc;
                    continue;
                }
                return url;
            }
            catch (Exception e)
            {
                return url;
            }
            finally
            {
                if (conn != null) conn.disconnect();
            }
        }
        return url;
    }

    /**
     * Success continues in onPrepared; a synchronous exception or a later onError both lead to
     * scheduleRetry.
     */
    private void createPlayer(String sourceUrl)
    {
        releasePlayer();
        try
        {
            player = new MediaPlayer();
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            player.setAudioAttributes(attrs);
            // Holds a partial wake lock while playing, so the CPU keeps running with the screen
            // off.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            // Each track and each retry builds a fresh player, so the current volume is applied
            // again here.
            player.setVolume(volume, volume);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    // A successful prepare resets the retry count, so later failures begin the
                    // backoff from the start.
                    retries = 0;
                    // A pause while connecting keeps the prepared player stopped until resume.
                    if ("paused".equals(state)) return;
                    mp.start();
                    setState("playing");
                    startForegroundNow();
                    // Removing before posting guarantees a single ticker loop.
                    handler.removeCallbacks(ticker);
                    handler.post(ticker);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    // A finished surah advances to the next one; other kinds, and a surah with no
                    // next one, are marked paused.
                    if ("surah".equals(kind)) next();
                    if ("playing".equals(state)) setState("paused");
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    scheduleRetry();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // onCompletion.
                    return true;
                }
            });

            // The headers apply only to network sources; Icy-MetaData asks stream servers for
            // in-band metadata.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/120 Mobile Safari/537.36");
            headers.put("Icy-MetaData", "1");
            if (referer != null && referer.length() > 0) headers.put("Referer", referer);
            // A downloaded surah is a local file — play it straight from disk.
            if (sourceUrl != null && sourceUrl.startsWith("file://"))
            {
                player.setDataSource(Uri.parse(sourceUrl).getPath());
            }
            else
            {
                player.setDataSource(this, Uri.parse(sourceUrl), headers);
            }
            // Preparation runs asynchronously and its outcome arrives through the listeners set
            // above.
            player.prepareAsync();
            handler.removeCallbacks(connectWatchdog);
            // Arms the 20-second watchdog for this attempt, replacing any earlier one.
            handler.postDelayed(connectWatchdog, 20000);
        }
        catch (Exception e)
        {
            scheduleRetry();
        }
    }

    /**
     * Delay is min(12000, retries * 2000), so the attempts wait 2, 4, 6 and 8 seconds; the fifth
     * failure makes retries 5 and ends in error.
     */
    private void scheduleRetry()
    {
        releasePlayer();
        retries++;
        // On the first failure of a local file, fall back to the remote URL.
        if (retries == 1 && url != null && url.startsWith("file://") && remoteUrl.length() > 0) url = remoteUrl;
        if (retries > 4)
        {
            setState("error");
            // Drops foreground status but keeps the notification on screen; the foreground flag
            // stays as it was.
            stopForeground(false);
            return;
        }
        setState("reconnecting");
        // Captures the generation so the delayed rebuild is skipped if start, resume or stop has
        // changed it meanwhile.
        final int gen = generation;
        int delay = Math.min(12000, retries * 2000);
        handler.removeCallbacks(retryTask);
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (gen == generation) prepareCurrent(gen);
            }
        }, delay);
    }

    /**
     * Pauses only a player that is actually playing, but always marks the state paused, which also
     * ends the ticker loop.
     */
    private void pause()
    {
        pausedForFocus = false;
        try
        {
            if (player != null && player.isPlaying()) player.pause();
        }
        catch (Exception ignored) {}
        setState("paused");
    }

    /**
     * A negative position or a missing player is ignored; API 26 and later seek to the closest
     * frame, older versions take an int.
     */
    private void seekTo(long ms)
    {
        if (player == null || ms < 0) return;
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                player.seekTo(ms, MediaPlayer.SEEK_CLOSEST);
            else
                player.seekTo((int) ms);
        }
        catch (Exception ignored) {}
        sendState(); // reflect the new position immediately
    }

    /**
     * With no player, as after an error, rebuilds from url under a fresh generation; after stop
     * url is empty, so nothing happens.
     */
    private void resume()
    {
        if (player == null)
        {
            if (url != null && url.length() > 0)
            {
                retries = 0;
                generation++;
                prepareCurrent(generation);
                setState("connecting");
            }
            return;
        }
        try
        {
            // start is called only when not already playing; the state becomes playing either way.
            if (!player.isPlaying()) player.start();
            setState("playing");
            // A pause ended the ticker loop, so it is posted again as onPrepared does.
            handler.removeCallbacks(ticker);
            handler.post(ticker);
        }
        catch (Exception e)
        {
            // If start throws, the player is rebuilt from scratch as if there were none.
            retries = 0;
            generation++;
            prepareCurrent(generation);
            setState("connecting");
        }
    }

    private void next()
    {
        // Works only for a surah whose server prefix is known, and stops at 114; the surah name is
        // cleared and the reciter and server are carried over.
        if (!"surah".equals(kind) || server.length() == 0 || surah >= 114) return;
        start(surahUrl(server, surah + 1), "surah", reciterName, "", reciterId, server, surah + 1);
    }

    private void previous()
    {
        // Stops at surah 1; otherwise mirrors next with the number decreased.
        if (!"surah".equals(kind) || server.length() == 0 || surah <= 1) return;
        start(surahUrl(server, surah - 1), "surah", reciterName, "", reciterId, server, surah - 1);
    }

    private void setVolume(float value)
    {
        // Clamps to 0..1, e.g. 1.5 becomes 1 and -0.2 becomes 0.
        volume = value < 0 ? 0 : (value > 1 ? 1 : value);
        try
        {
            if (player != null) player.setVolume(volume, volume);
        }
        catch (Exception ignored) {}
        sendState();
    }

    private void stopPlayback()
    {
        // Bumping the generation first invalidates any retry runnables already posted.
        generation++;
        handler.removeCallbacks(connectWatchdog);
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(retryTask);
        releasePlayer();
        url = "";
        kind = "";
        stationId = "";
        reciterName = "";
        surahName = "";
        reciterId = "";
        surah = 0;
        retries = 0;
        setState("idle");
        abandonFocus();
        // STOP_FOREGROUND_REMOVE exists from API 24; older versions use the boolean form, and both
        // remove the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
        else stopForeground(true);
        foreground = false;
        stopSelf();
    }

    /**
     * The watchdog is cancelled together with the player so it cannot retry an attempt that no
     * longer exists.
     */
    private void releasePlayer()
    {
        handler.removeCallbacks(connectWatchdog);
        if (player != null)
        {
            // reset and release each sit in their own try, so a failure in one does not skip the
            // other or leave player set.
            try { player.reset(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    /**
     * Requests full focus each time a track starts; on API 26 and later the request object is kept
     * so abandonFocus can hand back the same one.
     */
    private void requestFocus()
    {
        if (audio == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(focusListener)
                    .setWillPauseWhenDucked(false)
                    .build();
            focusRequest = request;
            audio.requestAudioFocus(request);
        }
        else
        {
            audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonFocus()
    {
        if (audio == null) return;
        // Without a stored request object, the legacy abandon call with the same listener is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null)
        {
            audio.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
            focusRequest = null;
        }
        else
        {
            audio.abandonAudioFocus(focusListener);
        }
    }

    /**
     * Registered once in onCreate and unregistered in onDestroy; audio becoming noisy, such as
     * headphones being unplugged, pauses playback.
     */
    private void registerNoisy()
    {
        noisyReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) pause();
            }
        };
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);
    }

    /**
     * Channels exist only from API 26; this one is low importance, with no badge and no sound.
     */
    private void createChannel()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL,
                    "\u0627\u0644\u062a\u0634\u063a\u064a\u0644",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * Rebuilt from the current fields on every call, so it always reflects the latest state and
     * titles.
     */
    private Notification buildNotification()
    {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flagsImm;

        // FLAG_IMMUTABLE exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            flagsImm = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        else
        {
            flagsImm = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        PendingIntent openPi = PendingIntent.getActivity(this, 0, open, flagsImm);

        // Buffering counts as playing, so the toggle shows a pause icon and the notification stays
        // ongoing.
        boolean playing = "playing".equals(state) || "connecting".equals(state) || "reconnecting".equals(state);
        // The four command intents differ only in extras, which PendingIntent matching ignores, so
        // distinct request codes 1-4 keep FLAG_UPDATE_CURRENT from merging them.
        PendingIntent toggle = PendingIntent.getService(this, 1, command("toggle"), flagsImm);
        PendingIntent prev = PendingIntent.getService(this, 2, command("prev"), flagsImm);
        PendingIntent next = PendingIntent.getService(this, 3, command("next"), flagsImm);
        PendingIntent stop = PendingIntent.getService(this, 4, command("stop"), flagsImm);

        String title = reciterName.length() > 0 ? reciterName : "\u0627\u0644\u0648\u062a\u064a\u0646";
        // Priority: surah name, then fixed text for radio, then a fixed prefix plus the number for
        // a surah, then fixed app text; e.g. next from surah 2 clears the name, so the prefix and
        // 3 are shown.
        String subtitle = surahName.length() > 0
                ? surahName
                : ("radio".equals(kind) ? "\u0628\u062b \u0645\u0628\u0627\u0634\u0631"
                : ("surah".equals(kind) ? "\u0633\u0648\u0631\u0629 " + surah : "\u0627\u0644\u0648\u062a\u064a\u0646"));

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);

        builder.setContentTitle(title)
                .setContentText(subtitle)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(openPi)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_previous, "\u0627\u0644\u0633\u0627\u0628\u0642", prev).build())
                .addAction(new Notification.Action.Builder(
                        playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "\u0625\u064a\u0642\u0627\u0641 \u0645\u0624\u0642\u062a" : "\u062a\u0634\u063a\u064a\u0644",
                        toggle).build())
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_next, "\u0627\u0644\u062a\u0627\u0644\u064a", next).build())
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_menu_close_clear_cancel, "\u0625\u064a\u0642\u0627\u0641", stop).build());

        // Compact view shows the first three actions, previous, toggle and next; stop appears only
        // when expanded.
        Notification.MediaStyle style = new Notification.MediaStyle()
                .setShowActionsInCompactView(0, 1, 2);
        // Linking the session token lets system media controls drive this session.
        if (session != null) style.setMediaSession(session.getSessionToken());
        builder.setStyle(style);

        return builder.build();
    }

    /**
     * Builds an intent back to this service that onStartCommand dispatches on its op extra.
     */
    private Intent command(String op)
    {
        Intent intent = new Intent(this, PlayerService.class);
        intent.putExtra("op", op);
        return intent;
    }

    /**
     * Called on each start and each successful prepare, re-posting the notification; on API 29 and
     * later it declares the media-playback type. A thrown exception leaves the foreground flag
     * unchanged.
     */
    private void startForegroundNow()
    {
        try
        {
            Notification notification = buildNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }
            else
            {
                startForeground(NOTIFICATION_ID, notification);
            }
            foreground = true;
        }
        catch (Exception ignored) {}
    }

    /**
     * Nothing is posted until the service has gone foreground at least once.
     */
    private void updateNotification()
    {
        if (!foreground) return;
        try
        {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification());
        }
        catch (Exception ignored) {}
    }

    /**
     * The single path for state changes: session first, then notification, then listener.
     */
    private void setState(String newState)
    {
        state = newState;
        updateSession();
        updateNotification();
        sendState();
    }

    /**
     * pos and dur are read only while playing or paused; a non-positive duration, as for live
     * streams, is reported as 0, and local is true when a downloaded file is playing.
     */
    private void sendState()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("state", state);
            obj.put("kind", kind);
            obj.put("stationId", stationId);
            obj.put("title", reciterName);
            obj.put("subtitle", surahName);
            obj.put("reciterId", reciterId);
            obj.put("surah", surah);
            obj.put("volume", volume);
            int pos = 0;
            int dur = 0;
            try
            {
                if (player != null && ("playing".equals(state) || "paused".equals(state)))
                {
                    pos = player.getCurrentPosition();
                    dur = player.getDuration();
                }
            }
            catch (Exception ignored) {}
            obj.put("local", url != null && url.startsWith("file://"));
            obj.put("pos", pos);
            obj.put("dur", dur > 0 ? dur : 0);
        }
        catch (Exception ignored) {}

        // Stored even when no listener is attached, so a later reader still sees the latest state.
        lastState = obj.toString();
        final Listener current = listener;
        if (current != null)
        {
            // The posted runnable reads lastState when it runs, not the string built here, so
            // several queued posts may all deliver the newest snapshot.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Listener l = listener;
                    if (l != null) l.onState(lastState);
                }
            });
        }
    }

    /**
     * Maps the state strings to PlaybackState values, with both connecting and reconnecting
     * reported as buffering; the position is read from any existing player.
     */
    private void updateSession()
    {
        if (session == null) return;
        int sessionState;

        if ("playing".equals(state)) sessionState = PlaybackState.STATE_PLAYING;
        else if ("paused".equals(state)) sessionState = PlaybackState.STATE_PAUSED;
        else if ("connecting".equals(state) || "reconnecting".equals(state)) sessionState = PlaybackState.STATE_BUFFERING;
        else if ("error".equals(state)) sessionState = PlaybackState.STATE_ERROR;
        else sessionState = PlaybackState.STATE_STOPPED;

        long pos = 0;
        try { if (player != null) pos = player.getCurrentPosition(); } catch (Exception ignored) {}
        PlaybackState.Builder pb = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                        PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP |
                        PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(sessionState, pos, 1f);
        session.setPlaybackState(pb.build());

        MediaMetadata.Builder mb = new MediaMetadata.Builder();
        // Title falls back to fixed text; album falls back to fixed text for radio and is
        // otherwise empty.
        mb.putString(MediaMetadata.METADATA_KEY_TITLE, reciterName.length() > 0 ? reciterName : "\u0627\u0644\u0648\u062a\u064a\u0646");
        mb.putString(MediaMetadata.METADATA_KEY_ARTIST, "\u0627\u0644\u0648\u062a\u064a\u0646");
        mb.putString(MediaMetadata.METADATA_KEY_ALBUM, surahName.length() > 0 ? surahName : ("radio".equals(kind) ? "\u0628\u062b \u0645\u0628\u0627\u0634\u0631" : ""));
        session.setMetadata(mb.build());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        // Playback continues after the task is removed.
    }

    @Override
    public void onDestroy()
    {
        // Clears every pending callback at once: ticker, watchdog, retries and queued listener
        // posts.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        abandonFocus();
        try
        {
            if (noisyReceiver != null) unregisterReceiver(noisyReceiver);
        }
        catch (Exception ignored) {}
        // The session is deactivated and released last, after the player and focus are gone.
        if (session != null)
        {
            session.setActive(false);
            session.release();
            session = null;
        }
        super.onDestroy();
    }
}
