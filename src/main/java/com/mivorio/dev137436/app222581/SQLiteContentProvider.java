package com.mivorio.dev137436.app222581;

import android.content.ContentProvider;

/**
 * Left abstract, so subclasses must implement ContentProvider's query, insert, update and delete.
 */
abstract public class SQLiteContentProvider extends ContentProvider {

    // Thread-local, so each thread keeps its own flag
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
    
}
