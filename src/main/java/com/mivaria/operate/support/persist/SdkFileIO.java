/*
 * Path joining, file creation, reading, writing, permission and recursive delete helpers over
 * java.io.File. write calls touchIfNeed first to create the parent folders and the file, and only
 * then opens it. Both log failures through AlLog and answer false rather than throw, while read
 * answers an empty string on any IOException. rm walks the tree depth-first, so each folder is
 * already emptied when its own delete runs.
 */
package com.mivaria.operate.support.persist;

import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small file helpers.
 */
public class SdkFileIO {

    /**
     * Joins the non-empty parts with a single separator between them. A part's leading separator
     * is dropped once the builder holds something, and no separator is added after a part that
     * already ends with one. So on a '/' system join("a/", "/b", null, "c") gives "a/b/c", while a
     * leading separator on the first part is kept.
     */
    public static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != File.separatorChar) {
                sb.append(File.separatorChar);
            }
            sb.append(sb.length() > 0 && part.startsWith(File.separator) ? part.substring(1) : part);
        }
        return sb.toString();
    }

    /** Creates the file and its folders when missing; true when the file exists afterwards. */
    public static boolean touchIfNeed(File file) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // exists() is checked first because createNewFile answers false for a file that is
            // already there, which would wrongly report failure.
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            AlLog.e(e, "touch %s", file);
            return false;
        }
    }

    public static boolean touchIfNeed(String path) {
        return touchIfNeed(new File(path));
    }

    /** Makes the file readable by all (the system installer reads it). */
    public static void chmod(String path) {
        File file = new File(path);
        file.setReadable(true, false);
        File parent = file.getParentFile();
        if (parent != null) {
            // The parent folder also gets search permission for everyone, because a world-readable
            // file inside a folder others can't enter still can't be opened.
            parent.setExecutable(true, false);
        }
    }

    /** The file's text, "" when it can't be read. */
    public static String read(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from file.length() when reading starts. The loop stops at end of
            // stream or when the buffer is full, and only the off bytes actually read are decoded.
            // A file that shrinks meanwhile gives shorter text; one that grows is cut at the old
            // length.
            byte[] buf = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) {
                off += n;
            }
            return new String(buf, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean write(File file, String content) {
        if (!touchIfNeed(file)) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            AlLog.e(e, "write %s", file);
            return false;
        }
    }

    /** Deletes the file or folder with all it holds. */
    public static void rm(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                rm(child);
            }
        }
        // Children are deleted first because delete fails on a non-empty folder. Its boolean
        // result is ignored, so a failure here goes unnoticed.
        file.delete();
    }
}
