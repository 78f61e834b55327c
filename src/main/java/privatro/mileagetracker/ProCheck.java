package privatro.mileagetracker;

import android.content.pm.PackageManager;

/**
 * The pro version is a separate key app from the store; the user is pro while it is installed.
 */
class ProCheck {
    static final String PRO_KEY_PACKAGE = "exampledev.mileagetrackerprokey";

    static boolean isPro(PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(PRO_KEY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
