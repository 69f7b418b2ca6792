package dalbelix.goods;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import dalbelix.crypto.ByteUtils;

/**
 * A message encrypted to its recipient, as Nxt sends it
 */
public final class Goods {

    // 16-byte IV, then the AES/CBC encryption of the gzipped text
    public final byte[] data;
    public final byte[] nonce;

    public Goods(byte[] data, byte[] nonce) {
        this.data = data;
        this.nonce = nonce;
    }

    /**
     * Decrypts with the key shared by the two accounts, mixed with the nonce
     */
    public byte[] decrypt(byte[] myPrivateKey, byte[] theirPublicKey) throws Exception {
        byte[] sharedKey = ByteUtils.sharedSecret(myPrivateKey, theirPublicKey);
        for (int i = 0; i < 32; i++) {
            sharedKey[i] ^= nonce[i];
        }
        byte[] key = MessageDigest.getInstance("SHA-256").digest(sharedKey);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
        byte[] compressed = cipher.doFinal(data, 16, data.length - 16);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            return in.readAllBytes();
        }
    }
}
