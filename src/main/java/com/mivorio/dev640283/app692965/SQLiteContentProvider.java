/*
 * Abstract ContentProvider base keeping a per-thread Boolean, null until set.
 */
package com.mivorio.dev640283.app692965;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
