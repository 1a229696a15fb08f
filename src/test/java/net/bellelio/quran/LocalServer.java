package net.bellelio.quran;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

/** An HTTP server on 127.0.0.1 for the download tests. */
class LocalServer
{
    /** A held response waits for this gate before its headers, and again after HELD_BYTES. */
    static final int HELD_BYTES = 140000;
    final Semaphore gate = new Semaphore(0);
    private final HttpServer server;

    LocalServer() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String base()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void serve(String path, final int code, final String type, final int size, final boolean held)
    {
        server.createContext("/" + path, exchange ->
        {
            if (held) gate.acquireUninterruptibly();
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, size);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[held ? HELD_BYTES : size]);
            out.flush();
            if (held)
            {
                gate.acquireUninterruptibly();
                out.write(new byte[size - HELD_BYTES]);
            }
            out.close();
        });
    }

    /** Stops the server and the Downloads worker, which keeps the context of the test that started it. */
    void close() throws Exception
    {
        gate.release(10);
        server.stop(0);
        Field field = Downloads.class.getDeclaredField("worker");
        field.setAccessible(true);
        Thread worker = (Thread) field.get(null);
        if (worker != null)
        {
            worker.interrupt();
            worker.join(10000);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
