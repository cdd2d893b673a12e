/*
 * Robolectric tests of EndpointDiscovery and SignedEndpoint against a KudoFlixServer reached
 * through the HTTPS proxy it sets up. Each test starts from a new singleton. ShadowSystemClock
 * drives the cache, back-off and proof windows, while wall-clock time stamps the manifests. prefs
 * opens the preferences file where the tests expect the revision and known origins to be saved.
 * The cases cover refresh, restore, signature, instance and revision checks, resolving and proving
 * candidates, and origin normalization.
 */
package com.jalvonia.kudoflix.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvonia.kudoflix.stubs.KudoFlixServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class EndpointDiscoveryTest {
    /**
     * INSTANCE is the id the server signs by default, ORIGIN is the manifest's origin, and INITIAL
     * is the bundled initial origin; the two hosts differ, so a swap to the manifest origin shows
     * in the results.
     */
    public static final String INSTANCE = "kudoflix-demo-instance";
    public static final String ORIGIN = "https://www.kudoflix.test";
    public static final String INITIAL = "https://kudoflix.test";

    private KudoFlixServer server;
    private SharedPreferences prefs;
    private EndpointDiscovery discovery;

    @Before
    public void setUp() throws Exception {
        server = new KudoFlixServer("/endpoint.json", INSTANCE, ORIGIN);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("kudoflix_connection_v1", Context.MODE_PRIVATE);
        discovery = fresh();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The singleton outlives a test in Robolectric's sandbox, while SystemClock starts again. */
    public static EndpointDiscovery fresh() throws Exception {
        // Nulling the static field makes the next get build a new object, which reads its state
        // back from preferences; MainActivityTest calls this too.
        Field instance = EndpointDiscovery.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return EndpointDiscovery.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void refreshVerifiesAndSavesTheManifest() throws Exception {
        server.revision = 7;
        // The tunnel origin becomes managed through the manifest, yet known_origins saves only
        // ORIGIN and INITIAL.
        server.managedOrigins = Arrays.asList(INITIAL, "https://abc-def.trycloudflare.com");

        assertEquals(ORIGIN, discovery.refresh(false));

        assertEquals(7, prefs.getLong("revision", 0));
        assertEquals(Set.of(ORIGIN, INITIAL), prefs.getStringSet("known_origins", null));
        assertTrue(discovery.isManaged("https://abc-def.trycloudflare.com"));
    }

    @Test
    public void aNewInstanceRestoresTheSavedManifest() throws Exception {
        discovery.refresh(false);
        server.close();

        assertEquals(ORIGIN, fresh().latestFor(INITIAL));
        // Only the first refresh reached the server; the new instance answers from the saved
        // manifest.
        assertEquals(1, server.requests.get());
    }

    @Test
    public void refreshKeepsTheCacheFor120SecondsAndWaits30BetweenAttempts() throws Exception {
        // At 29 s a forced refresh is still held back by the 30 s gap. At 31 s an unforced refresh
        // is served from the cache and a forced one fetches. At 151 s the cache from 31 s is 120 s
        // old, so even an unforced refresh fetches.
        discovery.refresh(false);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        discovery.refresh(true);
        assertEquals(1, server.requests.get());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        discovery.refresh(false);
        assertEquals(1, server.requests.get());
        discovery.refresh(true);
        assertEquals(2, server.requests.get());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(120));
        discovery.refresh(false);
        assertEquals(3, server.requests.get());
    }

    @Test
    public void aFailedAttemptWithoutCacheMakesTheNextOneWait() {
        // With a 503 and nothing cached, the first refresh fails with the status, and the forced
        // retry right after fails at once with the wait message, making no request.
        server.discoveryDown = true;

        assertEquals("Descubrimiento no disponible (503)",
                assertThrows(Exception.class, () -> discovery.refresh(false)).getMessage());
        assertEquals("Esperando antes de volver a buscar el servidor",
                assertThrows(Exception.class, () -> discovery.refresh(true)).getMessage());
        assertEquals(1, server.requests.get());
    }

    @Test
    public void anotherInstanceIsRefused() {
        server.instanceId = "someone-else";

        assertEquals("El servidor no pertenece a esta instalacion",
                assertThrows(Exception.class, () -> discovery.refresh(false)).getMessage());
    }

    @Test
    public void anOlderManifestIsRefusedAndTheCacheAnswers() throws Exception {
        server.revision = 5;
        discovery.refresh(false);
        server.revision = 4;
        server.origin = INITIAL;
        // The 31 s step clears the 30 s gap, so the request is made; revision 4 after 5 is
        // refused, and the cached ORIGIN answers instead of INITIAL.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));

        assertEquals(ORIGIN, discovery.refresh(true));
        assertEquals(2, server.requests.get());
    }

    @Test
    public void anExpiredSavedManifestIsNotRestored() throws Exception {
        String tunnel = "https://old.trycloudflare.com";
        server.origin = tunnel;
        long now = System.currentTimeMillis();
        // Both saved manifests were signed as issued a minute ago. The one expiring a minute ahead
        // is restored and makes the tunnel managed; the one that expired a millisecond ago is
        // dropped.
        for (long expiresAt : new long[] {now + 60_000, now - 1}) {
            prefs.edit().putString("manifest", server.envelope(server.manifest(now - 60_000, expiresAt))).commit();
            assertEquals(expiresAt > now, fresh().isManaged(tunnel));
        }
    }

    @Test
    public void resolveUsesTheManifestOnlyForManagedCandidates() throws Exception {
        // An unmanaged candidate comes back unchanged with no request, while INITIAL and an empty
        // candidate both resolve through the manifest to ORIGIN.
        assertEquals("https://elsewhere.example", discovery.resolve("https://elsewhere.example", false));
        assertEquals(0, server.requests.get());
        assertEquals(ORIGIN, discovery.resolve(INITIAL, false));
        assertEquals(ORIGIN, discovery.resolve("", false));
    }

    @Test
    public void withDiscoveryDownResolveKeepsOnlyAProvenCandidate() throws Exception {
        server.discoveryDown = true;
        // With discovery down, INITIAL comes back while its host's identity check passes. At 61 s
        // that proof has lapsed and the identity now names another instance, so the discovery
        // error is thrown.
        assertEquals(INITIAL, discovery.resolve(INITIAL, false));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        server.instanceId = "someone-else";
        assertEquals("Descubrimiento no disponible (503)",
                assertThrows(Exception.class, () -> discovery.resolve(INITIAL, false)).getMessage());
    }

    @Test
    public void aPassedProofCountsFor60Seconds() {
        assertFalse(discovery.verifiedHost("kudoflix.test"));
        assertTrue(discovery.prove(INITIAL));
        assertTrue(discovery.verifiedHost("kudoflix.test"));
        // The second prove reuses the first proof, so the count stays at 1.
        assertTrue(discovery.prove(INITIAL));
        assertEquals(1, server.requests.get());

        // At exactly 60 s the proof no longer counts, and a new one fails once the identity names
        // another instance.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        assertFalse(discovery.verifiedHost("kudoflix.test"));
        server.instanceId = "someone-else";
        assertFalse(discovery.prove(INITIAL));
    }

    @Test
    public void latestForSwapsManagedCandidatesOnlyWhileTheManifestIsUsable() throws Exception {
        // Before any refresh there is no manifest, so the candidate is kept.
        assertEquals(INITIAL, discovery.latestFor(INITIAL));
        discovery.refresh(false);
        assertEquals(ORIGIN, discovery.latestFor(INITIAL));
        assertEquals("https://elsewhere.example", discovery.latestFor("https://elsewhere.example"));
    }

    @Test
    public void isManagedAcceptsOnlyAllowedHttpsOrigins() {
        // Host case and a trailing slash are ignored, while http or a path makes an origin
        // unmanaged.
        assertTrue(discovery.isManaged("https://WWW.kudoflix.test/"));
        assertTrue(discovery.managedHost("kudoflix.test"));
        assertFalse(discovery.managedHost("elsewhere.example"));
        assertFalse(discovery.isManaged("http://kudoflix.test"));
        assertFalse(discovery.isManaged("https://kudoflix.test/watch"));
    }

    @Test
    public void initialOriginComesFromTheBundledConfig() throws Exception {
        assertEquals(INITIAL, discovery.initialOrigin());
    }

    @Test
    public void verifyUpdateChecksSignatureAndType() throws Exception {
        String update = "{\"schema\":1,\"type\":\"KudoFlixUpdate\",\"instanceId\":\"" + INSTANCE + "\",\"versionCode\":48001}";
        JSONObject envelope = new JSONObject(server.envelope(update));
        // The payload's versionCode comes back once the signature and type check out.
        assertEquals(48001, discovery.verifyUpdate(envelope).getInt("versionCode"));

        JSONObject endpoint = new JSONObject(server.envelope(update.replace("KudoFlixUpdate", "KudoFlixEndpoint")));
        assertEquals("No es un anuncio de actualizacion",
                assertThrows(Exception.class, () -> discovery.verifyUpdate(endpoint)).getMessage());
        // The payload now says 48002 but the signature still covers 48001, so verification fails.
        envelope.put("payload", Base64.getEncoder().encodeToString(update.replace("48001", "48002").getBytes()));
        assertEquals("Firma de conexion no valida",
                assertThrows(Exception.class, () -> discovery.verifyUpdate(envelope)).getMessage());
    }

    @Test
    public void originNormalizesAllowedHttpsOriginsAndRejectsTheRest() throws Exception {
        Set<String> allowed = Collections.singleton("kudoflix.test");
        // Host case, port 443 and the trailing slash are normalized away. The one-argument form
        // accepts the tunnel host, while the two-argument form rejects an upper-case tunnel host
        // along with the other listed forms.
        assertEquals("https://kudoflix.test", SignedEndpoint.origin("https://KudoFlix.test:443/", allowed));
        assertEquals("https://abc.trycloudflare.com", SignedEndpoint.origin("https://abc.trycloudflare.com"));
        for (String rejected : Arrays.asList("http://kudoflix.test", "https://kudoflix.test:8443",
                "https://user@kudoflix.test", "https://kudoflix.test/path", "https://kudoflix.test?q=1",
                "https://kudoflix.test#top", "https://other.test", "https://ABC.trycloudflare.com")) {
            assertThrows(rejected, Exception.class, () -> SignedEndpoint.origin(rejected, allowed));
        }
    }
}
