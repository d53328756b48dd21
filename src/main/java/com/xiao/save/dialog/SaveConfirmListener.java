/*
 * Notified when the user accepts the save confirmation dialog.
 */
package com.xiao.save.dialog;

public interface SaveConfirmListener {
    void onConfirmed();
}
