package com.kb.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileRecord {
    /**
     * Writes content to the file at path, replacing it and making its folders.
     */
    public static void writeFile(String content, String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes("utf-8"));
        } finally {
            out.close();
        }
    }
}
