/*
 * Robolectric tests of MainActivity's start path. Each test runs a KudoFlixServer that serves the
 * signed manifest and clears the EndpointDiscovery singleton, then launches the activity and polls
 * until its WebView has loaded a URL or a toast has appeared. The tests check the origin that was
 * loaded, which links the WebView client keeps, the toast shown when the server can't be reached,
 * and how ServerOrigin.same compares origins.
 */
package com.jalvonia.kudoflix;

import static com.jalvonia.kudoflix.discovery.EndpointDiscoveryTest.INITIAL;
import static com.jalvonia.kudoflix.discovery.EndpointDiscoveryTest.INSTANCE;
import static com.jalvonia.kudoflix.discovery.EndpointDiscoveryTest.ORIGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalvonia.kudoflix.discovery.EndpointDiscoveryTest;
import com.jalvonia.kudoflix.stubs.KudoFlixServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private KudoFlixServer server;

    @Before
    public void setUp() throws Exception {
        server = new KudoFlixServer("/endpoint.json", INSTANCE, ORIGIN);
        // Without this, the discovery object and cached manifest left by an earlier test would
        // answer instead of the server.
        EndpointDiscoveryTest.fresh();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private WebView awaitOutcome(MainActivity activity) throws Exception {
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The activity's worker thread posts its outcome to the main looper, so each pass sleeps
        // 50 ms and then runs the queued main-thread tasks; 200 passes allow about 10 seconds.
        for (int wait = 0; wait < 200 && shadowOf(web).getLastLoadedUrl() == null
                && ShadowToast.getTextOfLatestToast() == null; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return web;
    }

    @Test
    public void opensTheManifestOriginAndKeepsOnlyItsLinks() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = awaitOutcome(activity);

        assertEquals(ORIGIN, shadowOf(web).getLastLoadedUrl());
        // A link on the loaded origin stays in the WebView and starts nothing, while one on
        // INITIAL, a different host, goes out as an ACTION_VIEW intent.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ORIGIN + "/watch/1"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, INITIAL + "/help"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(INITIAL + "/help", out.getDataString());
    }

    @Test
    public void showsTheErrorWhenTheServerCantBeReached() throws Exception {
        // The proxy settings still point at the closed port, so the connection is refused and that
        // message becomes the toast.
        server.close();
        WebView web = awaitOutcome(Robolectric.setupActivity(MainActivity.class));

        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sameOriginMeansSameSchemeHostAndEffectivePort() {
        // Host case, the default port and a path make no difference, while a different scheme or
        // port, user info, or an unparsable URL each count as another origin.
        assertTrue(ServerOrigin.same(ORIGIN, "HTTPS://WWW.KudoFlix.test:443/watch"));
        assertTrue(ServerOrigin.same("http://kudoflix.test", "http://kudoflix.test:80"));
        assertFalse(ServerOrigin.same(ORIGIN, "http://www.kudoflix.test"));
        assertFalse(ServerOrigin.same(ORIGIN, "https://www.kudoflix.test:8443"));
        assertFalse(ServerOrigin.same(ORIGIN, "https://user@www.kudoflix.test"));
        assertFalse(ServerOrigin.same(ORIGIN, "not a url"));
    }
}
