/*
 * Process-wide handler for uncaught exceptions: those from threads named with the AdWorker prefix
 * are logged and dropped, and all others go to the handler the controller captured.
 */
package com.xiao.round.image.ads;

import android.util.Log;

final class AdExceptionHandler implements Thread.UncaughtExceptionHandler {
    final AdController controller;
    AdExceptionHandler(final AdController controller) {
        this.controller = controller;
    }
    @Override
    public final void uncaughtException(final Thread thread, final Throwable t) {
        if (thread.getName().startsWith("AdWorker")) {
            Log.w("ADMOB", "AdWorker thread thrown an exception.", t);
            return;
        }
        // With no earlier handler, the exception is rethrown, wrapped, from within this handler.
        if (this.controller.defaultHandler == null) {
            throw new RuntimeException("No default uncaught exception handler.", t);
        }
        this.controller.defaultHandler.uncaughtException(thread, t);
    }
}
