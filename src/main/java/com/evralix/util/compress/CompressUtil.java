package com.evralix.util.compress;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class CompressUtil {

    /**
     * Gzips srcPath into destPath; a null destPath gives the source's path with its extension
     * replaced by ".gz". Returns false when the source can't be read or the target written.
     */
    public boolean compress2Gzip(String srcPath, String destPath) {
        if (destPath == null) {
            int dot = srcPath.lastIndexOf('.');
            destPath = (dot > srcPath.lastIndexOf('/') ? srcPath.substring(0, dot) : srcPath) + ".gz";
        }
        try (InputStream in = new FileInputStream(srcPath);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(destPath))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
