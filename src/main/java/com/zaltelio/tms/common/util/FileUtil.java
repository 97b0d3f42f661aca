package com.zaltelio.tms.common.util;

import java.io.File;

/**
 * 파일 관련 static helper.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * true when the path names an existing, readable regular file.
     */
    public static boolean isValidFile(String path) {
        // Null or blank paths return false without touching the file system; directories and
        // unreadable files also give false.
        if (path == null || path.trim().isEmpty()) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.canRead();
    }
}
