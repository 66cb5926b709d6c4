/*
 * Streams a file through MessageDigest in 8 KB chunks and prints the 16-byte digest as hex, with b
 * & 0xFF keeping negative bytes to two digits (-1 gives "ff"); try-with-resources closes the
 * stream on every path, and an unreadable file or missing MD5 gives null, not an exception.
 */
package com.evralix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /** The file's MD5 as 32 lowercase hex digits, or null when it can't be read. */
    public static String getFileMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                md5.update(buffer, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md5.digest())
                sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
