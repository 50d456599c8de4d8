/*
 * SQLite store behind one DBHelper that setInstance creates and getInstance hands out; each method
 * opens the readable or writable database itself and closes any cursor it opens. onCreate lays out
 * eight tables, five of them keyed by a callNumber primary key so a number has one row there,
 * while the chat archive and call history append rows under their own ids. Readers turn rows into
 * UserInfo and FriendItem through readUser and readFriend, and writers build ContentValues through
 * userValues, friendValues and chatValues, so column names must match onCreate in all those
 * places. Image writes also clear the user table's need-image flags.
 */
package com.zendaza.argo.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The signed-in user's local data: users, friends, their pictures, chats, who cut the user out,
 * filter items and call history. Each per-user table is keyed by callNumber.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper runs onCreate only when the database file is new; an existing file with a
     * lower version goes to onUpgrade instead, so a schema change made in onCreate alone does not
     * reach databases already created.
     */
    private static final int DB_VERSION = 1;

    /** isInserted's answers. */
    public static final int INSERTED = 25535;
    public static final int NOT_INSERTED = -25535;

    /**
     * Table names are pasted into SQL text, so each must match the CREATE statements in onCreate;
     * the tests also pass "BeCutoutTable" to isInserted by its literal name.
     */
    private static final String USER = "UserTable";
    private static final String FRIEND = "FriendTable";
    private static final String USER_IMG = "UserImgTable";
    private static final String LAST_CHAT = "LastChatHistory";
    private static final String CHAT_ARCHIVE = "ChatArchive";
    private static final String BE_CUTOUT = "BeCutoutTable";
    private static final String FILTER_ITEM = "FilterItemTable";
    private static final String CALL_HISTORY = "CallHistory";

    /**
     * Replaced by a new helper on each setInstance call; built from the application context so no
     * screen is kept alive by it.
     */
    private static DBHelper mInstance;

    /**
     * Private so callers go through setInstance; the database file is opened on the first
     * getReadableDatabase or getWritableDatabase call, not here.
     */
    private DBHelper(Context context) {
        super(context, ArgoConstants.USER_DB_NAME, null, DB_VERSION);
    }

    public static synchronized void setInstance(Context context) {
        mInstance = new DBHelper(context.getApplicationContext());
    }

    /**
     * Null until setInstance has run.
     */
    public static DBHelper getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // CHAT_ARCHIVE and CALL_HISTORY take any number of rows per call number under an
        // AUTOINCREMENT _id, and FILTER_ITEM has no key, so the same item can be stored twice.
        // Booleans are kept as INTEGER 0 or 1.
        db.execSQL("CREATE TABLE " + USER + " (callNumber TEXT PRIMARY KEY, userName TEXT, genderCode TEXT, countryCode TEXT, "
                + "languageCode TEXT, timezone TEXT, modDateGMT TEXT, needThumbImg INTEGER, needProfileImg INTEGER)");
        db.execSQL("CREATE TABLE " + FRIEND + " (callNumber TEXT PRIMARY KEY, statusCode TEXT, relationStatus INTEGER, modDateGMT TEXT)");
        db.execSQL("CREATE TABLE " + USER_IMG + " (callNumber TEXT PRIMARY KEY, thumbImg BLOB, profileImg BLOB)");
        db.execSQL("CREATE TABLE " + LAST_CHAT + " (callNumber TEXT PRIMARY KEY, isMine INTEGER, type INTEGER, message TEXT, date INTEGER)");
        db.execSQL("CREATE TABLE " + CHAT_ARCHIVE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, callNumber TEXT, isMine INTEGER, type INTEGER, message TEXT, date INTEGER)");
        db.execSQL("CREATE TABLE " + BE_CUTOUT + " (callNumber TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE " + FILTER_ITEM + " (itemType TEXT, itemId TEXT, title TEXT)");
        db.execSQL("CREATE TABLE " + CALL_HISTORY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, callNumber TEXT, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * INSERTED (25535) when the table holds a row for the call number, NOT_INSERTED (-25535) when
     * not.
     */
    public int isInserted(String table, String callNumber) {
        // The table name goes into the SQL as text, so it must have a callNumber column;
        // FILTER_ITEM has none, and the query would throw SQLiteException. Only whether a row
        // exists is checked.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + table + " WHERE callNumber = ?", new String[]{callNumber})) {
            return c.moveToFirst() ? INSERTED : NOT_INSERTED;
        }
    }

    // region <User>
    private static ContentValues userValues(UserInfo user) {
        // The need-image flags are stored as 1 or 0, and readUser turns them back into booleans
        // with != 0.
        ContentValues v = new ContentValues();
        v.put("callNumber", user.getUserCallNumber());
        v.put("userName", user.getUserName());
        v.put("genderCode", user.getGenderCode());
        v.put("countryCode", user.getCountryCode());
        v.put("languageCode", user.getLanguageCode());
        v.put("timezone", user.getTimezone());
        v.put("modDateGMT", user.getModDateGMT());
        v.put("needThumbImg", user.getNeedThumbImg() ? 1 : 0);
        v.put("needProfileImg", user.getNeedProfileImg() ? 1 : 0);
        return v;
    }

    /**
     * The cursor must already sit on a row and carry every USER column by its plain name, or
     * getColumnIndexOrThrow throws IllegalArgumentException. getAllJoinedFriendUser relies on this
     * by renaming the friend's callNumber and modDateGMT so that the plain names pick up the USER
     * columns.
     */
    private static UserInfo readUser(Cursor c) {
        UserInfo user = new UserInfo();
        user.setUserCallNumber(c.getString(c.getColumnIndexOrThrow("callNumber")));
        user.setUserName(c.getString(c.getColumnIndexOrThrow("userName")));
        user.setGenderCode(c.getString(c.getColumnIndexOrThrow("genderCode")));
        user.setCountryCode(c.getString(c.getColumnIndexOrThrow("countryCode")));
        user.setLanguageCode(c.getString(c.getColumnIndexOrThrow("languageCode")));
        user.setTimezone(c.getString(c.getColumnIndexOrThrow("timezone")));
        user.setModDateGMT(c.getString(c.getColumnIndexOrThrow("modDateGMT")));
        user.setNeedThumbImg(c.getInt(c.getColumnIndexOrThrow("needThumbImg")) != 0);
        user.setNeedProfileImg(c.getInt(c.getColumnIndexOrThrow("needProfileImg")) != 0);
        return user;
    }

    public UserInfo getUser(String callNumber) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + USER + " WHERE callNumber = ?", new String[]{callNumber})) {
            // moveToFirst is false when nothing matches, giving null; the primary key allows at
            // most one row.
            return c.moveToFirst() ? readUser(c) : null;
        }
    }

    /**
     * Inserts the user, replacing a stored row with the same call number.
     */
    public void insertUser(UserInfo user) {
        // CONFLICT_REPLACE drops the old row and writes the new one whole, so a user object whose
        // need-image flags are false also clears flags stored before.
        getWritableDatabase().insertWithOnConflict(USER, null, userValues(user), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateUser(String callNumber, UserInfo user) {
        ContentValues v = userValues(user);
        // userValues writes the object's own call number; putting the argument back over it keeps
        // the row's key as the number it was found by. With no such row, update changes nothing.
        v.put("callNumber", callNumber);
        getWritableDatabase().update(USER, v, "callNumber = ?", new String[]{callNumber});
    }
    // endregion

    // region <Friend>
    private static FriendItem readFriend(Cursor c) {
        FriendItem friend = new FriendItem();
        friend.setFriendUserCallNumber(c.getString(c.getColumnIndexOrThrow("callNumber")));
        friend.setFriendStatusCode(c.getString(c.getColumnIndexOrThrow("statusCode")));
        friend.setRelationStatus(c.getInt(c.getColumnIndexOrThrow("relationStatus")));
        friend.setModDateGMT(c.getString(c.getColumnIndexOrThrow("modDateGMT")));
        return friend;
    }

    /**
     * The friend row with its user when that is stored; null when there is no friend row.
     */
    public FriendItem getFriendUser(String callNumber) {
        FriendItem friend;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + FRIEND + " WHERE callNumber = ?", new String[]{callNumber})) {
            if (!c.moveToFirst()) {
                return null;
            }
            // Read while the cursor is still open; the try block closes it before getUser runs its
            // own query.
            friend = readFriend(c);
        }
        // A missing user row leaves the friend's user null rather than dropping the friend;
        // getJoinedFriendUser returns null in that case.
        friend.setFriendUser(getUser(callNumber));
        return friend;
    }

    /**
     * The friend joined with its user; null when either row is missing.
     */
    public FriendItem getJoinedFriendUser(String callNumber) {
        FriendItem friend = getFriendUser(callNumber);
        return friend == null || friend.getFriendUser() == null ? null : friend;
    }

    /**
     * Every friend by call number, joined with its user; the value is null where the user row is
     * missing. Null when there are no friends.
     */
    public HashMap<String, FriendItem> getAllJoinedFriendUser() {
        HashMap<String, FriendItem> friends = new HashMap<>();
        // LEFT JOIN keeps friends without a user row, whose USER columns come back null. The
        // friend's callNumber and modDateGMT are renamed because USER has columns with the same
        // names, which readUser looks up by plain name.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + FRIEND + ".callNumber AS friendCallNumber, " + FRIEND + ".statusCode, "
                + FRIEND + ".relationStatus, " + FRIEND + ".modDateGMT AS friendModDateGMT, " + USER + ".* FROM " + FRIEND
                + " LEFT JOIN " + USER + " ON " + FRIEND + ".callNumber = " + USER + ".callNumber", null)) {
            while (c.moveToNext()) {
                String callNumber = c.getString(c.getColumnIndexOrThrow("friendCallNumber"));
                // A null USER.callNumber means no user row; the friend still gets a key, mapped to
                // null, so a friend 1005 without a user gives {1005=null}.
                if (c.isNull(c.getColumnIndexOrThrow("callNumber"))) {
                    friends.put(callNumber, null);
                    continue;
                }
                FriendItem friend = new FriendItem();
                friend.setFriendUserCallNumber(callNumber);
                friend.setFriendStatusCode(c.getString(c.getColumnIndexOrThrow("statusCode")));
                friend.setRelationStatus(c.getInt(c.getColumnIndexOrThrow("relationStatus")));
                friend.setModDateGMT(c.getString(c.getColumnIndexOrThrow("friendModDateGMT")));
                friend.setFriendUser(readUser(c));
                friends.put(callNumber, friend);
            }
        }
        // An empty friend table gives null, not an empty map, so callers must check before calling
        // size or get.
        return friends.isEmpty() ? null : friends;
    }

    private static ContentValues friendValues(FriendItem friend) {
        ContentValues v = new ContentValues();
        v.put("callNumber", friend.getFriendUserCallNumber());
        v.put("statusCode", friend.getFriendStatusCode());
        v.put("relationStatus", friend.getRelationStatus());
        v.put("modDateGMT", friend.getModDateGMT());
        return v;
    }

    /**
     * Inserts the friend, replacing a stored row with the same call number.
     */
    public void insertFriend(FriendItem friend) {
        getWritableDatabase().insertWithOnConflict(FRIEND, null, friendValues(friend), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateFriendUser(FriendItem friend) {
        // Matched on the friend's own call number; with no stored row nothing is written, unlike
        // insertFriend.
        getWritableDatabase().update(FRIEND, friendValues(friend), "callNumber = ?", new String[]{friend.getFriendUserCallNumber()});
    }

    public void updateFriendRelation(String callNumber, int relationStatus) {
        ContentValues v = new ContentValues();
        v.put("relationStatus", relationStatus);
        // Changes only relationStatus; statusCode and modDateGMT keep their stored values.
        getWritableDatabase().update(FRIEND, v, "callNumber = ?", new String[]{callNumber});
    }
    // endregion

    // region <Profile image>
    private byte[] getImg(String column, String callNumber) {
        // The column name is concatenated into the SQL, so the two getters below pass only
        // thumbImg or profileImg. A missing row and a null column both give null.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + column + " FROM " + USER_IMG + " WHERE callNumber = ?", new String[]{callNumber})) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    public byte[] getUserThumbImg(String callNumber) {
        return getImg("thumbImg", callNumber);
    }

    public byte[] getUserProfileImg(String callNumber) {
        return getImg("profileImg", callNumber);
    }

    public HashMap<String, byte[]> getAllUserThumbImg() {
        HashMap<String, byte[]> images = new HashMap<>();
        // An empty table gives an empty map here, not null; a row whose thumbImg is null maps its
        // number to null.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT callNumber, thumbImg FROM " + USER_IMG, null)) {
            while (c.moveToNext()) {
                images.put(c.getString(0), c.getBlob(1));
            }
        }
        return images;
    }

    /**
     * Stores a downloaded profile picture, which also serves as the thumbnail until one is
     * downloaded.
     */
    public void insertProfileImg(String callNumber, byte[] image) {
        ContentValues v = new ContentValues();
        v.put("callNumber", callNumber);
        v.put("thumbImg", image);
        v.put("profileImg", image);
        // CONFLICT_REPLACE rewrites the whole row, so a thumbnail stored earlier is overwritten by
        // this image too. The user's need-image flags are left unchanged.
        getWritableDatabase().insertWithOnConflict(USER_IMG, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stores the images that are not null and clears the user's matching need-image flags.
     */
    public void updateUserProfileImg(String callNumber, byte[] thumbImg, byte[] profileImg) {
        SQLiteDatabase db = getWritableDatabase();
        // The two sets are built in step: each image given adds its column and clears its own
        // flag. A thumbnail alone writes thumbImg and needThumbImg = 0, leaving profileImg and
        // needProfileImg as stored.
        ContentValues img = new ContentValues();
        ContentValues flags = new ContentValues();
        if (thumbImg != null) {
            img.put("thumbImg", thumbImg);
            flags.put("needThumbImg", 0);
        }
        if (profileImg != null) {
            img.put("profileImg", profileImg);
            flags.put("needProfileImg", 0);
        }
        // With both images null there is nothing to store and flags is empty too; returning here
        // also avoids calling update with empty ContentValues, which SQLiteDatabase rejects with
        // IllegalArgumentException.
        if (img.size() == 0) {
            return;
        }
        // update returns how many rows changed, so 0 means there is no image row yet; one is
        // inserted with only the given columns, and the other column stays null.
        if (db.update(USER_IMG, img, "callNumber = ?", new String[]{callNumber}) == 0) {
            img.put("callNumber", callNumber);
            db.insert(USER_IMG, null, img);
        }
        // Flags are cleared after the images are stored; a number with no USER row changes nothing
        // here.
        db.update(USER, flags, "callNumber = ?", new String[]{callNumber});
    }

    public void deleteUserProfileImg(String callNumber) {
        // Removes both pictures; the user row's need-image flags are left unchanged.
        getWritableDatabase().delete(USER_IMG, "callNumber = ?", new String[]{callNumber});
    }
    // endregion

    // region <Chat>
    private static ContentValues chatValues(String callNumber, ChatContent chat) {
        // The call number is passed separately from the chat, and it is the key the message is
        // filed under; isMine is stored as 1 or 0.
        ContentValues v = new ContentValues();
        v.put("callNumber", callNumber);
        v.put("isMine", chat.isMine ? 1 : 0);
        v.put("type", chat.type);
        v.put("message", chat.message);
        v.put("date", chat.date);
        return v;
    }

    public void saveChatArchive(String callNumber, ChatContent chat) {
        // Appends a new row on every call under the next AUTOINCREMENT _id, so the same message
        // sent twice is kept twice.
        getWritableDatabase().insert(CHAT_ARCHIVE, null, chatValues(callNumber, chat));
    }

    public void insertLastChat(String callNumber, ChatContent chat) {
        // LAST_CHAT keeps one row per call number, so an insert for a number already present fails
        // on the primary key and returns -1 rather than throwing; updateLastChat rewrites that
        // row.
        getWritableDatabase().insert(LAST_CHAT, null, chatValues(callNumber, chat));
    }

    public void updateLastChat(String callNumber, ChatContent chat) {
        // Rewrites every column of the number's row; with no row yet, nothing is written.
        getWritableDatabase().update(LAST_CHAT, chatValues(callNumber, chat), "callNumber = ?", new String[]{callNumber});
    }
    // endregion

    /**
     * Replaces the stored list of users who cut the signed-in user out.
     */
    public void setBeCutoutList(ArrayList<String> callNumbers) {
        SQLiteDatabase db = getWritableDatabase();
        // The table is cleared first, so an empty list leaves no one stored, and a null list
        // throws NullPointerException after the clear. A number listed twice keeps one row because
        // the second insert hits the primary key.
        db.delete(BE_CUTOUT, null, null);
        for (String callNumber : callNumbers) {
            ContentValues v = new ContentValues();
            v.put("callNumber", callNumber);
            db.insert(BE_CUTOUT, null, v);
        }
    }

    public ArrayList<FilterItemElement> getFilterItemElementList(String itemType) {
        ArrayList<FilterItemElement> items = new ArrayList<>();
        // No ORDER BY, so rows come in SQLite's own order; an unknown itemType gives an empty
        // list. Column 0 is itemId and column 1 is title, passed to FilterItemElement in that
        // order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT itemId, title FROM " + FILTER_ITEM + " WHERE itemType = ?", new String[]{itemType})) {
            while (c.moveToNext()) {
                items.add(new FilterItemElement(c.getString(0), c.getString(1)));
            }
        }
        return items;
    }

    public void deleteAllCallHistory() {
        // Deletes every row; because of AUTOINCREMENT, the next _id still continues above the
        // highest one used before.
        getWritableDatabase().delete(CALL_HISTORY, null, null);
    }
}
