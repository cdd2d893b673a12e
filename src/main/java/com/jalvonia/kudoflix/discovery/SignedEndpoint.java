/*
 * Verifies RSA-signed JSON envelopes and normalizes server origins. An envelope holds a Base64
 * payload and signature. verify checks SHA256withRSA against the configured public key, parses the
 * payload, and requires schema 1 and the expected instanceId. manifest, update and identity each
 * call verify and then add checks for their own type. The static origin method is shared with
 * EndpointDiscovery, so both classes accept the same hosts.
 */
package com.jalvonia.kudoflix.discovery;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SignedEndpoint {
    private final PublicKey key;
    private final String instanceId;
    private final Set<String> allowedHosts;

    /**
     * With an empty allowed set, only trycloudflare hosts pass origin checks.
     */
    public SignedEndpoint(String publicKeyBase64, String instanceId) throws Exception {
        this(publicKeyBase64, instanceId, Collections.emptySet());
    }

    /**
     * The key must be a Base64 X.509 SubjectPublicKeyInfo RSA key; the allowed hosts are copied
     * into an unmodifiable set.
     */
    public SignedEndpoint(String publicKeyBase64, String instanceId, Set<String> allowedHosts) throws Exception {
        this.key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
        this.instanceId = instanceId;
        this.allowedHosts = allowedHosts == null ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(allowedHosts));
    }

    public static String origin(String value) throws Exception {
        return origin(value, Collections.emptySet());
    }

    public static String origin(String value, Set<String> allowedHosts) throws Exception {
        URI uri = new URI(value);
        String host = uri.getHost();
        if (!"https".equals(uri.getScheme()) || host == null || !allowed(host, allowedHosts)
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                || (!uri.getRawPath().isEmpty() && !"/".equals(uri.getRawPath()))) {
            throw new Exception("Origen HTTPS no permitido");
        }
        return "https://" + host.toLowerCase(Locale.ROOT);
    }

    private static boolean allowed(String host, Set<String> allowedHosts) {
        // The tunnel pattern matches lowercase hosts only, while listed hosts match ignoring case.
        if (host.matches("[a-z0-9-]+\\.trycloudflare\\.com")) return true;
        for (String allowed : allowedHosts) {
            if (host.equalsIgnoreCase(allowed)) return true;
        }
        return false;
    }

    private JSONObject verify(JSONObject envelope) throws Exception {
        String payload = envelope.getString("payload");
        String signature = envelope.getString("signature");
        // The limits apply to the Base64 text, before anything is decoded or verified.
        if (payload.length() > 48_000 || signature.length() > 1_000) throw new Exception("Respuesta demasiado grande");
        byte[] payloadBytes = Base64.getDecoder().decode(payload);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payloadBytes);
        if (!verifier.verify(Base64.getDecoder().decode(signature))) {
            throw new Exception("Firma de conexion no valida");
        }
        JSONObject claims = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        if (claims.getInt("schema") != 1 || !instanceId.equals(claims.getString("instanceId"))) {
            throw new Exception("El servidor no pertenece a esta instalacion");
        }
        return claims;
    }

    /**
     * Equal revisions pass, which lets the saved manifest be restored. issuedAt may be up to 5
     * minutes in the future, and the lifetime must be positive and at most 7 days; for example, a
     * 7-day-plus-1-ms window is rejected. The origin and up to 128 managed origins must each pass
     * origin.
     */
    public JSONObject manifest(JSONObject envelope, long now, long minimumRevision) throws Exception {
        JSONObject claims = verify(envelope);
        long issuedAt = claims.getLong("issuedAt");
        long expiresAt = claims.getLong("expiresAt");
        if (!"KudoFlixEndpoint".equals(claims.getString("type"))
                || claims.getLong("revision") < minimumRevision
                || issuedAt > now + 300_000
                || expiresAt <= now
                || expiresAt <= issuedAt
                || expiresAt - issuedAt > 7L * 24 * 60 * 60 * 1000) {
            throw new Exception("Anuncio de conexion caducado o antiguo");
        }
        origin(claims.getString("origin"), allowedHosts);
        JSONArray managed = claims.getJSONArray("managedOrigins");
        if (managed.length() > 128) throw new Exception("Demasiados origenes");
        for (int i = 0; i < managed.length(); i++) origin(managed.getString(i), allowedHosts);
        return claims;
    }

    /**
     * Checks only the signature, schema, instance and type; it applies no time or revision limits.
     */
    public JSONObject update(JSONObject envelope) throws Exception {
        JSONObject claims = verify(envelope);
        if (!"KudoFlixUpdate".equals(claims.getString("type"))) throw new Exception("No es un anuncio de actualizacion");
        return claims;
    }

    /**
     * The nonce must match exactly and issuedAt must lie within 2 minutes either side of now. The
     * signed origin, once normalized, must equal expectedOrigin exactly, so callers must pass the
     * normalized form.
     */
    public void identity(JSONObject envelope, String nonce, String expectedOrigin, long now) throws Exception {
        JSONObject claims = verify(envelope);
        if (!"KudoFlixIdentity".equals(claims.getString("type"))
                || !nonce.equals(claims.getString("nonce"))
                || Math.abs(now - claims.getLong("issuedAt")) > 120_000) {
            throw new Exception("El servidor no ha superado la comprobacion de identidad");
        }
        if (!expectedOrigin.equals(origin(claims.getString("origin"), allowedHosts))) {
            throw new Exception("El servidor no ha firmado esta direccion");
        }
    }
}
