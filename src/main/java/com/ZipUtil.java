/*
 * Extracts every entry of a zip archive into a folder and recreates the archive's directory tree.
 * The ZipFile is closed in finally even when an entry fails, and an exception stops extraction
 * partway, leaving the files already written.
 */
package com;

import java.io.BufferedOutputStream;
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
     * 解压zip包里的全部文件到folder下, 保留包内的文件夹结构
     * @param zipFile 压缩文件
     * @param folderPath 解压到的文件夹
     */
    public static void upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
        File folder = new File(folderPath);
        folder.mkdirs();
        ZipFile zf = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            byte[] buf = new byte[8192];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names resolve relative to folder exactly as they appear in the archive,
                // and an existing file with the same name is overwritten.
                File des = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    des.mkdirs();
                    continue;
                }
                // Parent directories are created first because an archive need not contain
                // explicit directory entries.
                des.getParentFile().mkdirs();
                InputStream in = zf.getInputStream(entry);
                OutputStream out = new BufferedOutputStream(new FileOutputStream(des));
                int len;
                // read returns -1 at the end of the entry, and the 8 KB buffer is reused across
                // entries.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.close();
                in.close();
            }
        } finally {
            zf.close();
        }
    }
}
