import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DataCrypting {

    /**
     * Derives an AES key of keyLength bits from the passphrase with PBKDF2; the same inputs
     * always give the same key.
     */
    public static SecretKeySpec createSecretKey(char[] password, byte[] salt, int iterationCount, int keyLength) throws Exception {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
        // keyLength must be 128, 192 or 256 bits, or Cipher.init rejects the AES key.
        PBEKeySpec keySpec = new PBEKeySpec(password, salt, iterationCount, keyLength);
        return new SecretKeySpec(keyFactory.generateSecret(keySpec).getEncoded(), "AES");
    }

    /**
     * Encrypts with AES/CBC and a fresh random IV; returns "iv:ciphertext", both in base64.
     */
    public static String encrypt(String text, SecretKeySpec key) throws Exception {
        // AES works on 16-byte blocks, and a CBC IV must be exactly one block long.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] cryptoText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The colon can't be confused with the payload, since base64 output never contains one.
        return Base64.getEncoder().encodeToString(iv) + ":" + Base64.getEncoder().encodeToString(cryptoText);
    }

    /**
     * Inverse of encrypt: splits "iv:ciphertext" and gives back the original text.
     */
    public static String decrypt(String encrypted, SecretKeySpec key) throws Exception {
        // Input without a colon leaves only parts[0], and reading parts[1] then throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = encrypted.split(":");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.getDecoder().decode(parts[0])));
        byte[] plainText = cipher.doFinal(Base64.getDecoder().decode(parts[1]));
        return new String(plainText, StandardCharsets.UTF_8);
    }
}
