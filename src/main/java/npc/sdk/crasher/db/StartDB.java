package npc.sdk.crasher.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import npc.sdk.crasher.proto.HttpSubmit;

/**
 * Submissions stored earlier and not yet sent; the newest one rides along with the next crash.
 */
public class StartDB extends SQLiteOpenHelper {
    static final String TABLE = "submit";

    public StartDB(Context context) {
        super(context, "npc_start.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, action TEXT, post_data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The newest stored submission, or null when there is none.
     */
    public HttpSubmit getLastToSubmit() {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"action", "post_data"}, null, null,
                null, null, "_id DESC", "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            HttpSubmit submit = new HttpSubmit();
            submit.setAction(cursor.getString(0));
            submit.setPostData(cursor.getString(1));
            return submit;
        } finally {
            cursor.close();
            close();
        }
    }

    /**
     * Removes the submission with this id; -1 removes the newest one.
     */
    public void remove(int id) {
        if (id == -1) {
            getWritableDatabase().delete(TABLE, "_id = (SELECT MAX(_id) FROM " + TABLE + ")", null);
        } else {
            getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
        }
        close();
    }
}
