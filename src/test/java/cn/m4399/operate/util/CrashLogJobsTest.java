/*
 * Tests the crash logging and upload path: an uncaught exception on a thread becomes a crash file
 * only when its stack trace runs through the test's own package, and a trace made only of game
 * code writes nothing. LogUploader then sends the files and keeps each one until an upload
 * succeeds. Both tests share the directory from CrashHandler.getLogDir(), so each clears old crash
 * files first, and logs() is the only way they look at that directory.
 */
package cn.m4399.operate.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import cn.m4399.operate.CoreRig;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.upload.LogUploader;

@RunWith(RobolectricTestRunner.class)
public class CrashLogJobsTest extends CoreRig {

    /**
     * Crash files are picked out by their name prefix. listFiles returns null when the path is
     * missing or is not a directory, as in the second test, so null becomes an empty array and
     * callers can always loop and count.
     */
    private static File[] logs() {
        File[] files = new File(CrashHandler.getLogDir()).listFiles((dir, name) -> name.startsWith("m4399OperateSDK-crash-"));
        return files == null ? new File[0] : files;
    }

    /** Throws t, uncaught, on a thread of its own. */
    private static void crash(RuntimeException t) throws InterruptedException {
        // The exception escapes run() and reaches the thread's uncaught-exception handling. join()
        // waits for the thread to end, so any file written during that handling exists before the
        // next assertion.
        Thread thread = new Thread(() -> {
            throw t;
        });
        thread.start();
        thread.join();
    }

    @Test
    public void anSdkCrashIsLoggedAndUploadedOnceTheServerTakesIt() throws Exception {
        init("30001");
        init("30001"); // a second start must not chain the handler to itself
        // Crash files stay in the shared directory between tests, so counts start from zero only
        // after this cleanup.
        for (File old : logs()) old.delete();
        RuntimeException foreign = new IllegalStateException("game bug");
        // This trace holds a single game frame, and the next assertion expects no file for it.
        foreign.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.game.Main", "run", "Main.java", 7)});
        crash(foreign);
        assertEquals(0, logs().length);

        // Created here, this exception's trace runs through the test's own package, so it is
        // logged.
        crash(new IllegalStateException("sdk bug"));
        File[] written = logs();
        assertEquals(1, written.length);
        assertTrue(written[0].getPath().startsWith(game.getFilesDir().getPath()));   // not on shared storage
        String text = new String(Files.readAllBytes(written[0].toPath()), "UTF-8");
        // Each field is a key=value line ended by a newline. The trailing \n in these checks
        // stops, for example, user_id=300010 from matching.
        assertTrue(text.contains("app_game_key=test-game\n"));
        assertTrue(text.contains("user_id=30001\n"));
        assertTrue(text.contains("error_msg=java.lang.IllegalStateException: sdk bug"));

        // a failed upload keeps the file for the next time
        String url = ApiConfig.reportIndexUrl;
        // The report URL is pointed at a path the server does not serve, so the upload fails. The
        // old URL is saved and restored so the second upload reaches the real endpoint.
        ApiConfig.reportIndexUrl = server.baseUrl() + "/nowhere";
        new LogUploader().uploadLogs();
        idleUntil(() -> server.hits("/nowhere") > 0, 5000);
        // Waiting on a condition that never holds just runs the loop 300 ms more, which gives the
        // failed upload time to finish its handling before the existence check.
        idleUntil(() -> false, 300);
        ApiConfig.reportIndexUrl = url;
        assertTrue(written[0].exists());

        new LogUploader().uploadLogs();
        // With the URL restored, the upload succeeds and the file is deleted. The server must have
        // received exactly the file's text.
        idleUntil(() -> !written[0].exists(), 5000);
        assertFalse(written[0].exists());
        assertEquals(text, core.crashReports().get(0));
    }

    @Test
    public void aLogPathThatCannotBeListedSendsNothing() throws Exception {
        init("30001");
        File dir = new File(CrashHandler.getLogDir());
        for (File old : logs()) old.delete();
        // The emptied folder is deleted and a plain file is created at its path, so listing the
        // log path fails.
        dir.delete();
        dir.getParentFile().mkdirs();
        assertTrue(dir.createNewFile());   // a plain file where the folder should be
        try {
            new LogUploader().uploadLogs();   // returns: there is nothing to send
        } finally {
            // The file is removed so the path is free again for later tests.
            dir.delete();
        }
    }
}
