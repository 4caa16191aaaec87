/*
 * Hands out one shared helper for the app's SQLite file, building it lazily on the first call.
 */
package com.belribex.moe;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's SQLite database; the app defines no table in it.
 */
final class DatabaseHelper extends SQLiteOpenHelper {

    private static final String NAME = "moe.db";
    private static final int VERSION = 1;

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * Synchronized so two first callers can't build two helpers; keeping the application context
     * means the helper never holds the Activity passed in.
     */
    static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
