/*
 * Base class that keeps the Context given at construction and hands it out read-only.
 */
package com.xiao.save.dialog;

import android.content.Context;

public abstract class ContextHolder {

    private Context context = null;

    public ContextHolder(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return context;
    }
}
