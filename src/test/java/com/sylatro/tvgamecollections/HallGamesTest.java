/*
 * Drives the game hall activity under Robolectric and checks what leaves it: intents for games,
 * the installer and the uninstaller, toasts, and the Unity messages sent when those activities
 * return. Each test starts from a freshly set-up GameActivity, with com.game at version code 3
 * registered in the shadow package manager. One test builds the launched MyActivity from the
 * hall's intent, so the extras openGame writes are checked through the game's own getters.
 */
package com.sylatro.tvgamecollections;

import static com.sylatro.TestSupport.unity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.sylatro.usbandroidplayer.MyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HallGamesTest {
    private GameActivity hall;

    @Before
    public void start() {
        hall = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Drops whatever setup already started, so later getNextStartedActivity calls see only the
        // launches the tests trigger.
        shadowOf(hall).clearNextStartedActivities();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.game";
        info.versionCode = 3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.game";
        // Every lookup below is made against this one package; names such as com.none count as not
        // installed.
        shadowOf(hall.getPackageManager()).installPackage(info);
    }

    @After
    public void stopDongle() {
        hall.GetDongle().Disconnect_Device();
    }

    @Test
    public void openGameLaunchesMyActivityWithWhatTheGameReads() {
        hall.openGame("com.game", "1.2.0", 5);
        Intent launch = shadowOf(hall).getNextStartedActivity();
        assertEquals(new ComponentName("com.game", "com.sylatro.usbandroidplayer.MyActivity"), launch.getComponent());

        // The game's dongle is disconnected at once because the @After hook only covers the
        // hall's.
        MyActivity game = Robolectric.buildActivity(MyActivity.class, launch).setup().get();
        game.GetDongle().Disconnect_Device();
        // HallName is filled in even though this overload takes no hall argument; ShowCopyright 1
        // and GameType -1 equal what a game started with no extras reports, as MyActivityTest
        // shows.
        assertEquals("com.sylatro.hall", game.HallName());
        assertEquals("1.2.0", game.GetStringParameter("Version"));
        assertEquals(5, game.GetIntParameter("InCellVirtual"));
        assertEquals(1, game.GetIntParameter("ShowCopyright"));
        assertEquals(-1, game.GetGameType());
    }

    @Test
    public void openGameNeedsAnInstalledPackage() {
        // An empty name is refused without a toast, an uninstalled one with the not-installed
        // toast, and neither starts anything.
        hall.openGame("", "1", 0);
        assertEquals(0, ShadowToast.shownToastCount());
        hall.openGame("com.none", "1", 0);
        assertEquals("没有安装", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(hall).getNextStartedActivity());
    }

    @Test
    public void openGameOverloadsPassFlagsStackAndTokens() {
        hall.openGame("com.game", "2", 1, "com.game.Main", Intent.FLAG_ACTIVITY_CLEAR_TOP, true, "com.hall");
        Intent stacked = shadowOf(hall).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, stacked.getFlags());
        assertEquals("com.hall", stacked.getStringExtra("HallName"));
        // A flags value of -1 with the stack option off falls back to FLAG_ACTIVITY_NEW_TASK.
        hall.openGame("com.game", "2", 1, "com.game.Main", -1, false, "com.hall");
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(hall).getNextStartedActivity().getFlags());

        ComponentName main = new ComponentName("com.game", "com.game.Main");
        // The token overload finds the entry activity through a MAIN/LAUNCHER filter, so
        // com.game.Main is registered with one before the call.
        shadowOf(hall.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(hall.getPackageManager()).addIntentFilterForActivity(main, launcher);
        hall.openGame("com.game", "2", "token", "sign");
        Intent launched = shadowOf(hall).getNextStartedActivity();
        assertEquals(main, launched.getComponent());
        assertEquals("token", launched.getStringExtra("Token"));
        assertEquals("sign", launched.getStringExtra("DataSign"));
        assertEquals("2", launched.getStringExtra("Version"));
    }

    @Test
    public void installedVersions() {
        assertTrue(hall.hasInstalled("com.game"));
        assertEquals(3, hall.getVersionCode("com.game"));
        assertFalse(hall.hasInstalled("com.none"));
        assertEquals(0, hall.getVersionCode("com.none"));
    }

    @Test
    public void installOpensTheInstallerAndReportsItsReturn() throws IOException {
        hall.installAPK("com.game", "com.sylatro.tvgamecollections");
        assertNull(shadowOf(hall).getNextStartedActivityForResult());

        // installAPK only starts the installer once <package>.apk exists under
        // DownloadService.downloadPath, which the hall sets when it starts.
        Files.write(new File(DownloadService.downloadPath, "com.game.apk").toPath(), new byte[]{1, 2});
        hall.installAPK("com.game", "com.sylatro.tvgamecollections");
        ShadowActivity.IntentForResult started = shadowOf(hall).getNextStartedActivityForResult();
        // Request code 1 marks an install and 2 an uninstall; the APK goes out as a content URI
        // under the fileProvider authority, not as a file path.
        assertEquals(1, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals("content://com.sylatro.tvgamecollections.fileProvider/download/com.game.apk",
                started.intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", started.intent.getType());
        shadowOf(hall).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(unity().contains("GameBackend.InstallFinish: com.game"));
    }

    @Test
    public void deleteOpensTheUninstallerForAnInstalledPackage() {
        hall.deleteAPP("com.none");
        assertNull(shadowOf(hall).getNextStartedActivityForResult());

        // COM.GAME is accepted although com.game was installed, so the installed check ignores
        // case, while the package: URI keeps the name as given.
        hall.deleteAPP("COM.GAME");
        ShadowActivity.IntentForResult started = shadowOf(hall).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        assertEquals(Intent.ACTION_DELETE, started.intent.getAction());
        assertEquals("package:COM.GAME", started.intent.getDataString());
        // Even a cancelled uninstall reports InstallFinish to Unity.
        shadowOf(hall).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(unity().contains("GameBackend.InstallFinish: COM.GAME"));
    }
}
