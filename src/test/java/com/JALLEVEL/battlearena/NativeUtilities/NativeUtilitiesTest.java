/*
 * Checks each NativeUtilities query against Robolectric's Activity and shadow PackageManager.
 * Before each test, setup clears the static instance field and sets UnityPlayer.currentActivity.
 * Each test then adjusts the shadow package data, a system feature or the UI mode. It reads the
 * result through the object from GetInstance.
 */
package com.JALLEVEL.battlearena.NativeUtilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilitiesTest {
	private Activity activity;
	private PackageManager packageManager;
	private NativeUtilities utils;

	@Before
	public void startGame() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		packageManager = activity.getPackageManager();
		UnityPlayer.currentActivity = activity;
		// Without clearing instance, GetInstance could hand back the object built for an earlier
		// test's Activity.
		Field instance = NativeUtilities.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		utils = NativeUtilities.GetInstance();
	}

	private PackageInfo app() {
		// Returns the package info that the shadow keeps internally, so changes to it show up in
		// what the package manager reports afterward.
		return shadowOf(packageManager).getInternalMutablePackageInfo(activity.getPackageName());
	}

	@Test
	public void versionComesFromManifestThatAlsoNamesBackupAgent() throws Exception {
		assertEquals("com.JALLEVEL.battlearena", activity.getPackageName());
		assertEquals("1.0", utils.GetBundleVersion());
		// The version info joins the version name with the version code in parentheses, here name
		// 1.0 and code 1.
		assertEquals("1.0 (1)", utils.GetVersionInfo());
		// The same manifest names GoogleBackup as the backup agent, which is how Android creates
		// the agent that GoogleBackupTest builds.
		assertEquals(GoogleBackup.class.getName(),
				packageManager.getApplicationInfo(activity.getPackageName(), 0).backupAgentName);
	}

	@Test
	public void deviceLanguageIsDefaultLocale() {
		Locale.setDefault(Locale.FRANCE);
		// The language is Locale.toString of the default, with language and country joined by an
		// underscore.
		assertEquals("fr_FR", utils.GetDeviceLanguage());
	}

	@Test
	public void installerNameIsInstallingPackage() {
		packageManager.setInstallerPackageName(activity.getPackageName(), "com.android.vending");
		assertEquals("com.android.vending", utils.GetInstallerName());
	}

	@Test
	public void signaturesAreBase64OfSha1() {
		app().signatures = new Signature[] {new Signature("308201a2")};
		// The trailing newline is part of the expected string, so the encoding must keep it.
		assertArrayEquals(new String[] {"farDSgwrddoJrRJnub3yELvEwfk=\n"}, utils.GetSignatures());
	}

	@Test
	public void traceAttachedWhenDebuggable() {
		assertFalse(utils.IsTraceAttached());
		// Sets the debuggable flag on the live application info; the query turns true once this
		// flag is set.
		app().applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		assertTrue(utils.IsTraceAttached());
	}

	@Test
	public void touchInputFollowsTouchscreenFeature() {
		// The touchscreen feature is toggled both ways to show that the result follows the feature
		// rather than a fixed value.
		shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
		assertFalse(utils.IsTouchInputSupported());
		shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		assertTrue(utils.IsTouchInputSupported());
	}

	@Test
	public void televisionFollowsUiMode() {
		assertFalse(utils.IsTelevisionDevice());
		UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
		shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		assertTrue(utils.IsTelevisionDevice());
	}

	@Test
	public void sendAppToBackgroundMovesTaskToBack() {
		assertTrue(utils.SendAppToBackground());
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void deviceApiLevelIsSdk() {
		// 35 is the SDK level that Robolectric runs this test under, so a different SDK level
		// changes the expected value.
		assertEquals(35, utils.GetDeviceAPILevel());
	}

	private void requestAdvertisingIdentifier() throws InterruptedException {
		// Snapshots the live threads, then joins each thread that appeared during the request for
		// up to 10 seconds, so the identifier is read after that work ends. An unrelated thread
		// started in the same window is waited on too.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		utils.RequestAdvertisingIdentifier();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) thread.join(10000);
		}
	}

	@Test
	public void advertisingIdComesFromPlayServices() throws Exception {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// Installing a package named com.google.android.gms is what makes GoogleApiAvailability
		// report SUCCESS.
		shadowOf(packageManager).installPackage(playServices);
		requestAdvertisingIdentifier();
		// AdvertisingIdClient keeps the id in SharedPreferences after the first request, so asking
		// again here returns the same id the utility got.
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), utils.GetAdvertisingIdentifier());
	}

	@Test
	public void advertisingIdStaysEmptyWithoutPlayServices() throws Exception {
		requestAdvertisingIdentifier();
		// Without that package installed, the identifier stays the empty string.
		assertEquals("", utils.GetAdvertisingIdentifier());
	}
}
