/*
 * Keeps search history in one SQLite table of auto-incremented ids and text, reached through a
 * single shared helper bound to the current application instance. replaceHistory is meant to run
 * before add, so that a repeated search leaves only its newest row. searchAll relies on ids
 * growing with insertion order to list the newest first.
 */
package com.dr.culturalglory.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.SearchHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史记录，保存在本地数据库
 */
public class SearchHistoryTool {

    private static final String DB_NAME = "search_history.db";

    private static final int DB_VERSION = 1;

    private static final String TABLE = "search_history";

    private static final String COLUMN_ID = "id";

    private static final String COLUMN_TEXT = "text";

    private static HistoryDbHelper helper;

    //当前 Application 的数据库
    private static synchronized SQLiteDatabase getDatabase() {
        MyGloryApplication application = MyGloryApplication.getInstance();
        // The helper is rebuilt, and the old one closed, whenever the application instance differs
        // from the one it was made with. Synchronization keeps two threads from building helpers
        // at the same time.
        if (helper == null || helper.context != application) {
            if (helper != null) {
                helper.close();
            }
            helper = new HistoryDbHelper(application);
        }
        return helper.getWritableDatabase();
    }

    /**
     * 添加一条记录，添加后 searchHistory 带上新的 id
     */
    public static void add(SearchHistory searchHistory) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TEXT, searchHistory.getText());
        long id = getDatabase().insert(TABLE, null, values);
        // insert returns -1 on failure; in that case the object keeps its previous id.
        if (id != -1) {
            searchHistory.setId(id);
        }
    }

    /**
     * 删除内容相同的旧记录，再次搜索时只保留最新一条
     */
    public static void replaceHistory(String text) {
        if (text == null) {
            // In SQL, "= NULL" never matches, so null text needs IS NULL for its rows to be
            // removed.
            getDatabase().delete(TABLE, COLUMN_TEXT + " IS NULL", null);
        } else {
            getDatabase().delete(TABLE, COLUMN_TEXT + " = ?", new String[]{text});
        }
    }

    /**
     * 查询所有记录，最新的在前
     */
    public static List<SearchHistory> searchAll() {
        List<SearchHistory> list = new ArrayList<>();
        // AUTOINCREMENT never reuses smaller ids, so descending id order is newest first.
        Cursor cursor = getDatabase().query(TABLE, new String[]{COLUMN_ID, COLUMN_TEXT},
                null, null, null, null, COLUMN_ID + " DESC");
        try {
            while (cursor.moveToNext()) {
                SearchHistory searchHistory = new SearchHistory();
                // Indexes 0 and 1 follow the projection order: id, then text.
                searchHistory.setId(cursor.getLong(0));
                searchHistory.setText(cursor.getString(1));
                list.add(searchHistory);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * 按 id 删除一条记录
     */
    public static void delete(long id) {
        getDatabase().delete(TABLE, COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * 删除所有记录
     */
    public static void deleteAll() {
        getDatabase().delete(TABLE, null, null);
    }

    private static class HistoryDbHelper extends SQLiteOpenHelper {
        private final Context context;

        HistoryDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_TEXT + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table, so existing history is discarded rather than
            // migrated.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
