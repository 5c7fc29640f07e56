/*
 * Extracts every entry of a zip archive beneath a target folder. Folder entries are recreated, and
 * file entries get their missing parents, so entries work in any order. Each file is streamed
 * through an 8 KB buffer and overwrites any file already there. The archive is closed in the outer
 * finally, even when extraction stops partway.
 */
package com.chinamobile.qt.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtil {

    /**
     * 将zip包的每个条目（包括文件夹）解压到folderPath下
     */
    public static void upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
        File folder = new File(folderPath);
        ZipFile zf = new ZipFile(zipFile);
        try {
            for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Needed when a file comes before its folder entry or the archive has no folder
                // entries at all: qt/config.json needs qt/ to exist.
                target.getParentFile().mkdirs();
                InputStream in = zf.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
        } finally {
            zf.close();
        }
    }
}
