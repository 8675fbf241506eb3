/*
 * Runs the whole plugin once as a game would, printing each result instead of asserting it. It
 * sets up a device with Play services and a signed store install, then queries every
 * NativeUtilities fact. Next it registers a save and requests a backup, and a Robolectric-built
 * agent backs it up. The save is then deleted and the backed-up entities are restored into the
 * GetInstance object. Finally the game names a new external data folder. The entities backed up
 * become the restore input.
 */
package com.JALLEVEL.battlearena.NativeUtilities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Plays the host's part: the Unity engine and its scripts, and Android's backup manager. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		// The engine starts the game's Activity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before either GetInstance call below, as the tests do.
		UnityPlayer.currentActivity = activity;
		// The device has Play services.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// With this package installed, the advertising identifier request can succeed.
		shadowOf(activity.getPackageManager()).installPackage(playServices);
		// The app is installed signed, from a store.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] {new Signature("308201a2")};
		// Records a store as the installer, which GetInstallerName prints.
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");

		// The game's scripts ask for device facts.
		NativeUtilities utils = NativeUtilities.GetInstance();
		System.out.println("GetBundleVersion: " + utils.GetBundleVersion());
		System.out.println("GetVersionInfo: " + utils.GetVersionInfo());
		System.out.println("GetDeviceLanguage: " + utils.GetDeviceLanguage());
		System.out.println("GetInstallerName: " + utils.GetInstallerName());
		System.out.println("GetSignatures: " + Arrays.toString(utils.GetSignatures()));
		System.out.println("IsTraceAttached: " + utils.IsTraceAttached());
		System.out.println("IsTouchInputSupported: " + utils.IsTouchInputSupported());
		System.out.println("IsTelevisionDevice: " + utils.IsTelevisionDevice());
		System.out.println("GetDeviceAPILevel: " + utils.GetDeviceAPILevel());
		// Same thread snapshot and join as the tests use, so the identifier printed next is the
		// fetched one rather than the empty string.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		utils.RequestAdvertisingIdentifier();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) thread.join(10000);
		}
		System.out.println("GetAdvertisingIdentifier: " + utils.GetAdvertisingIdentifier());
		System.out.println("SendAppToBackground: " + utils.SendAppToBackground());

		// The game writes a save file and asks for a backup.
		File saves = new File(activity.getFilesDir(), "Default");
		saves.mkdirs();
		File save = new File(saves, "save.dat");
		Files.write(save.toPath(), "level=7".getBytes());
		GoogleBackup backup = GoogleBackup.GetInstance();
		// The key save.dat matches the file name, which is also the key the agent uses for files
		// it finds in Default.
		backup.BackupFile("save.dat", save.getPath());
		backup.RequestFileBackup();
		// Prints whether the BackupManager shadow saw the data-changed request.
		System.out.println("Backup requested: " + shadowOf(new BackupManager(activity)).isDataChanged());

		// Android's backup manager runs its own agent.
		GoogleBackup agent = Robolectric.buildBackupAgent(GoogleBackup.class).create().get();
		BackupDataOutput output = BackupDataOutputFactory.newInstance();
		try (ParcelFileDescriptor newState = state(activity, "backup.state")) {
			// A null old state tells the agent this is a first backup, so save.dat counts as new.
			agent.onBackup(null, output, newState);
		}
		BackupDataInputBuilder restore = BackupDataInputBuilder.newBuilder();
		// Each backed-up entity is printed and copied into the restore input, so the restore
		// replays exactly what was backed up.
		for (BackupDataEntity entity : shadowOf(output).getEntities()) {
			System.out.println("Backed up: " + entity.key() + " = " + new String(entity.data()));
			restore.addEntity(entity);
		}

		// The save is lost, and restored into the instance that the game made.
		save.delete();
		try (ParcelFileDescriptor newState = state(activity, "restore.state")) {
			// Restoring into the GetInstance object rather than the agent is what produces the
			// message to Unity printed below, as GoogleBackupTest shows.
			backup.onRestore(restore.build(), 1, newState);
		}
		System.out.println("Restored: " + save.getName() + " = " + new String(Files.readAllBytes(save.toPath())));
		// UnitySendMessage logs each message under the tag Unity, so these lines show what the
		// game's scripts would receive.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("Sent to Unity: " + item.msg);
		}

		// The game names a data folder on external storage that does not exist yet.
		File data = new File(Environment.getExternalStorageDirectory(), "GameData");
		// Because the folder does not exist yet, the save is copied into it and then listed.
		backup.SetDataDirectory(data.getPath());
		System.out.println("SetDataDirectory " + data + ": " + Arrays.toString(data.list()));
	}

	private static ParcelFileDescriptor state(Activity activity, String name) throws Exception {
		// State files sit in the cache directory, and MODE_CREATE lets each one be opened before
		// it exists.
		File file = new File(activity.getCacheDir(), name);
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
	}
}
