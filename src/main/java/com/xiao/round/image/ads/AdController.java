/*
 * Holds one ad view, loads a request that marks the emulator as a test device, and destroys the
 * view when asked.
 */
package com.xiao.round.image.ads;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public final class AdController {
    private AdView adView = null;
    /**
     * Field initializers run before the constructor body, so this captures the earlier handler
     * before the constructor installs the new one.
     */
    final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    public AdController(AdView adView) {
        this.adView = adView;
        Thread.setDefaultUncaughtExceptionHandler(new AdExceptionHandler(this));
    }
    public final void loadAd() {
        final AdRequest request = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        this.adView.loadAd(request);
    }
    public final void destroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }
    }
}
