package dalbelix.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Conversions of API parameters and Nxt values
 */
public final class ApiUtil {

    // Nxt account address (RS) form: 13 base 32 symbols of the id and 4 Reed-Solomon check symbols
    private static final String RS_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final int[] RS_POSITIONS = {3, 2, 1, 0, 7, 6, 5, 4, 13, 14, 15, 16, 12, 8, 9, 10, 11};

    private ApiUtil() {}

    public static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Trimmed value, null when nothing is left
     */
    public static String cleanString(String value) {
        return value == null ? null : emptyToNull(value.trim());
    }

    public static Long valueOrZero(Long value) {
        return value == null ? 0L : value;
    }

    public static Long parseAmount(String value) {
        return Long.parseLong(value);
    }

    /**
     * Account id: the first 8 bytes of the public key's SHA-256, little-endian
     */
    public static Long getAccountId(byte[] publicKey) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-256").digest(publicKey);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
        long id = 0;
        for (int i = 7; i >= 0; i--) {
            id = (id << 8) | (hash[i] & 0xFF);
        }
        return id;
    }

    /**
     * Account address, NXT-XXXX-XXXX-XXXX-XXXXX
     */
    public static String toRsAccount(Long accountId) {
        int[] symbols = new int[17];
        for (int i = 0; i < 13; i++) {
            symbols[i] = (int) (accountId >>> (5 * i)) & 31;
        }
        // remainder of the id's polynomial by the code's generator, as a shift register
        for (int i = 12; i >= 0; i--) {
            int feedback = symbols[i] ^ symbols[16];
            symbols[16] = symbols[15] ^ gfMultiply(30, feedback);
            symbols[15] = symbols[14] ^ gfMultiply(6, feedback);
            symbols[14] = symbols[13] ^ gfMultiply(9, feedback);
            symbols[13] = gfMultiply(17, feedback);
        }
        StringBuilder address = new StringBuilder("NXT");
        for (int i = 0; i < 17; i++) {
            if (i % 4 == 0 && i < 16) {
                address.append('-');
            }
            address.append(RS_ALPHABET.charAt(symbols[RS_POSITIONS[i]]));
        }
        return address.toString();
    }

    // product in GF(32), whose elements are polynomials modulo x^5 + x^2 + 1
    private static int gfMultiply(int a, int b) {
        int product = 0;
        for (; b != 0; b >>= 1) {
            if ((b & 1) != 0) {
                product ^= a;
            }
            a <<= 1;
            if ((a & 32) != 0) {
                a ^= 37;
            }
        }
        return product;
    }

    /**
     * Account address of an account given as address or as numeric id
     */
    public static String normalizeAccount(String account) {
        if (account.toUpperCase().startsWith("NXT-")) {
            return account.toUpperCase();
        }
        return toRsAccount(Long.parseUnsignedLong(account));
    }

    public static String toUnsignedString(Long value) {
        return Long.toUnsignedString(valueOrZero(value));
    }

    public static String toJsonString(String value) {
        return value == null ? "" : value;
    }

    public static String toText(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] parseHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
