package com.raldanor.auth;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Optional;

/**
 * Checks a signed envelope from the auth API: {@code payload} is the base64 of the response's
 * UTF-8 JSON and {@code signature} the base64 of an Ed25519 signature over those payload bytes,
 * made with the auth server's private key. Only verified payload bytes are returned.
 *
 * <p>The auth server's public key is not part of this source: it is not shipped, no key is made
 * for it, and no setting or file may supply one. {@link #serverPublicKey()} therefore returns
 * nothing, and every response is refused (fails closed with AuthException). Malformed input is
 * refused first, with its own message.
 */
final class AuthResponseVerifier {
    private final Optional<PublicKey> publicKey;

    AuthResponseVerifier() {
        this.publicKey = serverPublicKey();
    }

    byte[] verify(String payload, String signature) throws AuthException {
        byte[] payloadBytes = decode(payload, "payload");
        byte[] signatureBytes = decode(signature, "signature");
        if (publicKey.isEmpty()) {
            throw new AuthException("Auth API response cannot be verified: the auth server's public key is not part of this build");
        }
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey.get());
            verifier.update(payloadBytes);
            if (!verifier.verify(signatureBytes)) {
                throw new AuthException("Auth API response signature is invalid");
            }
        } catch (GeneralSecurityException exception) {
            throw new AuthException("Auth API response signature could not be verified", exception);
        }
        return payloadBytes;
    }

    /**
     * The auth server's public key. It is not part of this source, so there is none.
     */
    private static Optional<PublicKey> serverPublicKey() {
        return Optional.empty();
    }

    private static byte[] decode(String value, String field) throws AuthException {
        try {
            byte[] bytes = Base64.getDecoder().decode(value == null ? "" : value.trim());
            if (bytes.length == 0) {
                throw new AuthException("Auth API returned an empty " + field);
            }
            return bytes;
        } catch (IllegalArgumentException exception) {
            throw new AuthException("Auth API returned a malformed " + field + " (not base64)", exception);
        }
    }
}
