// Stand-in for the Vault of the separate commons library, which no registry serves.
package cloud.belvitro.commons.vault;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts what {@code openssl enc -aes-256-cbc -pbkdf2 -base64 -A -pass pass:KEY} writes: Base64 of
 * "Salted__", an 8-byte salt and the cipher text.
 */
public final class Vault {

    private Vault() {
    }

    public static String decrypt(String encrypted, String key) {
        byte[] data = Base64.getDecoder().decode(encrypted.trim());
        byte[] salt = Arrays.copyOfRange(data, 8, 16);
        try {
            byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(key.toCharArray(), salt, 10000, 48 * 8)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"),
                    new IvParameterSpec(keyAndIv, 32, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot decrypt with the given key", e);
        }
    }
}
