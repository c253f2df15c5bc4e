/*
 * Streams a zip archive onto disk one entry at a time, creating folders as needed and overwriting
 * files that already exist.
 */
package com.framework.xappframework.Command;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipHelper {
    /**
     * Unpacks the zip's folders and files under outPath.
     */
    public static void UnZipFolder(InputStream inputStream, String outPath) throws Exception {
        ZipInputStream zipIn = new ZipInputStream(inputStream);
        ZipEntry entry;
        byte[] buffer = new byte[4096];
        while ((entry = zipIn.getNextEntry()) != null) {
            // Entry names resolve against outPath, so an entry named a/b.txt is written to
            // outPath/a/b.txt.
            File file = new File(outPath, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
                continue;
            }
            // Parents are created here as well, because an archive can list a file before its
            // folder entry, or without one.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                int len;
                // read returns -1 at the end of the current entry, not of the whole archive, so
                // each file gets only its own bytes.
                while ((len = zipIn.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
        }
        zipIn.close();
    }
}
