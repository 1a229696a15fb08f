/*
 * Manages offline mp3 downloads stored under the app's files directory. enqueue validates a job,
 * records the reciter name in an index.json map, and skips jobs whose file is already present.
 * Other jobs go on a static queue that a single daemon worker thread drains in order. Shared
 * static state is the queue, the worker handle, the cancel flag and the event sink. list walks the
 * per-reciter folders and joins them with the index to report what is stored, and totalBytes sums
 * its sizes.
 */
package net.bellelio.quran;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

// One-at-a-time offline downloads with progress. Each mp3 is transferred over
// HttpURLConnection into a ".part" file inside the app's internal files dir and
// renamed into place once complete.
//
// Queued/progress/done/error events are handed out as JSON strings via a Sink,
// posted on the main thread.
public class Downloads {
    public interface Sink { void onEvent(String json); }

    /**
     * emit reads this when posting and again on the main thread, so setting it to null also drops
     * events that are already posted but not yet run.
     */
    private static Sink sink;
    public static void setSink(Sink s) { sink = s; }

    /**
     * Fields default to empty strings so URL and path building never meet null; n becomes the
     * zero-padded file name.
     */
    private static class Job { String rid = "", reciter = "", name = "", server = "", direct = ""; int n = 1; }

    private static final LinkedBlockingQueue<Job> queue = new LinkedBlockingQueue<Job>();
    private static volatile Thread worker;
    /**
     * One flag for whatever is transferring; the worker clears it before each job, so a cancel
     * issued while idle has no effect on the next job.
     */
    private static volatile boolean cancelCurrent = false;
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static File dir(Context ctx) { return new File(ctx.getFilesDir(), "surahs"); }
    public static File file(Context ctx, String rid, int n) {
        // For example, rid "a b" and n 7 give surahs/a_b/007.mp3.
        return new File(new File(dir(ctx), safe(rid)), num(n) + ".mp3");
    }
    /**
     * For example, rid "r1" and n 7 give "r1-7".
     */
    public static String key(String rid, int n) { return rid + "-" + n; }

    // ===== public api =====

    public static void enqueue(Context ctx, String rid, String reciter, String name, String server, int n) {
        enqueue(ctx, rid, reciter, name, server, n, "");
    }

    public static void enqueue(Context ctx, String rid, String reciter, String name, String server, int n, String direct) {
        Job j = new Job();
        j.rid = rid == null ? "" : rid; j.reciter = reciter == null ? "" : reciter;
        j.name = name == null ? "" : name; j.server = server == null ? "" : server;
        j.direct = direct == null ? "" : direct; j.n = n;
        // A job with no rid, or with neither a server base nor a direct URL, is dropped without
        // any event.
        if (j.rid.length() == 0 || (j.server.length() == 0 && j.direct.length() == 0)) return;
        remember(ctx, j.rid, j.reciter);

        File dest = file(ctx, j.rid, j.n);
        // The 4096-byte threshold matches the minimum size transfer accepts, so a stored file
        // reports done with already=true and is never queued.
        if (dest.exists() && dest.length() >= 4096) {
            JSONObject e = new JSONObject();
            try { e.put("ev", "done"); e.put("rid", j.rid); e.put("n", j.n); e.put("bytes", dest.length()); e.put("already", true); } catch (Exception ig) {}
            emit(e);
            return;
        }
        JSONObject q = new JSONObject();
        try { q.put("ev", "queued"); q.put("rid", j.rid); q.put("n", j.n); } catch (Exception ig) {}
        emit(q);
        // The existence check runs only here, so the same rid and n enqueued twice before
        // finishing are downloaded twice.
        queue.offer(j);
        // The worker keeps the application context instead of the caller's context.
        startWorker(ctx.getApplicationContext());
    }

    // Cancels the transfer in progress; queued jobs stay queued.
    public static void cancel(String rid, int n) {
        // rid and n are ignored; only the running transfer stops.
        cancelCurrent = true;
    }

    public static boolean delete(Context ctx, String rid, int n) {
        boolean ok = false;
        try {
            File f = file(ctx, rid, n);
            // Returns true only if the mp3 existed and was deleted; removing the .part file does
            // not change the result.
            if (f.exists()) ok = f.delete();
            File part = new File(f.getAbsolutePath() + ".part");
            if (part.exists()) part.delete();
        } catch (Exception e) {}
        return ok;
    }

    // Removes leftover .part files from interrupted transfers.
    public static void sweep(Context ctx) {
        try {
            File[] folders = dir(ctx).listFiles();
            if (folders == null) return;
            for (int i = 0; i < folders.length; i++) {
                File[] fs = folders[i].listFiles();
                if (fs == null) continue;
                // Goes one level deep; index.json is a plain file, so its null listFiles result is
                // skipped.
                for (int j = 0; j < fs.length; j++) if (fs[j].getName().endsWith(".part")) fs[j].delete();
            }
        } catch (Exception e) {}
    }

    // ===== listing =====

    public static JSONArray list(Context ctx) {
        JSONArray out = new JSONArray();
        try {
            JSONObject idx = index(ctx);
            File[] folders = dir(ctx).listFiles();
            if (folders == null) return out;
            for (int i = 0; i < folders.length; i++) {
                File f = folders[i];
                if (!f.isDirectory()) continue;
                File[] fs = f.listFiles();
                if (fs == null) continue;
                for (int j = 0; j < fs.length; j++) {
                    File s = fs[j];
                    String nm = s.getName();
                    // ".part" files end in ".mp3.part" and are skipped; "007.mp3" parses to 7, and
                    // non-numeric names are passed over.
                    if (!nm.endsWith(".mp3") || s.length() <= 0) continue;
                    int n;
                    try { n = Integer.parseInt(nm.substring(0, nm.length() - 4)); } catch (Exception ig) { continue; }
                    JSONObject e = new JSONObject();
                    e.put("rid", f.getName());
                    // The lookup key is the folder name; the reciter is empty when the index has
                    // no entry.
                    e.put("reciter", idx.optString(f.getName(), ""));
                    e.put("n", n);
                    e.put("bytes", s.length());
                    out.put(e);
                }
            }
        } catch (Exception e) {}
        return out;
    }

    public static long totalBytes(Context ctx) {
        JSONArray a = list(ctx);
        long t = 0;
        for (int i = 0; i < a.length(); i++) t += a.optJSONObject(i).optLong("bytes", 0);
        return t;
    }

    // ===== internals =====

    private static File indexFile(Context ctx) { return new File(dir(ctx), "index.json"); }

    private static JSONObject index(Context ctx) {
        try {
            File f = indexFile(ctx);
            if (!f.exists()) return new JSONObject();
            // Reads the whole file in one call; a missing, empty or unparsable index becomes an
            // empty object.
            byte[] buf = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            int r = in.read(buf); in.close();
            if (r <= 0) return new JSONObject();
            return new JSONObject(new String(buf, 0, r, "UTF-8"));
        } catch (Exception e) { return new JSONObject(); }
    }

    private static void remember(Context ctx, String rid, String reciterName) {
        try {
            JSONObject idx = index(ctx);
            if (reciterName == null || reciterName.length() == 0) return;
            // Skips the disk write when the name is empty or already stored.
            if (reciterName.equals(idx.optString(rid, ""))) return;
            idx.put(rid, reciterName);
            File d = dir(ctx);
            if (!d.exists()) d.mkdirs();
            FileOutputStream out = new FileOutputStream(indexFile(ctx));
            out.write(idx.toString().getBytes("UTF-8")); out.close();
        } catch (Exception e) {}
    }

    private static String safe(String s) {
        if (s == null || s.length() == 0) return "unknown";
        // Characters outside letters, digits, underscore, dot and hyphen become underscores; null
        // or empty gives "unknown".
        return s.replaceAll("[^A-Za-z0-9_.-]", "_");
    }
    private static String num(int n) {
        // Pads to three digits: 7 gives "007", 42 gives "042", 114 stays "114".
        if (n < 10) return "00" + n;
        if (n < 100) return "0" + n;
        return String.valueOf(n);
    }

    private static void emit(final JSONObject e) {
        if (sink == null) return;
        final String s = e.toString();
        // The JSON is serialized before posting, and the sink is read again when the runnable
        // runs.
        main.post(new Runnable() { @Override public void run() { Sink current = sink; if (current != null) current.onEvent(s); } });
    }

    private static synchronized void startWorker(final Context ctx) {
        // synchronized together with the isAlive check keeps one worker running at a time.
        if (worker != null && worker.isAlive()) return;
        worker = new Thread(new Runnable() {
            @Override public void run() {
                while (true) {
                    Job j;
                    // Interrupting the worker ends its loop.
                    try { j = queue.take(); } catch (InterruptedException ie) { return; }
                    cancelCurrent = false;
                    transfer(ctx, j);
                }
            }
        });
        // As a daemon thread, the worker does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    private static void transfer(Context ctx, Job j) {
        // A direct URL wins; otherwise, for n 7, the URL is the server base followed by "007.mp3".
        String url = (j.direct != null && j.direct.length() > 0) ? j.direct : (j.server + num(j.n) + ".mp3");
        File dest = file(ctx, j.rid, j.n);
        File part = new File(dest.getAbsolutePath() + ".part");
        HttpURLConnection conn = null;
        FileOutputStream out = null;
        try {
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "Wateen/1.0");
            int code = conn.getResponseCode();
            // Any status other than 200 fails the job with a message like "HTTP 404".
            if (code != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + code);
            String ct = conn.getContentType();
            // Text content types such as an HTML page returned with status 200 fail the job.
            if (ct != null && ct.toLowerCase().contains("text/")) throw new Exception("محتوى غير صوتي");
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            out = new FileOutputStream(part);
            byte[] buf = new byte[16384];
            // total is -1 when the server sends no length; progress then reports 0 as the total.
            long got = 0, last = 0, emitStep = 131072; // report every 128KB
            int r;
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
                got += r;
                // Checked after each 16 KB chunk is written, so a cancel stops within one read.
                if (cancelCurrent) throw new Exception("cancelled");
                // Also reports once when the byte count reaches a known total, so the final
                // progress shows got equal to total.
                if (got - last > emitStep || (total > 0 && got >= total)) {
                    last = got;
                    JSONObject p = new JSONObject();
                    p.put("ev", "progress"); p.put("rid", j.rid); p.put("n", j.n);
                    p.put("got", got); p.put("total", total > 0 ? total : 0);
                    emit(p);
                }
            }
            in.close(); out.close(); out = null;
            // Bodies under 4096 bytes are treated as incomplete, the same threshold enqueue uses
            // to accept a stored file.
            if (got < 4096) throw new Exception("ملف غير مكتمل");
            // The old file is removed first so the rename does not run into an existing target.
            if (dest.exists()) dest.delete();
            if (!part.renameTo(dest)) throw new Exception("تعذر الحفظ");
            JSONObject done = new JSONObject();
            done.put("ev", "done"); done.put("rid", j.rid); done.put("n", j.n); done.put("bytes", dest.length());
            emit(done);
        } catch (Exception e) {
            if (out != null) try { out.close(); } catch (Exception ig) {}
            // Any failure, including a cancel, removes the partial file and reports the exception
            // message as an error event.
            if (part.exists()) part.delete();
            JSONObject err = new JSONObject();
            try { err.put("ev", "error"); err.put("rid", j.rid); err.put("n", j.n); err.put("message", String.valueOf(e.getMessage())); } catch (Exception ig) {}
            emit(err);
        } finally {
            // Runs on success and on failure.
            if (conn != null) conn.disconnect();
        }
    }
}
