/*
 * Starts the game hall as Unity would and does Unity's part: it calls what the hall's scripts
 * call and prints what Unity receives ("Unity <-"), what the scripts read back ("script:") and
 * what the hall asks Android to start ("Android:"). Android's own part (running the service,
 * installing the package, returning from the installer) is done here as Android would.
 * Run: mvn -B -q test -Pexamples -Dtest=HallExample
 */
package com.sylatro.examples;

import static com.sylatro.TestSupport.unity;
import static com.sylatro.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;
import com.sylatro.tvgamecollections.DownloadService;
import com.sylatro.tvgamecollections.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The RobolectricTestRunner supplies shadow Android classes, so the test itself plays the part of
 * the service host, the package manager and the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class HallExample {
    /**
     * The UnityLines counter is kept across the stages, so each printNew shows only the messages
     * since the previous one.
     */
    private final UnityLines unityLines = new UnityLines("[hall]");

    private static void print(String line) {
        System.out.println("[hall] " + line);
    }

    /**
     * The stages run in order: download, then install, then launch. The install and launch both
     * use the package named in the download stage.
     */
    @Test
    public void run() throws Exception {
        // These bytes are arbitrary; their length is the size handed to needDownload.
        byte[] apk = "a made-up game package".getBytes();
        // Port 0 picks a free port, and the URL is built from the port the server actually got.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // DownloadService names the saved file after the URL's last segment, so this path decides
        // the file name com.demo.game.apk.
        server.createContext("/com.demo.game.apk", exchange -> {
            // The declared length equals the bytes written, so the service knows the total and its
            // percent reaches 100.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/com.demo.game.apk";

        GameActivity hall = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Clearing the started activities drops any started during setup, so the later reads
        // return only what installAPK and openGame start.
        shadowOf(hall).clearNextStartedActivities();
        print("script: hasInstalled(com.demo.game) = " + hall.hasInstalled("com.demo.game"));
        print("script: needDownload = " + hall.needDownload("com.demo.game", 1, url, apk.length));
        print("script: downloadFile = " + hall.downloadFile(url));
        // Robolectric records the service start without running it; the example takes the intent
        // and runs it as Android would.
        Intent service = shadowOf(hall).getNextStartedService();
        print("Android: start service " + service.getComponent().getShortClassName() + " url=" + service.getStringExtra("url"));
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        // waitFor idles the main looper between checks, so the service's reports reach the hall
        // and then Unity.
        waitFor(() -> unity().stream().anyMatch(m -> m.startsWith("GameBackend.DownloadResultFromBackend")));
        unityLines.printNew();
        print("script: isFileDownloading = " + hall.isFileDownloading(url));
        print("script: needDownload = " + hall.needDownload("com.demo.game", 1, url, apk.length));
        server.stop(0);

        hall.installAPK("com.demo.game", "com.sylatro.tvgamecollections");
        // The installer is only recorded, not run; its intent is kept so its result can be
        // returned.
        ShadowActivity.IntentForResult install = shadowOf(hall).getNextStartedActivityForResult();
        print("Android: " + install.intent.getAction() + " " + install.intent.getData() + " type="
                + install.intent.getType() + " request=" + install.requestCode);
        // The shadow package manager installs nothing from the intent, so the package is
        // registered here with versionCode 1.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.demo.game";
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.demo.game";
        shadowOf(hall.getPackageManager()).installPackage(info);
        // The installer's return is played back with RESULT_OK once the package exists, so the
        // hall sees it installed.
        shadowOf(hall).receiveResult(install.intent, Activity.RESULT_OK, null);
        unityLines.printNew();
        print("script: hasInstalled(com.demo.game) = " + hall.hasInstalled("com.demo.game")
                + ", getVersionCode = " + hall.getVersionCode("com.demo.game"));

        // The version "1.0" and InCellVirtual 1 given here show up as the launch extras that
        // GameExample passes to MyActivity.
        hall.openGame("com.demo.game", "1.0", 1);
        Intent game = shadowOf(hall).getNextStartedActivity();
        print("Android: start " + game.getComponent().flattenToShortString() + " HallName="
                + game.getStringExtra("HallName") + " Version=" + game.getStringExtra("Version")
                + " InCellVirtual=" + game.getIntExtra("InCellVirtual", 0));
        hall.GetDongle().Disconnect_Device();
    }
}
