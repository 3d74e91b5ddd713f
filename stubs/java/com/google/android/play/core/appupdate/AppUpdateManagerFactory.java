// Stand-in for the Play Core library's AppUpdateManagerFactory. The Play Store cannot be asked
// here: only a test's own call to setUpdateAvailable(true) makes an update available, and
// isUpdateFlowStarted() tells the test whether the app then started the update flow.
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
    static volatile boolean updateAvailable;
    static volatile boolean updateFlowStarted;

    private AppUpdateManagerFactory() {
    }

    /**
     * The context is ignored here; the real factory uses it.
     */
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }

    /** For tests: whether the store has a newer version; also forgets any started flow. */
    public static void setUpdateAvailable(boolean available) {
        updateAvailable = available;
        updateFlowStarted = false;
    }

    /** For tests: whether startUpdateFlowForResult started an update flow. */
    public static boolean isUpdateFlowStarted() {
        return updateFlowStarted;
    }
}
