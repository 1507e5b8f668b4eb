/*
 * Base for the Robolectric tests. Before each test it resets the library's static singletons,
 * starts a collector HTTP server on a free loopback port, and writes the app key and that server's
 * URL into the app's meta-data. After each test it stops the server. Helpers filter received posts
 * by path, poll the main looper until a condition holds, switch the network on or off, make
 * fixed-answer servers and list the pending-data directory. Subclasses override messages() to
 * choose the in-app messages that the collector serves.
 */
package com.valravik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.valravik.android.payload.ContextPayload;
import com.valravik.android.payload.EventMessage;
import com.valravik.android.payload.InstalledEvent;
import com.valravik.android.payload.TraitsMessage;
import com.valravik.android.service.ServiceUrls;
import com.valravik.android.session.SessionManager;
import com.valravik.android.storage.PendingData;
import com.valravik.android.storage.PreferenceStore;

import collector.Collector;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Per-test setup: a collector stand-in on a free port, the app's meta-data pointing at it, and the
 * library's singletons emptied (they outlive the Application that Robolectric makes per test).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
    public static final String APP_KEY = "test-app-key";

    /**
     * A new collector is made for each test and stopped after it, so no posts carry over between
     * tests.
     */
    protected Collector collector;

    /** The in-app messages that the collector holds, by app key. */
    protected JSONObject messages() throws Exception {
        // An empty object means that no app key has in-app messages; InAppClientTest overrides
        // this.
        return new JSONObject();
    }

    @Before
    public void startCollector() throws Exception {
        collector = newCollector(messages());
    }

    @After
    public void stopCollector() {
        collector.stop();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Collector newCollector(JSONObject messages) throws Exception {
        // Resetting here, before pointAt, gives each collector empty singletons and sets
        // AppContextHolder's context to this test's Application.
        resetSingletons();
        // Port 0 lets the system pick a free port, which getPort() reads back.
        Collector collector = new Collector(0, messages);
        pointAt("http://127.0.0.1:" + collector.getPort() + "/");
        return collector;
    }

    /** Gives the app's manifest meta-data: the app key and the collector's base URL. */
    public static void pointAt(String baseUrl) {
        Bundle metaData = new Bundle();
        metaData.putString(PyzeUtils.APP_KEY, APP_KEY);
        metaData.putString(ServiceUrls.BASE_URL_KEY, baseUrl);
        // Puts the meta-data into the shadow package manager's package info, so code that reads
        // the application's meta-data finds the key and URL.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData = metaData;
    }

    /** Requests that servers made by answering() took. */
    public static final AtomicInteger answered = new AtomicInteger();

    /** A server that answers every request with this status and body. */
    public static HttpServer answering(int status, String body) throws Exception {
        // The counter is shared by all such servers and zeroed whenever one is made, so it
        // reflects only the latest server.
        answered.set(0);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            answered.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            // With an empty body the length is 0, which HttpServer sends as a chunked response
            // with no data.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity manager report no connection; online means
        // a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Keeps arrival order and matches paths exactly, so "/e" does not match "/x/e".
     */
    public static List<Collector.Received> received(Collector collector, String path) {
        List<Collector.Received> found = new ArrayList<>();
        for (Collector.Received r : collector.getReceived()) {
            if (r.path.equals(path)) {
                found.add(r);
            }
        }
        return found;
    }

    /** Runs the main looper, where background posts end, until the condition holds (10 s at most). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of idle and a 50 ms sleep come to about 10 s. Idling runs work that
        // background threads post to the main looper; false means the condition never held.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Lets queued background work end when nothing is awaited. */
    public static void settle() throws InterruptedException {
        // About 1 s, for tests that check that something did not happen and so have no condition
        // to wait on.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    public static File[] queuedFiles() {
        // listFiles() returns null rather than an empty array if the directory does not exist.
        return PendingData.getStorageDir(app()).listFiles();
    }

    /** Empties the singletons, as a new process would have them. */
    public static void resetSingletons() throws Exception {
        // Each class listed must declare a static field named "instance"; otherwise
        // getDeclaredField throws and the test fails before its body runs.
        for (Class<?> c : new Class<?>[] {PreferenceStore.class, SessionManager.class, EventMessage.class,
                ContextPayload.class, InstalledEvent.class, TraitsMessage.class}) {
            setStatic(c, "instance", null);
        }
        // Clears a sync flag so that a true value left by an earlier test does not carry over.
        setStatic(PendingData.class, "syncInProgress", false);
        // Robolectric makes a new Application for each test, so the held context is set to the
        // current one.
        setStatic(AppContextHolder.class, "context", app());
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on the class itself; setAccessible allows
        // writing private fields, and a null receiver works for statics.
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
