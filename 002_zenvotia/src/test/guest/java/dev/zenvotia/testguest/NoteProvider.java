/*
 * A content provider for the test guest: every query gets a one-column cursor named note with a
 * single row built from the URI's last path segment, and insert, update, delete and getType return
 * null or zero and change nothing.
 */
package dev.zenvotia.testguest;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** The test guest's own provider: answers a query with one row naming the path it was asked for. */
public class NoteProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Returning true reports the provider as ready; it has no storage to open.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"note"});
        cursor.addRow(new Object[] {"provider answered " + uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
