/*
 * Runs Downloads against a LocalServer on loopback under Robolectric, turning each event string
 * the sink receives into JSON in a list that count() tallies by its "ev" value. Tests wait through
 * LocalServer.await, which also runs the main looper, and then check both the events and the files
 * at the paths Downloads.file gives. start installs a fresh server and the sink before each test,
 * and stop removes the sink and closes the server, which also stops the Downloads worker thread.
 */
package net.bellelio.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets count() iterate while new events are being added, without a
     * ConcurrentModificationException.
     */
    private final List<JSONObject> events = new CopyOnWriteArrayList<JSONObject>();
    private LocalServer server;

    @Before
    public void start() throws Exception
    {
        server = new LocalServer();
        Downloads.setSink(event ->
        {
            try
            {
                events.add(new JSONObject(event));
            }
            catch (Exception e)
            {
                // A malformed event is rethrown unchecked, so it surfaces instead of being
                // dropped.
                throw new RuntimeException(e);
            }
        });
    }

    @After
    public void stop() throws Exception
    {
        Downloads.setSink(null);
        server.close();
    }

    @Test
    public void directUrlIsStoredWithItsReciterAndNotFetchedAgain() throws Exception
    {
        server.serve("files/surah.mp3", 200, "audio/mpeg", 20000, false);
        // An empty server string with a full URL in the last argument is the direct-URL form of
        // enqueue.
        Downloads.enqueue(app, "r2", "Reciter", "Surah", "", 5, server.base() + "files/surah.mp3");
        LocalServer.await(() -> count("done") == 1);
        // The first event of any transfer is expected to be "queued".
        assertEquals("queued", events.get(0).optString("ev"));
        assertEquals(20000, Downloads.file(app, "r2", 5).length());
        JSONObject stored = Downloads.list(app).getJSONObject(0);
        assertEquals("Reciter", stored.getString("reciter"));
        assertEquals(5, stored.getInt("n"));

        Downloads.enqueue(app, "r2", "Reciter", "Surah", "", 5, server.base() + "files/surah.mp3");
        LocalServer.await(() -> count("done") == 2);
        // A second request for a file already stored is expected to end in a done event flagged
        // "already".
        assertTrue(events.get(events.size() - 1).getBoolean("already"));
    }

    @Test
    public void failedTransfersGiveAnErrorAndLeaveNoFile() throws Exception
    {
        // The three surahs fail in different ways: a 404, an HTML content type, and a 1000-byte
        // audio body that the test also expects Downloads to reject.
        server.serve("001.mp3", 404, "audio/mpeg", 20000, false);
        server.serve("002.mp3", 200, "text/html", 20000, false);
        server.serve("003.mp3", 200, "audio/mpeg", 1000, false);
        // With a server base, surah n is fetched as its three-digit name, so 1 maps to base plus
        // "001.mp3".
        for (int n = 1; n <= 3; n++) Downloads.enqueue(app, "r1", "Reciter", "Surah", server.base(), n);
        LocalServer.await(() -> count("error") == 3);
        assertEquals(0, count("done"));
        assertTrue(events.toString().contains("HTTP 404"));
        for (int n = 1; n <= 3; n++)
        {
            File file = Downloads.file(app, "r1", n);
            assertFalse(file.exists());
            // A failed transfer must leave neither the final file nor its .part file behind.
            assertFalse(new File(file + ".part").exists());
        }
    }

    @Test
    public void listSkipsPartialAndOddNamesAndSweepAndDeleteClean() throws Exception
    {
        write(Downloads.file(app, "r1", 7), 5000);
        write(Downloads.file(app, "r1", 8), 3000);
        File part = new File(Downloads.file(app, "r1", 9) + ".part");
        write(part, 2000);
        // Complete files for 7 and 8, a .part for 9, and an oddly named file in the same folder;
        // only 7 and 8 should count, so the total is 5000 + 3000 = 8000.
        write(new File(Downloads.file(app, "r1", 1).getParentFile(), "cover.mp3"), 1000);

        JSONArray list = Downloads.list(app);
        assertEquals(2, list.length());
        assertEquals(8000, Downloads.totalBytes(app));

        Downloads.sweep(app);
        assertFalse(part.exists());
        assertTrue(Downloads.delete(app, "r1", 7));
        // Delete reports true when it removed the file and false once it is gone; afterwards only
        // surah 8's 3000 bytes remain.
        assertFalse(Downloads.delete(app, "r1", 7));
        assertEquals(3000, Downloads.totalBytes(app));
    }

    private int count(String ev)
    {
        int count = 0;
        for (JSONObject event : events) if (ev.equals(event.optString("ev"))) count++;
        return count;
    }

    private static void write(File file, int size) throws Exception
    {
        // The reciter's folder may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(new byte[size]);
        }
    }
}
