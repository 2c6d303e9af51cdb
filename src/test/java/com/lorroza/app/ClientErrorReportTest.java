/*
 * Checks that ClientErrorReporter prunes its on-disk report folder to 50 files by filling it past
 * the limit, enqueueing one more report, and seeing which files remain.
 */
package com.lorroza.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import unnamed.ClientErrorReporter;

@RunWith(RobolectricTestRunner.class)
public class ClientErrorReportTest {
    private static final backend.BackendServer SERVER = AppHarness.SERVER;

    /** Never more than 50 report files; a new report removes the oldest. */
    @Test
    public void reportFilesCappedAtFifty() throws Exception {
        Context context = AppHarness.context();
        File dir = new File(context.getFilesDir(), "client-errors");
        // An empty task is submitted and awaited so earlier reporter work on the executor has
        // finished before the folder is filled and counted. It gives up after 20 seconds.
        ClientErrorReporter.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        dir.mkdirs();
        // 52 old files named 100 through 151. With the new report that makes 53, so the three
        // oldest, 100 to 102, must go.
        for (int i = 100; i < 152; i++) {
            Files.write(new File(dir, i + "_old.json").toPath(), "{}".getBytes(UTF_8));
        }
        // The count is read right after enqueueReport with no wait, so the pruning is done before
        // the call returns.
        ClientErrorReporter.enqueueReport(context, "H5", "JS", "new", null, null, null);
        assertEquals(50, dir.list().length);
        for (int i = 100; i < 103; i++) {
            assertFalse(new File(dir, i + "_old.json").exists());
        }
        assertTrue(new File(dir, "103_old.json").exists());
    }
}
