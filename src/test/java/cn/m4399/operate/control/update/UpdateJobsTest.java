/*
 * Exercises the update path: a check, download and install driven through OperateCenter by the
 * host, and the automatic check that init starts when the game's online configuration asks for it,
 * which offers a DialogUpdate. The test server is primed through core.setRelease and
 * core.setPatch. Each test starts with UpdateManager released and storage reset, and apk is where
 * a downloaded or rebuilt package is expected to end. The cases cover a full download, a patch
 * applied only when the installed APK matches its base, a served file that differs from the one
 * the check described, and the permission screen shown when storage is not granted.
 */
package cn.m4399.operate.control.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import cn.m4399.common.permission.AuthActivity;
import cn.m4399.operate.CoreRig;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ui.widget.DialogUpdate;
import cn.m4399.recharge.utils.common.ResourceHelper;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest extends CoreRig {
    /**
     * PKG is both the package whose release the server offers and the one the test package manager
     * reports as installed.
     */
    private static final String PKG = "cn.m4399.operate", STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private File apk, installed;

    @Before
    public void storage() throws Exception {
        // Releasing the singleton keeps an earlier test's check or download from leaking into this
        // one.
        UpdateManager.getInstance().release();
        updateStorage();
        // Tests assert both that a file appears at this path and that a rejected one is gone from
        // it.
        apk = new File(Environment.getExternalStorageDirectory(), "m4399_sdk/locate/" + PKG + ".apk");
    }

    /**
     * A seeded Random makes the content reproducible; the tests use distinct seeds (2 to 8) to
     * build files that do or do not match each other.
     */
    private static byte[] bytes(int n, long seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    /**
     * Passing false leaves storage ungranted, so the check opens the permission screen instead of
     * answering.
     */
    private void check(boolean storage) throws Exception {
        init(null);
        if (storage) shadowOf(game.getApplication()).grantPermissions(STORAGE);
        OperateCenter.getInstance().checkUpdate(game, recorder(OperateCenter.OnCheckFinishedListener.class));
    }

    @Test
    public void hostCheckFindsNoneThenTheNewVersionAndDownloadsIt() throws Exception {
        check(true);
        // No release is set yet, so the check answers code 0.
        assertNext("onCheckResponse:UpgradeInfo: {code: 0, msg: 已是最新版本");
        byte[] release = bytes(200000, 2);
        // The release is 200000 bytes and offered whole, shown as patchType 0 below.
        core.setRelease(PKG, 99, "9.9", release, true, "新版本");
        OperateCenter.getInstance().checkUpdate(game, recorder(OperateCenter.OnCheckFinishedListener.class));
        assertNext("onCheckResponse:UpgradeInfo: {code: 1, msg: ok, patchType: 0, version: 9.9");

        OperateCenter.getInstance().downloadApk(recorder(OperateCenter.OnDownloadListener.class));
        assertEquals("onDownloadStart", next());
        String call;
        // Progress calls are skipped until one reports 200000 of 200000; for example
        // ":65536,200000" keeps the loop going, while any other kind of call ends it and fails the
        // assert.
        do call = next(); while (call.startsWith("onDownloadProgress") && !call.endsWith(":200000,200000"));
        assertEquals("onDownloadProgress:200000,200000", call);
        assertEquals("onDownloadSuccess", next());
        assertArrayEquals(release, Files.readAllBytes(apk.toPath()));
    }

    /** Downloads through the host's listener until it hears the end, then asks for the install. */
    private String hostDownloadsAndInstalls() throws InterruptedException {
        OperateCenter.getInstance().downloadApk(recorder(OperateCenter.OnDownloadListener.class));
        assertEquals("onDownloadStart", next());
        String call;
        // All progress calls are skipped; the first other call is the download's end, success or
        // failure, and is returned.
        do call = next(); while (call.startsWith("onDownloadProgress"));
        // Install is asked even after a failure, so callers can check that nothing was started
        // then.
        OperateCenter.getInstance().installApk();
        return call;
    }

    /** Release 9.9, old with one stretch changed, offered as a patch from old; the installed APK is another. */
    private byte[] patchRelease(byte[] old) throws Exception {
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The installed APK's source path comes from the package manager; its content is what a
        // patch is applied to.
        installed = new File(pm.getApplicationInfo(PKG, 0).sourceDir);
        byte[] release = old.clone();
        // The release is old with bytes 30000 to 49999 replaced by 20000 other bytes, so only that
        // stretch differs.
        System.arraycopy(bytes(20000, 6), 0, release, 30000, 20000);
        core.setRelease(PKG, 99, "9.9", release, false, "新版本");
        // The patch is keyed to the installed versionCode and built from old, so it only fits an
        // installed file equal to old.
        core.setPatch(PKG, pm.getPackageInfo(PKG, 0).versionCode, old);
        // The installed file gets other bytes of the same length (seed 7), so the patch does not
        // fit until old is written back.
        Files.write(installed.toPath(), bytes(old.length, 7));
        return release;
    }

    @Test
    public void hostCallsInstallTheApkRebuiltFromAPatchAndNothingFromAPatchThatDoesNotFit() throws Exception {
        byte[] old = bytes(170000, 8), release = patchRelease(old);
        check(true);
        assertNext("onCheckResponse:UpgradeInfo: {code: 1, msg: ok, patchType: 1, version: 9.9");

        // A patch that does not fit ends in onDownloadFail with code -1 and the abnormal-APK
        // message, leaves no file and starts no install.
        assertEquals("onDownloadFail:-1," + ResourceHelper.getString("m4399_ope_install_abnormal_apk"),
                hostDownloadsAndInstalls());
        assertFalse(apk.exists());
        assertNull(shadowOf(game).getNextStartedActivity());

        // With the installed file now equal to the patch base, the rebuild yields exactly the
        // release bytes.
        Files.write(installed.toPath(), old);
        assertEquals("onDownloadSuccess", hostDownloadsAndInstalls());
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(release, Files.readAllBytes(apk.toPath()));
    }

    /** Waits for the update dialog and takes its "update" button. */
    private void acceptUpdate() throws InterruptedException {
        // The offer appears asynchronously, so the dialog is awaited before use.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogUpdate, 10000);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // Resetting the latest dialog makes a later call wait for a fresh offer instead of finding
        // this one.
        ShadowDialog.reset();
        offer.findViewById(ResourceHelper.getIdId("btn_dialog_right")).performClick();
    }

    /** Storage allowed and the APK to come parsed as version 99; init, until the auto check offers the update. */
    private void startUntilTheUpdateIsOffered() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The package manager reports the downloaded file as version 99, the version the server
        // offers.
        PackageInfo parsed = new PackageInfo();
        parsed.versionCode = 99;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getPath(), parsed);
        init(null);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogUpdate, 10000);
    }

    @Test
    public void autoUpdateDropsAFileFailingTheMd5AndInstallsAGoodOne() throws Exception {
        // the online configuration asks for the auto check, which init starts
        server.setGameConfig("test-game", "autoupdate", true);
        // The auto check at init sees this 70000-byte release.
        core.setRelease(PKG, 99, "9.9", bytes(70000, 3), false, "新版本");
        startUntilTheUpdateIsOffered();
        // the file served is no longer the one the check described
        byte[] served = bytes(70000, 4);
        // The same version is then served with other bytes, so the download no longer matches what
        // the check described.
        core.setRelease(PKG, 99, "9.9", served, false, "新版本");
        acceptUpdate();
        idleUntil(() -> server.hits("/game/upgrade") == 2, 10000);
        // The mismatched file is rejected with the abnormal-APK toast and deleted.
        assertEquals(ResourceHelper.getString("m4399_ope_install_abnormal_apk"), ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());

        // The offer comes again, and this time the download passes: an install view intent starts
        // and the saved file holds the served bytes.
        acceptUpdate();
        idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null, 10000);
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void autoUpdateRebuildsTheApkFromAPatchAndDropsAPatchThatDoesNotFit() throws Exception {
        server.setGameConfig("test-game", "autoupdate", true);
        byte[] old = bytes(60000, 5), release = patchRelease(old);
        startUntilTheUpdateIsOffered();
        // A host check between the auto offer and its acceptance reports the update as a patch,
        // patchType 1.
        OperateCenter.getInstance().checkUpdate(game, recorder(OperateCenter.OnCheckFinishedListener.class));
        assertNext("onCheckResponse:UpgradeInfo: {code: 1, msg: ok, patchType: 1, version: 9.9");
        acceptUpdate();
        idleUntil(() -> server.hits("/game/upgrade") == 3, 10000);
        // Exactly one toast, from the failed patch; the later success must add none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(ResourceHelper.getString("m4399_ope_install_abnormal_apk"), ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());

        // Writing the base back makes the next patch fit.
        Files.write(installed.toPath(), old);
        acceptUpdate();
        idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null, 10000);
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(release, Files.readAllBytes(apk.toPath()));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** Without storage permission (and no room in the cache) the check opens the permission screen. */
    private AuthActivity permissionScreen() throws Exception {
        check(false);
        // The check started the permission screen; it is built from that intent so its request can
        // be inspected.
        AuthActivity auth = org.robolectric.Robolectric.buildActivity(AuthActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        assertArrayEquals(new String[]{STORAGE}, shadowOf(auth).getLastRequestedPermission().requestedPermissions);
        return auth;
    }

    @Test
    public void checkWithoutStorageGoesOnOnceItIsGranted() throws Exception {
        AuthActivity auth = permissionScreen();
        // 0 is PackageManager.PERMISSION_GRANTED.
        auth.onRequestPermissionsResult(0, new String[]{STORAGE}, new int[]{0});
        // With storage granted the pending check goes on and, with no release set, answers code 0.
        assertNext("onCheckResponse:UpgradeInfo: {code: 0,");
        assertTrue(auth.isFinishing());
    }

    @Test
    public void storageRefusedByTheSystemAndThenByTheUserQuitsTheGame() throws Exception {
        AuthActivity auth = permissionScreen();
        // -1 is PackageManager.PERMISSION_DENIED.
        auth.onRequestPermissionsResult(0, new String[]{STORAGE}, new int[]{-1});
        // refused at once: the system's answer, so the screen explains before giving up
        android.widget.TextView denyAnyway = ShadowDialog.getLatestDialog().findViewById(
                ResourceHelper.getIdId("alert_dialog_negative"));
        assertEquals(ResourceHelper.getString("m4399_rationale_deny_anyway"), denyAnyway.getText().toString());
        // Denying anyway ends the permission screen and the game, and kills the process.
        denyAnyway.performClick();
        assertTrue(auth.isFinishing());
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
