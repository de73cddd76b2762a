/* Stand-in for the UT analytics SDK (shared/DESIGN.md): accepts the calls and logs each hit. */
package com.ut.mini.crashhandler;

import java.util.Map;

public interface IUTCrashCaughtListner {
    /** Extra properties for the crash report. */
    Map<String, String> onCrashCaught(Thread thread, Throwable throwable);
}
