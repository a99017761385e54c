/*
 * Checks the install-referrer receiver against a local HTTP server. setUp starts the server on a
 * free port, records the raw query of each request, and points the app's s2s_referrer_url metadata
 * at it; AsyncTask work is made to run inline. An INSTALL_REFERRER broadcast should send referrer
 * and package as URL-encoded query parameters, and send nothing when the referrer is missing or
 * empty.
 */
package org.zenbevio.cpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    /**
     * The server's handler thread adds to this list while the test thread reads it.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the metadata URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().getRawQuery());
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("s2s_referrer_url", "http://localhost:" + server.getAddress().getPort() + "/referrer");
        // The task runs as soon as it is executed, so each case has finished when the broadcast has.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server down without waiting for open exchanges.
        server.stop(0);
    }

    private void sendInstallReferrer(Intent intent) {
        app.sendBroadcast(intent.setAction("com.android.vending.INSTALL_REFERRER"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendsReferrerAndPackageToServerOnlyWhenThereIsOne() {
        sendInstallReferrer(new Intent());
        sendInstallReferrer(new Intent().putExtra("referrer", ""));
        assertEquals(List.of(), received);
        sendInstallReferrer(new Intent().putExtra("referrer", "utm_source=ads&utm_medium=cpc"));
        // The = and & inside the referrer are encoded as %3D and %26, so it stays a single
        // parameter; package is the application's own package name.
        assertEquals(List.of("referrer=utm_source%3Dads%26utm_medium%3Dcpc&package=com.RenvoZa.Rummy"), received);
    }
}
