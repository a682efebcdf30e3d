/*
 * Reads and writes the contact rows of the current chat user's database. Each row maps a user name
 * to a nickname and an avatar path.
 */
package com.easemob.chatuidemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.easemob.chatuidemo.domain.User;

import java.util.HashMap;
import java.util.Map;

/**
 * The local cache of chat contacts: user name to nickname and avatar. A contact is saved when a
 * one-to-one chat with him is opened.
 */
public class UserDao {
    private DbOpenHelper dbHelper;

    public UserDao(Context context) {
        // Uses the shared helper, so every UserDao made for the same user works on one file.
        dbHelper = DbOpenHelper.getInstance(context);
    }

    /**
     * 获取好友list
     */
    public Map<String, User> getContactList() {
        Map<String, User> users = new HashMap<String, User>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Reads all rows and all columns, in no set order.
        Cursor cursor = db.query(DbOpenHelper.USER_TABLE, null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                User user = new User(cursor.getString(cursor.getColumnIndex(DbOpenHelper.COLUMN_NAME_ID)));
                user.setNick(cursor.getString(cursor.getColumnIndex(DbOpenHelper.COLUMN_NAME_NICK)));
                user.setAvatar(cursor.getString(cursor.getColumnIndex(DbOpenHelper.COLUMN_NAME_AVATAR)));
                // Keyed by user name, the table's primary key, so no entry overwrites another.
                users.put(user.getUsername(), user);
            }
        } finally {
            // Closed in finally, so a failed read does not leave the cursor open.
            cursor.close();
        }
        return users;
    }

    /**
     * 保存一个联系人
     */
    public void saveContact(User user) {
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.COLUMN_NAME_ID, user.getUsername());
        values.put(DbOpenHelper.COLUMN_NAME_NICK, user.getNick());
        values.put(DbOpenHelper.COLUMN_NAME_AVATAR, user.getAvatar());
        // replace inserts the row or overwrites the one with the same user name, so saving a
        // contact again updates its nickname and avatar. Null values are stored as NULL.
        dbHelper.getWritableDatabase().replace(DbOpenHelper.USER_TABLE, null, values);
    }
}
