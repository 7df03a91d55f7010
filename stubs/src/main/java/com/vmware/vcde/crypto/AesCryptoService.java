// Stand-in for the absent com.vmware.vcde.crypto type AesCryptoService: only the members this project calls.
package com.vmware.vcde.crypto;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * CryptoService with AES-GCM under a key kept in {@code ${vcde.home}/crypto.key} (made at first
 * use), and salted SHA-256 hashes written as {@code base64(salt):base64(hash)}.
 */
public class AesCryptoService implements CryptoService {
   private static final int IV_LENGTH = 12;
   private static final int SALT_LENGTH = 16;
   private final SecureRandom random = new SecureRandom();
   private SecretKey key;

   @Override
   public char[] encrypt(char[] clearText) {
      try {
         byte[] iv = new byte[IV_LENGTH];
         random.nextBytes(iv);
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
         byte[] sealed = cipher.doFinal(toBytes(clearText));
         byte[] out = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
         return Base64.encodeBase64String(out).toCharArray();
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Encryption failed", e);
      }
   }

   @Override
   public char[] decrypt(char[] cipherText) {
      try {
         byte[] in = Base64.decodeBase64(new String(cipherText));
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
         byte[] clear = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
         char[] result = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(clear)).toString().toCharArray();
         Arrays.fill(clear, (byte) 0);
         return result;
      } catch (GeneralSecurityException | RuntimeException e) {
         throw new IllegalArgumentException("Decryption failed", e);
      }
   }

   @Override
   public char[] computeHash(char[] clearText) {
      byte[] salt = new byte[SALT_LENGTH];
      random.nextBytes(salt);
      return (Base64.encodeBase64String(salt) + ":"
            + Base64.encodeBase64String(hash(salt, clearText))).toCharArray();
   }

   @Override
   public boolean checkHash(char[] clearText, char[] hash) {
      if (clearText == null || hash == null) {
         return false;
      }
      String[] parts = new String(hash).split(":");
      if (parts.length != 2) {
         return false;
      }
      return MessageDigest.isEqual(Base64.decodeBase64(parts[1]),
            hash(Base64.decodeBase64(parts[0]), clearText));
   }

   private static byte[] hash(byte[] salt, char[] clearText) {
      MessageDigest digest = DigestUtils.getSha256Digest();
      digest.update(salt);
      return digest.digest(toBytes(clearText));
   }

   private static byte[] toBytes(char[] chars) {
      ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
      return Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
   }

   /** Loads the key file, creating it with a new random key when absent. */
   private synchronized SecretKey key() throws GeneralSecurityException {
      if (key == null) {
         String home = System.getProperty("vcde.home");
         if (home == null) {
            throw new IllegalStateException("System property vcde.home is not set");
         }
         Path file = Paths.get(home, "crypto.key");
         try {
            if (!Files.exists(file)) {
               KeyGenerator generator = KeyGenerator.getInstance("AES");
               generator.init(256, random);
               Files.createDirectories(file.toAbsolutePath().getParent());
               Path tmp = Files.createTempFile(file.toAbsolutePath().getParent(), "crypto", ".tmp");
               try {
                  Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"));
               } catch (UnsupportedOperationException ignore) {
                  // not a POSIX file system
               }
               Files.write(tmp, generator.generateKey().getEncoded());
               Files.move(tmp, file);
            }
            key = new SecretKeySpec(Files.readAllBytes(file), "AES");
         } catch (IOException e) {
            throw new IllegalStateException("Cannot read or create key file " + file, e);
         }
      }
      return key;
   }
}
