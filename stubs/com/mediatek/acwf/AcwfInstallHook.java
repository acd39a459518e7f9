/*
 * Stand-in for the vendor framework's PackageManager.setAcwfUserInstall hook,
 * which stock Android lacks. On a device the package manager holds an install
 * until the user answers, then goes on installing the app or drops it. Here
 * the hook keeps the answer given for the waiting install, so that the start
 * and the tests can read it back.
 */
package com.mediatek.acwf;

public final class AcwfInstallHook {

    /** The answer for the waiting install: null while none was given. */
    public static Boolean userInstall;

    public static void setAcwfUserInstall(boolean install) {
        userInstall = install;
    }
}
