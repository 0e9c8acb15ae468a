/*
 * Creates the SQLite schema for downloaded app content and hands out the writable database. Tables
 * declare no key. Child rows point at their SectionContainer by its implicit rowid, as the
 * subquery in MediaLoader.deleteAllAppData relies on.
 */
package com.raldevia.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The content of the downloaded apps; each row keeps the rowid that the server gives it. */
public class DatabaseHelper extends SQLiteOpenHelper {
    /** Rows of Gallery and Item belong to a SectionContainer row; the others carry an AppID. */
    public static final String[] TABLES = { "SectionContainer", "AppSettings", "Home", "Gallery", "Item" };

    public DatabaseHelper(Context context) {
        // SQLiteOpenHelper opens content.db and runs onCreate only when the file has no schema
        // yet.
        super(context, "content.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Since no column is a key, SQLite's rowid is the only identity of a section, and Gallery
        // and Item store it in SectionContainerID.
        db.execSQL("CREATE TABLE SectionContainer (AppID TEXT, parentId INTEGER, tab_id INTEGER, type INTEGER, "
                + "tabPosition INTEGER, tabText TEXT, featuredImageId INTEGER)");
        db.execSQL("CREATE TABLE AppSettings (AppID TEXT, pageArticleLayout INTEGER, googleAnalytics TEXT, showHomePage INTEGER)");
        db.execSQL("CREATE TABLE Home (AppID TEXT, layout INTEGER, title TEXT)");
        db.execSQL("CREATE TABLE Gallery (SectionContainerID INTEGER, flickrUserName TEXT DEFAULT '', galleryOption INTEGER)");
        db.execSQL("CREATE TABLE Item (SectionContainerID INTEGER, position INTEGER, title TEXT, text TEXT, url TEXT, imageUrl TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getSQLDatabase() {
        // getWritableDatabase creates the database on the first call and returns the same open
        // handle while it stays open.
        return getWritableDatabase();
    }
}
