package com.example.oldmanphone;

import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Test helper: the app keeps one static database connection (DB.db) for the process, while
 * Robolectric gives every test a fresh data folder. Closing and dropping that connection makes the
 * next test start on a fresh install, as the first launch of the app does. DB.path points at this
 * test's data folder, as globalClass.systeminit sets it, so a test may write settings first.
 */
public final class Fresh {
    private Fresh() {
    }

    public static void install() {
        try {
            Field field = DB.class.getDeclaredField("db");
            field.setAccessible(true);
            SQLiteDatabase db = (SQLiteDatabase) field.get(null);
            if (db != null && db.isOpen()) db.close();
            field.set(null, null);
            DB.path = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
