// Stand-in for Google Analytics' ExceptionReporter: reports an uncaught exception through its
// tracker as an exception hit, then hands the crash to the handler it was given.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler next;
    private ExceptionParser parser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler next, Context context) {
        this.tracker = tracker;
        this.next = next;
    }

    public void setExceptionParser(ExceptionParser parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "exception");
        hit.put("&exd", parser != null ? parser.getDescription(thread.getName(), throwable) : throwable.toString());
        hit.put("&exf", "1");
        tracker.send(hit);
        if (next != null) {
            next.uncaughtException(thread, throwable);
        }
    }
}
