/*
 * Checks that an uncaught exception on a plain thread is written to a report file under external
 * storage and then passed on to the default handler that was in place first. The @BeforeClass
 * method installs that earlier handler, the test thread throws, and after join the test checks the
 * report text and the handedOn field.
 */
package jp.co.melvovo.android.localplayer.core;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * The handler keeps the handler it replaces from the moment its class loads, so this test has a
 * sandbox of its own (the instrumentedPackages entry only sets it apart) in which the previous
 * handler is in place before the application starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.co.melvovo.android.localplayer.core")
public class ReportUncaughtExceptionHandlerTest {
    /**
     * The earlier handler sets this, and it is static because a lambda installed from a static
     * method writes it.
     */
    static Throwable handedOn;

    @BeforeClass
    public static void installPreviousHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn = e);
    }

    @Test
    public void crashWritesReportAndHandsOn() throws Exception {
        RuntimeException crash = new IllegalStateException("crash for the report");
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        // The uncaught handler runs on the dying thread, so join makes sure both the report and
        // handedOn are written before they are read.
        thread.join();

        File report = new File(Environment.getExternalStorageDirectory(),
                "data/jp.co.melvovo.android.localplayer/report/report.txt");
        String text = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        assertTrue(text, text.contains("IllegalStateException: crash for the report"));
        // It must be the very same object, not a copy or wrapper, that reaches the earlier
        // handler.
        assertSame(crash, handedOn);
    }
}
