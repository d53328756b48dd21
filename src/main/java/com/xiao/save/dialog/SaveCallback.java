/*
 * Called on the save worker thread after each save attempt ends.
 */
package com.xiao.save.dialog;

public interface SaveCallback {
    void onSaved();
}
