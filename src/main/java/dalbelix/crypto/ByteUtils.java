/*
 * Derives Nxt account keys from a secret phrase and computes Curve25519 through the JDK's XDH
 * provider. The private key is the phrase's clamped SHA-256. The public key is the agreement of
 * that key with the base point. sharedSecret converts the little-endian public key into the
 * BigInteger u-coordinate the JDK expects.
 */
package dalbelix.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;

import javax.crypto.KeyAgreement;

/**
 * Nxt account keys: Curve25519 keys derived from the secret phrase
 */
public final class ByteUtils {

    // Curve25519 base point
    private static final byte[] BASE_POINT = {9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private ByteUtils() {}

    /**
     * Private key: the secret phrase's SHA-256, clamped
     */
    public static byte[] getPrivateKey(String secretPhrase) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(secretPhrase.getBytes(StandardCharsets.UTF_8));
            // Standard Curve25519 clamping: the low 3 bits of the first byte are cleared, then the
            // top bit of the last byte is cleared and the bit below it is set.
            key[0] &= (byte) 248;
            key[31] &= 127;
            key[31] |= 64;
            return key;
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static byte[] getPublicKey(String secretPhrase) {
        // Agreement with the base point (u = 9) yields the public key, so it is the same operation
        // as a shared secret.
        return sharedSecret(getPrivateKey(secretPhrase), BASE_POINT);
    }

    /**
     * Curve25519 (X25519) of a private key and a public key, little-endian as Nxt keeps them
     */
    public static byte[] sharedSecret(byte[] privateKey, byte[] publicKey) {
        try {
            byte[] u = new byte[32];
            // Reverses the bytes, because BigInteger reads big-endian: the base point {9, 0, ...,
            // 0} becomes 0...09, which is u = 9.
            for (int i = 0; i < 32; i++) {
                u[i] = publicKey[31 - i];
            }
            KeyFactory keyFactory = KeyFactory.getInstance("XDH");
            KeyAgreement agreement = KeyAgreement.getInstance("X25519");
            // XECPrivateKeySpec takes the scalar as little-endian bytes, so the private key is
            // passed unchanged.
            agreement.init(keyFactory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey)));
            agreement.doPhase(keyFactory.generatePublic(
                    new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, u))), true);
            // The result is 32 bytes, little-endian.
            return agreement.generateSecret();
        } catch (GeneralSecurityException ex) {
            // Security failures, such as a runtime without XDH, become unchecked.
            throw new IllegalStateException(ex);
        }
    }
}
