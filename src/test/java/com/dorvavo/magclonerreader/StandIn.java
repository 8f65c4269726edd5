package com.dorvavo.magclonerreader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import magazineserver.MagazineServer;

/**
 * Starts the magazine server stand-in and points the JVM's HTTP proxy at it, as the README says.
 */
public final class StandIn {

    public static final File DATA = new File("stubs/magazine-server/data");

    /** As a JUnit rule: the stand-in runs for each test of the class. */
    public static class Running extends ExternalResource {
        public MagazineServer server;

        @Override
        protected void before() throws IOException {
            server = start();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    public static MagazineServer start() throws IOException {
        MagazineServer server = MagazineServer.start(0, DATA);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** An issue of the stand-in's title, as data/issues.json describes it. */
    public static Issue issue(int id) throws IOException {
        try (InputStreamReader in = new InputStreamReader(Files.newInputStream(new File(DATA, "issues.json").toPath()), StandardCharsets.UTF_8)) {
            for (Issue issue : new Gson().fromJson(in, Issue[].class)) {
                if (issue.getId() == id) {
                    return issue;
                }
            }
        }
        throw new IllegalArgumentException("no issue " + id);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
