/*
 * Runs the app center tab in Robolectric against a test server whose newer "forms" release can be
 * withheld. Setup withholds that release before login, so the tab first installs version code 1.
 * The first two tests then release version 2, pull the tab down and wait for version code 2. They
 * check the installed page and the download list the server records, which tells a patch upgrade
 * from a whole-package one. The third test registers an older Android package and checks the
 * intent given to the system installer.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import server.AppCenterArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Upgrades of the app center's apps: a plug-in patched to its new version in the background, an Android app's new APK. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class AppUpgradeTest {

    private StandInServer server;

    private AppCenterArea apps;

    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        apps = server.area(AppCenterArea.class);
        // Forms 1.1 is not released yet: the server offers 1.0.
        apps.withhold("forms", true);
        AppCenterHost.freeStorage();
        // Login comes after the withhold, so the first install the tab makes is the withheld-back
        // version that the tests await as version code 1.
        main = AppHost.login("zhangsan", "zs123456");
    }

    @org.junit.After
    public void tearDown() throws Exception {
        AppCenterHost.quiet();
    }

    @Test
    public void aReleasedVersionOfAnInstalledPlugInIsPatchedInTheBackground() throws Exception {
        Activity tab = AppCenterHost.openTab(main, "appcenter");
        // This is the baseline: the index page the next line reads belongs to the 1.0 package.
        AppHost.await(() -> AppcenterUtils.getAPPVsrsionCode(main, "forms") == 1);
        assertEquals("<html><body>Form</body></html>", installed("forms", "www/index.html"));

        // Releasing makes the server offer version 2 on the next reload of the tab.
        apps.withhold("forms", false);
        // the user pulls the tab down: it reloads my apps and upgrades what has a new version
        AppCenterHost.pullDown(tab.findViewById(R.id.mx_app_center_content));
        AppHost.await(() -> AppcenterUtils.getAPPVsrsionCode(main, "forms") == 2);
        assertEquals("<html><body>Forms</body></html>", installed("forms", "www/index.html"));
        // the bsdiff patch from 1.0 was fetched, not the whole package
        assertTrue(apps.downloads().toString(), apps.downloads().contains("forms/1-2.patch"));
        assertTrue(apps.downloads().toString(), !apps.downloads().contains("forms/2"));
    }

    @Test
    public void aPatchThatDoesNotGiveTheReleasedPackageIsReplacedByTheWholePackage() throws Exception {
        Activity tab = AppCenterHost.openTab(main, "appcenter");
        AppHost.await(() -> AppcenterUtils.getAPPVsrsionCode(main, "forms") == 1);
        AppCenterHost.quiet();
        // the device's copy of the installed package got damaged (same size, other bytes)
        File kept = new File(AppcenterUtils.getAppPath("forms"), "1.zip");
        byte[] bytes = Files.readAllBytes(kept.toPath());
        // XOR with a constant changes the 20 bytes at offsets 40 to 59 but keeps the file length,
        // so only a check of the content can notice the damage.
        for (int i = 40; i < 60; i++) {
            bytes[i] ^= 0x5a;
        }
        Files.write(kept.toPath(), bytes);

        apps.withhold("forms", false);
        AppCenterHost.pullDown(tab.findViewById(R.id.mx_app_center_content));
        AppHost.await(() -> AppcenterUtils.getAPPVsrsionCode(main, "forms") == 2);
        assertEquals("<html><body>Forms</body></html>", installed("forms", "www/index.html"));
        // Both downloads are expected: the patch is fetched and applied first, and because its
        // result is rejected the whole package "forms/2" is fetched after it.
        assertTrue(apps.downloads().toString(), apps.downloads().contains("forms/1-2.patch") && apps.downloads().contains("forms/2"));
    }

    @Test
    public void anOlderAndroidAppIsUpgradedWithTheNewApkOnceTheUserAgrees() throws Exception {
        PackageInfo expense = new PackageInfo();
        expense.packageName = "com.welbefen.expense";
        // Version code 1 makes the installed app older than the offered build, whose download path
        // ends in "expense/2".
        expense.versionCode = 1;
        expense.applicationInfo = new ApplicationInfo();
        expense.applicationInfo.packageName = expense.packageName;
        shadowOf(main.getPackageManager()).installPackage(expense);
        Activity tab = AppCenterHost.openTab(main, "appcenter");
        AppCenterHost.tap(tab, "Expense");
        // Tapping the app and confirming stands for the user agreeing, and only then does the
        // download start.
        AppCenterHost.confirm();
        AppHost.await(() -> apps.downloads().contains("expense/2"));
        // the downloaded APK, its fingerprint checked, goes to the system's package installer
        Intent install = AppCenterHost.started(main);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data URI's path must end in the downloaded file, here "/expense/2.apk".
        assertTrue(install.getData().toString(), install.getData().getPath().endsWith("/expense/2.apk"));
    }

    /**
     * Reads a file from the installed app's directory as UTF-8, and throws if the upgrade left it
     * missing.
     */
    private static String installed(String appId, String path) throws Exception {
        return new String(Files.readAllBytes(new File(AppcenterUtils.getAppPath(appId), path).toPath()), "UTF-8");
    }
}
