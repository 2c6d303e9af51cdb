package unnamed;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers: null-tolerant equality, a lateinit failure, signature checking of H5 update data
 * and zip extraction. verifySignature loads a PEM asset, strips its armor and whitespace, decodes
 * the key and checks a SHA256withRSA signature, turning every error into false. copyArchive
 * streams each entry of a zip into a target folder and creates folders as it goes.
 */
public abstract class CheckUtil {
    /** The public key of the H5 package signer, shipped as an asset (X.509 PEM). */
    private static final String UPDATE_KEY_ASSET = "h5_update_public.pem";

    public static boolean areEqual(Object left, Object right) {
        // Two nulls are equal, a null and a non-null never are, and otherwise the left value's
        // equals decides.
        return left == null ? right == null : left.equals(right);
    }

    public static void throwUninitialized(String propertyName) {
        // Always throws; the message names the property that was read before it was set.
        throw new IllegalStateException("lateinit property " + propertyName + " has not been initialized");
    }

    /**
     * True when signature (Base64) is a SHA256withRSA signature of the UTF-8 bytes of data made
     * with the key matching the shipped public key. Any failure gives false.
     */
    public static boolean verifySignature(Context context, String data, String signature) {
        try {
            InputStreamReader reader = new InputStreamReader(context.getAssets().open(UPDATE_KEY_ASSET), StandardCharsets.UTF_8);
            String pem;
            try {
                pem = NetworkUtils.readText(reader);
            } finally {
                // Closed in finally, so the asset stream is released even when reading fails.
                reader.close();
            }
            // Removes the BEGIN and END lines and all whitespace, leaving only the Base64 body of
            // the key.
            byte[] keyBytes = Base64.decode(pem.replaceAll("-----[A-Z ]+-----|\\s", ""), Base64.DEFAULT);
            // The body is parsed as an X.509 public key, so a key in any other encoding fails here
            // and gives false.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            // The exact UTF-8 bytes are checked, so any change to data, even in whitespace, fails
            // verification.
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception ex) {
            // A missing asset, bad Base64 or a malformed key all end here, are logged as a warning
            // and give false.
            Log.w("H5PackageManager", "signature check error: " + ex);
            return false;
        }
    }

    /**
     * Extracts the zip archive into targetDirectory, creating it and every folder the entries name.
     */
    public static void copyArchive(File archive, File targetDirectory) throws IOException {
        // mkdirs returns false when the folder already exists, and that result is ignored.
        targetDirectory.mkdirs();
        ZipInputStream input = new ZipInputStream(new FileInputStream(archive));
        try {
            ZipEntry entry;
            // getNextEntry moves the stream to the next entry's data, and null ends the loop.
            while ((entry = input.getNextEntry()) != null) {
                File target = new File(targetDirectory, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created because an archive may list a file before its folder
                // entry, or without one.
                target.getParentFile().mkdirs();
                try (FileOutputStream output = new FileOutputStream(target)) {
                    // Reads from the zip stream stop at the end of the current entry;
                    // try-with-resources closes each output file but leaves the zip stream open
                    // for the next entry.
                    ResourceUtils.copyTo(input, output);
                }
            }
        } finally {
            // Closing the zip stream also closes the file stream it wraps.
            input.close();
        }
    }
}
