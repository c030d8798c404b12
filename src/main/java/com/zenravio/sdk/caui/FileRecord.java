package com.zenravio.sdk.caui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A key/value store in one file (a properties file). loadRecord picks the file and reads it; the
 * other calls work on the file loaded last, and each change is written back at once.
 */
public class FileRecord {
    private static File file;
    private static final Properties records = new Properties();

    public static synchronized void loadRecord(String dir, String name) {
        file = new File(dir, name);
        records.clear();
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                records.load(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized String readFileRecord(String key) {
        return records.getProperty(key);
    }

    public static synchronized Map<String, String> readFileRecordMap() {
        Map<String, String> map = new HashMap<String, String>();
        for (String key : records.stringPropertyNames()) {
            map.put(key, records.getProperty(key));
        }
        return map;
    }

    public static synchronized void saveFileRecord(String key, String value) {
        records.setProperty(key, value);
        store();
    }

    public static synchronized void deleteFileRecord(String key) {
        records.remove(key);
        store();
    }

    private static void store() {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            records.store(out, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
