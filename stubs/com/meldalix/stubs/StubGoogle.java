// Google sign-in stand-in shared by the stub server and the test sign-in provider: HMAC-signed ID tokens.
package com.meldalix.stubs;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Issues and checks sign-in tokens that, unlike Google's three-part RS256 JWTs with JSON claims,
 * have two parts: a form-encoded payload and its HMAC under a fixed key.
 */
public final class StubGoogle {
    public static final String CLIENT_ID = "meldalix-stub-client.apps.googleusercontent.com";
    private static final String KEY = "meldalix-stub-google-signing-key";

    private StubGoogle() {}

    /** base64url(form-encoded aud, email, name, iat) + "." + base64url(HMAC-SHA256 of the first part). */
    public static String issue(String clientId, String email, String name) {
        String p = b64(("aud=" + enc(clientId) + "&email=" + enc(email) + "&name=" + enc(name)
                + "&iat=" + System.currentTimeMillis() / 1000).getBytes(StandardCharsets.UTF_8));
        return p + "." + b64(hmac(p));
    }

    /** {email, name} when the signature and audience check out, else null. */
    public static String[] verify(String token, String clientId) {
        try {
            String[] t = token.split("\\.");
            if (t.length != 2 || !MessageDigest.isEqual(hmac(t[0]), Base64.getUrlDecoder().decode(t[1]))) return null;
            Map<String, String> f = new HashMap<>();
            for (String kv : new String(Base64.getUrlDecoder().decode(t[0]), StandardCharsets.UTF_8).split("&"))
                f.put(kv.replaceAll("=.*", ""), URLDecoder.decode(kv.replaceFirst("^[^=]*=?", ""), "UTF-8"));
            String email = f.get("email"), name = f.get("name");
            // Unlike Google's verification, no expiry or issuer is checked.
            return clientId.equals(f.get("aud")) && email != null && !email.isEmpty() ? new String[]{email, name == null ? "" : name} : null;
        } catch (Exception e) {   // null or malformed token
            return null;
        }
    }

    private static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    private static byte[] hmac(String s) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return m.doFinal(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
