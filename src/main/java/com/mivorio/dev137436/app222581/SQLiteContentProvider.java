package com.mivorio.dev137436.app222581;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Left abstract, so subclasses must implement ContentProvider's query, insert, update and delete.
 */
abstract public class SQLiteContentProvider extends ContentProvider {

    // Thread-local, so each thread keeps its own flag
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

    protected abstract SQLiteOpenHelper getDatabaseHelper();

    /** The URI whose observers are told once a batch has been applied. */
    protected abstract Uri getBatchNotificationUri();

    /** Whether this thread is applying a batch, so that single changes are not announced. */
    protected final boolean isInTransaction() {
        return Boolean.TRUE.equals(inTransaction.get());
    }

    /** Applies the operations in one transaction: all of them, or none. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        db.beginTransaction();
        inTransaction.set(true);
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            inTransaction.set(false);
            db.endTransaction();
            getContext().getContentResolver().notifyChange(getBatchNotificationUri(), null);
        }
    }
}
