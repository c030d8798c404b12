/*
 * Keeps crash records in a local SQLite database, one row per Record, with a column for each of
 * its fields. storeSubmit copies every field of a Record into ContentValues, inserts one row into
 * the crash table and then closes the helper, so each store opens the database afresh.
 */
package npc.sdk.crasher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Crash records kept on the device until they can be sent.
 */
public class CrashDB extends SQLiteOpenHelper {
    static final String TABLE = "crash";

    public CrashDB(Context context) {
        // Version 1 of npc_crash.db; SQLiteOpenHelper runs onCreate the first time the file is
        // opened.
        super(context, "npc_crash.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id grows by itself, so rows keep the order they were stored in; upload_num and
        // upload_type are the only other integer columns.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, time TEXT,"
                + " tag TEXT, pro TEXT, app_info TEXT, device_statu TEXT, threads TEXT, user_log TEXT, net TEXT,"
                + " activity TEXT, trace TEXT, log TEXT, extra TEXT, custom TEXT, upload_num INTEGER,"
                + " upload_type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void storeSubmit(Record record) {
        ContentValues values = new ContentValues();
        values.put("code", record.code);
        values.put("time", record.time);
        values.put("tag", record.tag);
        values.put("pro", record.pro);
        values.put("app_info", record.appInfo);
        values.put("device_statu", record.deviceStatu);
        values.put("threads", record.threads);
        values.put("user_log", record.userLog);
        values.put("net", record.net);
        values.put("activity", record.activity);
        values.put("trace", record.trace);
        values.put("log", record.log);
        values.put("extra", record.extra);
        values.put("custom", record.custom);
        values.put("upload_num", record.uploadNum);
        values.put("upload_type", record.uploadType);
        getWritableDatabase().insert(TABLE, null, values);
        // Closing after the insert means the connection opened by getWritableDatabase is not held
        // between crashes.
        close();
    }
}
