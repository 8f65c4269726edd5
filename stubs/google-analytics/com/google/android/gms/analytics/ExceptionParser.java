// Stand-in for Google Analytics' ExceptionParser: turns a crash into the text that is reported.
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
