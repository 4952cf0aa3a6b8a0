/*
 * Keeps downloaded books encrypted at rest. encryptInPlace seals a file with AES-GCM under a
 * per-install key, which is made once and kept in the app's private files folder, writes the
 * result as <name>.nge beside the plain file and deletes the plain file. An .nge file holds the
 * 12-byte IV followed by the ciphertext and its tag. Decrypted copies of a product live in the
 * cache folder under vault/<productId>, and purgeCache deletes them.
 */
package com.cysatia.app;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BookVault {

    private static final String KEY_FILE = "vault.key";

    private BookVault() {}

    /** Encrypts the file into <name>.nge beside it, deletes the plain file and returns the new one. */
    public static File encryptInPlace(Context ctx, File plain) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(ctx), new GCMParameterSpec(128, iv));
        File sealed = new File(plain.getParentFile(), plain.getName() + ".nge");
        try (InputStream in = new FileInputStream(plain);
             FileOutputStream file = new FileOutputStream(sealed)) {
            file.write(iv);
            OutputStream out = new CipherOutputStream(file, cipher);
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // Closing the cipher stream writes the GCM tag.
            out.close();
        } catch (Exception e) {
            sealed.delete();
            throw e;
        }
        if (!plain.delete()) throw new IOException("plain copy not deleted");
        return sealed;
    }

    /** Deletes any decrypted copy of the product kept in the cache folder. */
    public static void purgeCache(Context ctx, int productId) {
        deleteRecursive(new File(new File(ctx.getCacheDir(), "vault"), String.valueOf(productId)));
    }

    /** The install's key, made on first use. */
    private static synchronized SecretKey key(Context ctx) throws Exception {
        File f = new File(ctx.getFilesDir(), KEY_FILE);
        if (!f.exists()) {
            KeyGenerator gen = KeyGenerator.getInstance("AES");
            gen.init(256);
            try (OutputStream out = new FileOutputStream(f)) { out.write(gen.generateKey().getEncoded()); }
        }
        byte[] raw = new byte[(int) f.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) { in.readFully(raw); }
        return new SecretKeySpec(raw, "AES");
    }

    private static void deleteRecursive(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursive(k);
        f.delete();
    }
}
