/*
 * Holds the log tag the other classes pass to their Log calls, plus a debug switch.
 */
package cz.lorvebex.only4;

public class DebugLog {

    public static final String TAG = "Only4";
    public static final boolean APPDEBUG = true;
}
