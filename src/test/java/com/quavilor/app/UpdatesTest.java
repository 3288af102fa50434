/*
 * Exercises the updates channel from the Dart side: argument checks, download queue calls, package
 * facts, and the activities and services the handler starts for installing, settings, files and
 * folders. Methods that need an activity are called after MainActivity is built, and what was
 * started is read back from Robolectric's shadows to compare action, type and data. Error answers
 * come back as Dart.Error, and only their code is checked.
 */
package com.quavilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Environment;

import app.bridge.UpdateBridge;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private static final String UPDATES = "com.quavilor.app/updates";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Dart dart = new Dart();

    /**
     * The cache is a private static field reached by reflection; without clearing it, a path under
     * this test's storage folders would be checked against roots from an earlier test's folders.
     */
    @org.junit.Before
    public void forgetFileProviderRootsOfEarlierTests() {
        // FileProvider caches its roots statically, and each test has new storage folders.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    @Test
    public void enqueueDownloadNeedsUrlAndFilenameAndReplacesAnEarlierFile() throws Exception {
        // A url without filename is rejected with code ARG.
        assertEquals("ARG", ((Dart.Error) dart.call(UPDATES, "enqueueDownload", Map.of("url", "https://example.invalid/a.apk"))).code);
        // A file already under the target name in the external downloads folder is deleted once
        // the download is queued, and the answer is a non-negative id.
        File earlier = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a.apk");
        Files.write(earlier.toPath(), new byte[] {1});
        Object id = dart.call(UPDATES, "enqueueDownload", Map.of("url", "https://example.invalid/a.apk", "filename", "a.apk"));
        assertTrue(((Number) id).longValue() >= 0);
        assertTrue(!earlier.exists());
    }

    @Test
    public void queryAndRemoveDownload() {
        // queryDownload needs an id; an id the download queue does not know reports status
        // unknown, and removing it still answers true.
        assertEquals("ARG", ((Dart.Error) dart.call(UPDATES, "queryDownload", Map.of())).code);
        assertEquals(Map.of("status", "unknown"), dart.call(UPDATES, "queryDownload", Map.of("id", 12345)));
        assertEquals(true, dart.call(UPDATES, "removeDownload", Map.of("id", 12345)));
    }

    @Test
    public void packageFacts() {
        // No installer package is recorded here, so the answer is null; the ABIs come back as a
        // list in the platform's order.
        assertEquals(app.getApplicationInfo().sourceDir, dart.call(UPDATES, "getCurrentApkPath", null));
        assertEquals(null, dart.call(UPDATES, "installerPackage", null));
        assertEquals(List.of(android.os.Build.SUPPORTED_ABIS), dart.call(UPDATES, "getSupportedAbis", null));
    }

    @Test
    public void openFdroidFallsBackToTheWebPage() {
        // The answer web means the handler fell back to the package's web page, which is then the
        // next started activity.
        assertEquals("web", dart.call(UPDATES, "openFdroid", null));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("https://f-droid.org/packages/com.quavilor.app/", opened.getDataString());
    }

    @Test
    public void activityMethodsNeedMainActivity() {
        // pluginHolder is static and may hold an activity from an earlier test; clearing it makes
        // activity methods answer NO_UI until MainActivity is built again.
        UpdateBridge.pluginHolder = null;
        assertEquals("NO_UI", ((Dart.Error) dart.call(UPDATES, "canInstallPackages", null)).code);
        Robolectric.buildActivity(MainActivity.class).setup();
        // With an activity present, the platform's answer is that this app may not install
        // packages.
        assertEquals(false, dart.call(UPDATES, "canInstallPackages", null));
    }

    @Test
    public void installApkOpensTheInstallerThroughTheFileProvider() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // installApk without filePath is an ARG error.
        assertEquals("ARG", ((Dart.Error) dart.call(UPDATES, "installApk", Map.of())).code);
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "u.apk");
        Files.write(apk.toPath(), new byte[] {1, 2});
        // The apk is handed to the installer as a content URI from the app's fileprovider
        // authority, not as a file path, with the package-archive MIME type.
        assertEquals(true, dart.call(UPDATES, "installApk", Map.of("filePath", apk.getPath())));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.quavilor.app.fileprovider", install.getData().getAuthority());

        // The settings intent names this package through a package: URI.
        assertEquals(true, dart.call(UPDATES, "openInstallPermissionSettings", null));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.quavilor.app", settings.getDataString());
    }

    @Test
    public void downloadServiceShowsTheProgress() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Progress 40 and status Half make the handler start DownloadForegroundService; the test
        // runs that started intent through the service to see its notification.
        assertEquals(true, dart.call(UPDATES, "updateDownloadProgress", Map.of("progress", 40, "status", "Half")));
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, which posts the
        // foreground notification read next.
        DownloadForegroundService service = Robolectric.buildService(DownloadForegroundService.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("xprs_updates", shown.getChannelId());
        assertEquals("Half", shadowOf(shown).getContentText());
        assertEquals(40, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(true, dart.call(UPDATES, "stopDownloadService", null));
        // stopDownloadService stops that same service class.
        assertEquals(DownloadForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void batteryOptimizationRequestOpensOnlyWhenNotExempt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings request opens only while the app is not exempt; once the power manager
        // shadow marks the package exempt, the same call starts no activity.
        assertEquals(false, dart.call(UPDATES, "isIgnoringBatteryOptimizations", null));
        dart.call(UPDATES, "requestIgnoreBatteryOptimizations", null);
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations("com.quavilor.app", true);
        dart.call(UPDATES, "requestIgnoreBatteryOptimizations", null);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openFileAndOpenFolder() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File missing = new File(app.getFilesDir(), "none.txt");
        // A missing file is answered false.
        assertEquals(false, dart.call(UPDATES, "openFile", Map.of("path", missing.getPath())));
        File apk = new File(app.getExternalFilesDir(null), "b.apk");
        Files.write(apk.toPath(), new byte[] {65});
        // The .apk file opens with the package-archive type.
        assertEquals(true, dart.call(UPDATES, "openFile", Map.of("path", apk.getPath())));
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());

        // A path in the shared Download folder maps to a document URI with the id
        // primary:Download, percent-encoded; a path outside shared storage falls back to the
        // primary storage root.
        assertEquals(true, dart.call(UPDATES, "openFolder", Map.of("path", "/storage/emulated/0/Download")));
        assertEquals("content://com.android.externalstorage.documents/document/primary%3ADownload",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(true, dart.call(UPDATES, "openFolder", Map.of("path", "/data/x")));
        assertEquals("content://com.android.externalstorage.documents/root/primary",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
