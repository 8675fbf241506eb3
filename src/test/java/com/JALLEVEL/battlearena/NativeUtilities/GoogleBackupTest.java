/*
 * Checks GoogleBackup from two sides under Robolectric: the calls a Unity script makes on the
 * GetInstance object (BackupFile, RequestFileBackup, SetDataDirectory), and the Android backup
 * agent callbacks onBackup and onRestore. Saves live in a Default folder under the files
 * directory. Each test writes files there and runs the agent with ParcelFileDescriptors over state
 * files in the cache directory. It then checks the entities recorded by the shadow
 * BackupDataOutput, the files restored and the messages logged under the tag Unity. The state file
 * written by one backup is passed as the old state of the next, which drives the unchanged and
 * deleted cases.
 */
package com.JALLEVEL.battlearena.NativeUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleBackupTest {
	private Activity activity;
	private File saves;

	@Before
	public void startGame() throws Exception {
		// Builds a fresh Activity for each test and publishes it as UnityPlayer.currentActivity
		// before anything calls GetInstance.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// Nulls the private static field instance by reflection, so GetInstance in this test does
		// not hand back an object built during an earlier test with another Activity.
		Field instance = GoogleBackup.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Default is the save folder that the agent tests write into and read back from.
		saves = new File(activity.getFilesDir(), "Default");
		saves.mkdirs();
	}

	private static File write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	private File state(String name) {
		return new File(activity.getCacheDir(), name);
	}

	/**
	 * MODE_CREATE lets a new state file be opened before it exists, and READ_WRITE serves both the
	 * old state that is read and the new state that is written.
	 */
	private static ParcelFileDescriptor open(File file) throws Exception {
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
	}

	/** Runs onBackup as the backup manager does, and gives the entities written. */
	private static List<BackupDataEntity> backup(GoogleBackup agent, File oldState, File newState) throws Exception {
		// The factory's output has a shadow that records each entity written, and
		// shadowOf(output).getEntities() returns them.
		BackupDataOutput output = BackupDataOutputFactory.newInstance();
		// A null old state stands for a first backup with no earlier record. Both descriptors
		// close once onBackup returns.
		try (ParcelFileDescriptor oldFd = oldState == null ? null : open(oldState);
				ParcelFileDescriptor newFd = open(newState)) {
			agent.onBackup(oldFd, output, newFd);
		}
		return shadowOf(output).getEntities();
	}

	private void restore(GoogleBackup agent, File newState) throws Exception {
		try (ParcelFileDescriptor newFd = open(newState)) {
			// Feeds one entity, save.dat with the text level=3, at app version code 1; every
			// restore test expects exactly this content.
			agent.onRestore(BackupDataInputBuilder.newBuilder()
					.addEntity(BackupDataEntity.create("save.dat", "level=3")).build(), 1, newFd);
		}
	}

	@Test
	public void backupFileRegistersFileUnderEntity() throws Exception {
		File file = write(new File(activity.getFilesDir(), "profile.sav"), "name=Ann");
		// The entity name, not the file name, becomes the backup key.
		GoogleBackup.GetInstance().BackupFile("profile", file.getPath());
		List<BackupDataEntity> entities = backup(GoogleBackup.GetInstance(), null, state("new"));
		assertEquals(1, entities.size());
		assertEquals("profile", entities.get(0).key());
		assertEquals("name=Ann", new String(entities.get(0).data()));
	}

	@Test
	public void backupFileIgnoresEmptyEntityOrFile() throws Exception {
		File file = write(new File(activity.getFilesDir(), "profile.sav"), "name=Ann");
		// Neither an empty entity name nor an empty path registers anything, so the backup writes
		// no entity at all.
		GoogleBackup.GetInstance().BackupFile("", file.getPath());
		GoogleBackup.GetInstance().BackupFile("profile", "");
		assertTrue(backup(GoogleBackup.GetInstance(), null, state("new")).isEmpty());
	}

	@Test
	public void requestFileBackupTellsBackupManager() {
		GoogleBackup.GetInstance().RequestFileBackup();
		// A fresh BackupManager's shadow reports the data-changed flag that the request set for
		// the package.
		assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());
	}

	@Test
	public void agentBacksUpSaveFiles() throws Exception {
		write(new File(saves, "save.dat"), "level=7");
		// An agent built by Robolectric, as Android would create it, finds save.dat in Default
		// without any BackupFile call and uses the file name as the key.
		GoogleBackup agent = Robolectric.buildBackupAgent(GoogleBackup.class).create().get();
		List<BackupDataEntity> entities = backup(agent, null, state("first"));
		assertEquals(1, entities.size());
		assertEquals("save.dat", entities.get(0).key());
		assertEquals("level=7", new String(entities.get(0).data()));
	}

	@Test
	public void unchangedFileIsSkippedAndGoneFileDeleted() throws Exception {
		File save = write(new File(saves, "save.dat"), "level=7");
		GoogleBackup agent = Robolectric.buildBackupAgent(GoogleBackup.class).create().get();
		backup(agent, null, state("first"));
		// The second run, given the first run's state file, writes nothing because save.dat is
		// unchanged.
		assertTrue(backup(agent, state("first"), state("second")).isEmpty());
		save.delete();
		// After the file is deleted, the third run writes save.dat with data size -1, which
		// BackupDataOutput uses to mark a deleted key.
		List<BackupDataEntity> entities = backup(agent, state("second"), state("third"));
		assertEquals(1, entities.size());
		assertEquals("save.dat", entities.get(0).key());
		assertEquals(-1, entities.get(0).dataSize());
	}

	@Test
	public void restoreWritesSavesAndTellsUnity() throws Exception {
		restore(GoogleBackup.GetInstance(), state("restored"));
		assertEquals("level=3", read(new File(saves, "save.dat")));
		// The new state file starts with the restored name, in the modified UTF-8 form that
		// readUTF reads.
		try (DataInputStream recorded = new DataInputStream(new FileInputStream(state("restored")))) {
			assertEquals("save.dat", recorded.readUTF());
		}
		// UnitySendMessage logs gameObject.methodName(message) under the tag Unity, so this checks
		// that the message went to GoogleBackupInterface with the restored file name.
		assertEquals("GoogleBackupInterface.OnFileRestore(save.dat)", ShadowLog.getLogsForTag("Unity").get(0).msg);
	}

	@Test
	public void restoreInAgentThatAndroidMadeSendsNoMessageToUnity() throws Exception {
		// Restoring into the agent Robolectric made still writes the file, but unlike the
		// GetInstance object it logs no message under Unity.
		restore(Robolectric.buildBackupAgent(GoogleBackup.class).create().get(), state("restored"));
		assertEquals("level=3", read(new File(saves, "save.dat")));
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
	}

	/** The agent on a device whose internal files folder has the multi-user form .../data/user/0/<package>/files. */
	public static class MultiUserAgent extends GoogleBackup {
		@Override
		public File getFilesDir() {
			// Moves the files folder under the cache directory, in the data/user/0/<package>/files
			// form, while external storage stays as it is.
			return new File(getCacheDir(), "data/user/0/" + getPackageName() + "/files");
		}
	}

	@Test
	public void multiUserDeviceBacksUpAndRestoresExternalSaves() throws Exception {
		// Here the saves live on external storage under Android/data/<package>/files/Default
		// instead of under the internal files folder.
		File external = new File(Environment.getExternalStorageDirectory(), "Android/data/" + activity.getPackageName() + "/files/Default");
		external.mkdirs();
		write(new File(external, "options.dat"), "music=off");
		GoogleBackup agent = Robolectric.buildBackupAgent(MultiUserAgent.class).create().get();
		// Backup picks up options.dat from the external folder, and restore then writes save.dat
		// there.
		assertEquals("options.dat", backup(agent, null, state("first")).get(0).key());
		restore(agent, state("restored"));
		assertEquals("level=3", read(new File(external, "save.dat")));
	}

	@Test
	public void setDataDirectoryCopiesRestoredSaves() throws Exception {
		write(new File(saves, "save.dat"), "level=7");
		File data = new File(Environment.getExternalStorageDirectory(), "GameData");
		// The named folder does not exist yet, so the existing save is copied into it.
		GoogleBackup.GetInstance().SetDataDirectory(data.getPath());
		assertEquals("level=7", read(new File(data, "save.dat")));
	}

	@Test
	public void setDataDirectoryCopiesNothingIntoExistingOrInternalFolder() throws Exception {
		write(new File(saves, "save.dat"), "level=7");
		File existing = new File(Environment.getExternalStorageDirectory(), "GameData");
		existing.mkdirs();
		File internal = new File(activity.getFilesDir(), "GameData");
		// The existing folder receives no copy, and a folder inside the internal files directory
		// is not even created.
		GoogleBackup.GetInstance().SetDataDirectory(existing.getPath());
		GoogleBackup.GetInstance().SetDataDirectory(internal.getPath());
		assertEquals(0, existing.list().length);
		assertFalse(internal.exists());
	}
}
