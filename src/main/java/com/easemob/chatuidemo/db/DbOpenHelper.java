/*
 * Opens the chat database of the current chat user and creates its single contact table.
 * getInstance keeps one helper built from the application context. The file name is fixed when
 * that helper is built and stays until closeDB drops it. After that, the next getInstance reads
 * the user name again.
 */
package com.easemob.chatuidemo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.easemob.chatuidemo.DemoApplication;

/**
 * The chat database of the logged-in chat user, one file per user. closeDB is called at logout,
 * so the next user opens his own file.
 */
public class DbOpenHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    /**
     * Null until the first getInstance and again after closeDB.
     */
    private static DbOpenHelper instance;

    static final String USER_TABLE = "chat_users";
    static final String COLUMN_NAME_ID = "username";
    static final String COLUMN_NAME_NICK = "nick";
    static final String COLUMN_NAME_AVATAR = "avatar";

    private static final String USER_TABLE_CREATE = "CREATE TABLE " + USER_TABLE + " ("
            + COLUMN_NAME_ID + " TEXT PRIMARY KEY, "
            + COLUMN_NAME_NICK + " TEXT, "
            + COLUMN_NAME_AVATAR + " TEXT);";

    private DbOpenHelper(Context context) {
        super(context, getUserDatabaseName(), null, DATABASE_VERSION);
    }

    public static synchronized DbOpenHelper getInstance(Context context) {
        if (instance == null) {
            // Uses the application context, so the cached helper holds no activity.
            instance = new DbOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    private static String getUserDatabaseName() {
        DemoApplication app = DemoApplication.getInstance();
        String user = app != null ? app.getUserName() : null;
        // For the user name "alice" the file is "alice_chat.db". With no application object or no
        // user name, it is "guest_chat.db".
        return (user != null ? user : "guest") + "_chat.db";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file is new, on the first open for that user.
        db.execSQL(USER_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void closeDB() {
        // Locks the same class monitor as the static synchronized getInstance, so the reset cannot
        // interleave with it.
        synchronized (DbOpenHelper.class) {
            close();
            // Clears the cache only if it still holds this helper, so closing an older helper
            // leaves a newer one in place.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
