/*
 * Chooses the server origin the app should talk to. A process-wide singleton reads a bundled JSON
 * config from assets, builds a SignedEndpoint verifier from it, and restores the last verified
 * manifest from private preferences. refresh fetches the signed manifest from the discovery URL,
 * verifies it, and saves it with its revision and the known origins. resolve and latestFor replace
 * managed candidates with the manifest origin; when discovery fails, resolve falls back to a
 * signed identity challenge through prove. The mutating methods synchronize on the instance, and
 * cached is volatile so unsynchronized readers see the newest manifest.
 */
package com.jalvonia.kudoflix.discovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EndpointDiscovery {
    private static EndpointDiscovery instance;
    private final SharedPreferences prefs;
    private final JSONObject config;
    private final SignedEndpoint verifier;
    private final Set<String> allowedHosts;
    /**
     * Maps an origin to the elapsedRealtime of its last passed identity proof; a proof counts for
     * 60 seconds and entries are never removed.
     */
    private final Map<String, Long> proofs = new HashMap<>();
    private volatile JSONObject cached;
    /**
     * Both start negative so neither the 30-second nor the 120-second window in refresh can block
     * the first call, even just after boot when elapsedRealtime is small.
     */
    private long lastAttempt = -60_000L;
    private long lastSuccess = -120_000L;

    private EndpointDiscovery(Context context) throws Exception {
        prefs = context.getSharedPreferences("kudoflix_connection_v1", Context.MODE_PRIVATE);
        try (InputStream input = context.getAssets().open("kudoflix-discovery.json")) {
            config = new JSONObject(read(input, 64 * 1024));
        }
        allowedHosts = readAllowedHosts(config);
        verifier = new SignedEndpoint(
                config.getString("publicKey"), config.getString("instanceId"), allowedHosts
        );
        // A saved manifest that is missing, unparsable, expired or below the stored revision
        // leaves cached null, so refresh has to fetch before it can answer.
        try {
            cached = verifier.manifest(new JSONObject(prefs.getString("manifest", "")),
                    System.currentTimeMillis(), prefs.getLong("revision", 0));
        } catch (Exception ignored) {
            cached = null;
        }
    }

    /**
     * Lazily creates the singleton from the application context, so it holds no reference to the
     * caller's activity.
     */
    public static synchronized EndpointDiscovery get(Context context) throws Exception {
        if (instance == null) instance = new EndpointDiscovery(context.getApplicationContext());
        return instance;
    }

    public String initialOrigin() throws Exception {
        JSONArray origins = config.getJSONArray("initialOrigins");
        // Takes the last entry of initialOrigins, normalized by SignedEndpoint.origin; throws if
        // the array is empty or the entry is not an allowed https origin.
        return SignedEndpoint.origin(origins.getString(origins.length() - 1), allowedHosts);
    }

    /**
     * Trims the entries and skips blank ones, keeping their order and dropping duplicates. Without
     * the key the set is empty, and only trycloudflare hosts then pass origin checks.
     */
    static Set<String> readAllowedHosts(JSONObject config) {
        JSONArray values = config.optJSONArray("allowedHosts");
        Set<String> hosts = new LinkedHashSet<>();
        if (values == null) return hosts;
        for (int index = 0; index < values.length(); index++) {
            String host = values.optString(index, "").trim();
            if (!host.isEmpty()) hosts.add(host);
        }
        return hosts;
    }

    /**
     * True when the normalized origin's host is in allowedHosts, or the origin is in the saved
     * known_origins, in initialOrigins, or in the cached manifest. Any input that origin rejects
     * (http, a path, a query, an unlisted host) counts as unmanaged.
     */
    public boolean isManaged(String input) {
        try {
            String origin = SignedEndpoint.origin(input, allowedHosts);
            if (allowedHosts.contains(new URI(origin).getHost())) return true;
            if (prefs.getStringSet("known_origins", new HashSet<String>()).contains(origin)) return true;
            JSONArray initial = config.getJSONArray("initialOrigins");
            for (int i = 0; i < initial.length(); i++) if (origin.equals(initial.getString(i))) return true;
            JSONObject manifest = cached;
            if (manifest != null) {
                if (origin.equals(manifest.getString("origin"))) return true;
                JSONArray managed = manifest.getJSONArray("managedOrigins");
                for (int i = 0; i < managed.length(); i++) if (origin.equals(managed.getString(i))) return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    public boolean managedHost(String host) {
        return isManaged("https://" + host);
    }

    /**
     * Marks tunnel hosts so refresh does not carry them forward in known_origins.
     */
    private static boolean temporary(String originOrHost) {
        String value = originOrHost == null ? "" : originOrHost.toLowerCase(Locale.ROOT);
        return value.endsWith(".trycloudflare.com") || value.endsWith(".cfargotunnel.com") || value.contains("ngrok");
    }

    public JSONObject verifyUpdate(JSONObject envelope) throws Exception {
        return verifier.update(envelope);
    }

    private boolean usable() {
        JSONObject manifest = cached;
        // optLong gives 0 when expiresAt is absent, so such a manifest is never usable.
        return manifest != null && manifest.optLong("expiresAt") > System.currentTimeMillis();
    }

    /**
     * Returns the cached origin without a network call if the cache is usable, force is false, and
     * the last success was under 120 s ago. Within 30 s of the last attempt, even a forced call
     * returns the cache or throws. Example: forced 10 s after a failed attempt with no usable
     * cache gives the waiting exception.
     */
    public synchronized String refresh(boolean force) throws Exception {
        long now = SystemClock.elapsedRealtime();
        if (usable() && !force && now - lastSuccess < 120_000L) return cached.getString("origin");
        if (now - lastAttempt < 30_000L) {
            if (usable()) return cached.getString("origin");
            throw new Exception("Esperando antes de volver a buscar el servidor");
        }
        // Set before fetching, so failed fetches also start the 30-second wait.
        lastAttempt = now;
        try {
            String raw = config.getString("discoveryUrl");
            if (!raw.startsWith("https://")) throw new Exception("Descubrimiento HTTPS no configurado");
            // Appends the current time in 30-second units, so the URL changes every 30 seconds;
            // for example, 95_000 ms gives t=3.
            String source = raw + (raw.contains("?") ? "&" : "?")
                    + "t=" + (System.currentTimeMillis() / 30_000L);
            JSONObject response = fetch(source, true);
            JSONObject manifest = verifier.manifest(response, System.currentTimeMillis(), prefs.getLong("revision", 0));
            Set<String> origins = new HashSet<>();
            // Rebuilds known origins: saved tunnel entries are dropped, the manifest origin is
            // always added (even a tunnel one), and managed origins are added only if they are not
            // tunnels.
            for (String saved : prefs.getStringSet("known_origins", new HashSet<String>())) {
                if (!temporary(saved)) origins.add(saved);
            }
            origins.add(manifest.getString("origin"));
            JSONArray managed = manifest.getJSONArray("managedOrigins");
            for (int i = 0; i < managed.length(); i++) if (!temporary(managed.getString(i))) origins.add(managed.getString(i));
            // The write is synchronous, and cached and lastSuccess change only after it succeeds,
            // so memory and storage hold the same manifest.
            if (!prefs.edit()
                    .putString("manifest", response.toString())
                    .putLong("revision", manifest.getLong("revision"))
                    .putStringSet("known_origins", origins)
                    .commit()) {
                throw new Exception("No se pudo guardar la conexion verificada");
            }
            cached = manifest;
            lastSuccess = now;
            return manifest.getString("origin");
        } catch (Exception error) {
            // Any failure, including a bad signature, still answers with a manifest that has not
            // expired.
            if (usable()) return cached.getString("origin");
            throw error;
        }
    }

    /**
     * An empty candidate goes straight to refresh. An unmanaged candidate comes back unchanged
     * with no network call. A managed one becomes the manifest origin, or is kept if discovery
     * fails but the candidate passes prove.
     */
    public synchronized String resolve(String candidate, boolean force) throws Exception {
        if (candidate == null || candidate.isEmpty()) return refresh(force);
        if (!isManaged(candidate)) return candidate;
        try {
            return refresh(force);
        } catch (Exception error) {
            // Si el descubrimiento falla, el candidato solo se acepta si demuestra su identidad firmada.
            if (prove(candidate)) return candidate;
            throw error;
        }
    }

    /**
     * Makes no network call; it swaps a managed candidate for the cached origin only while the
     * manifest has not expired, and returns the candidate on any error.
     */
    public String latestFor(String candidate) {
        try {
            return isManaged(candidate) && usable() ? cached.getString("origin") : candidate;
        } catch (Exception ignored) {
            return candidate;
        }
    }

    /**
     * The origin is used as given in the request URL and must equal the signed origin in
     * normalized form. A proof passed within the last 60 s answers true with no request. Any
     * failure gives false and records nothing.
     */
    public synchronized boolean prove(String origin) {
        long now = SystemClock.elapsedRealtime();
        Long last = proofs.get(origin);
        if (last != null && now - last < 60_000L) return true;
        try {
            byte[] nonceBytes = new byte[32];
            new SecureRandom().nextBytes(nonceBytes);
            // 32 random bytes in unpadded URL-safe Base64 give a 43-character nonce that can go
            // into the query without escaping.
            String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes);
            JSONObject proof = fetch(origin + "/api/connection/identity?nonce=" + nonce, false);
            verifier.identity(proof, nonce, origin, System.currentTimeMillis());
            proofs.put(origin, now);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only reads earlier results from prove; it never starts a new proof.
     */
    public synchronized boolean verifiedHost(String host) {
        Long last = proofs.get("https://" + host);
        return last != null && SystemClock.elapsedRealtime() - last < 60_000L;
    }

    /**
     * Makes at most 4 requests. Redirects are followed only for manifest fetches, and only to
     * https on the same host and the default port. Identity fetches treat a redirect as a non-200
     * failure. After four redirects it throws.
     */
    private static JSONObject fetch(String source, boolean manifest) throws Exception {
        URL url = new URL(source);
        String sourceHost = url.getHost();
        for (int hop = 0; hop < 4; hop++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(4_000);
            connection.setReadTimeout(5_000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent", "KudoFlix-Discovery/1");
            try {
                int code = connection.getResponseCode();
                if (manifest && (code == 301 || code == 302 || code == 307 || code == 308)) {
                    // Resolves the Location header against the current URL, so relative redirects
                    // work.
                    url = new URL(url, connection.getHeaderField("Location"));
                    if (!"https".equals(url.getProtocol()) || !sourceHost.equals(url.getHost())
                            || url.getUserInfo() != null || (url.getPort() != -1 && url.getPort() != 443)) {
                        throw new Exception("Redireccion bloqueada");
                    }
                    continue;
                }
                if (code != 200) throw new Exception("Descubrimiento no disponible (" + code + ")");
                try (InputStream input = connection.getInputStream()) {
                    return new JSONObject(read(input, 64 * 1024));
                }
            } finally {
                // Runs on every hop, including after continue, so each connection is released.
                connection.disconnect();
            }
        }
        throw new Exception("Demasiadas redirecciones");
    }

    /**
     * Throws as soon as the total would pass maximum, before the oversized chunk is kept; for
     * example, a 64 KiB limit stops at the first read that crosses 65_536 bytes. The bytes are
     * decoded as UTF-8.
     */
    private static String read(InputStream input, int maximum) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > maximum) throw new Exception("Respuesta demasiado grande");
            output.write(buffer, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
