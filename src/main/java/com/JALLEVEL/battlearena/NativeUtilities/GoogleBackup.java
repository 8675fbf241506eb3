/*
 * Backs up and restores the files kept in a "/Default/" folder, both under the app's internal
 * files directory and under its mirror on external storage, through Android's key/value backup.
 * Game code gets the singleton from GetInstance, registers files with BackupFile and calls
 * RequestFileBackup. When the system builds the agent through the no-argument constructor,
 * onCreate instead fills mHelpers by scanning both folders. Each helper's key is used as the
 * backup entity key and as the restored file name. onBackup and onRestore keep state files as
 * pairs of a UTF key and a long timestamp.
 */
package com.JALLEVEL.battlearena.NativeUtilities;

import android.app.Activity;
import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.unity3d.player.UnityPlayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class GoogleBackup extends BackupAgent {
	/**
	 * Created on the first GetInstance call. An agent the system builds through the no-argument
	 * constructor is a separate object, so helpers registered here are not seen by it.
	 */
	private static GoogleBackup instance;
	/**
	 * Stays false for the no-argument constructor and for a null activity. It gates BackupFile,
	 * RequestFileBackup, the Unity restore message and which context GetCurrentContext returns.
	 */
	private boolean constructedByApp;
	/**
	 * It is appended directly to a path with no separator, so both slashes are needed, e.g.
	 * ".../files" + "/Default/".
	 */
	private static String ParentDirectory = "/Default/";
	/**
	 * Keyed by entity name. Being a TreeMap, onCreate's log and the new-helper loop in onBackup
	 * visit keys in sorted order.
	 */
	TreeMap<String, GoogleBackupFileHelper> mHelpers = new TreeMap<String, GoogleBackupFileHelper>();

	/**
	 * If currentActivity is null at the first call, the cached instance keeps constructedByApp
	 * false for as long as it lives.
	 */
	public static GoogleBackup GetInstance() {
		if (instance == null) {
			instance = new GoogleBackup(UnityPlayer.currentActivity);
		}
		return instance;
	}


	public GoogleBackup(){
		NativeUtilities.Log("HSHGoogleBackup", "Constructor called with default constructor.");
	}

	public GoogleBackup(Activity currentActivity){
		constructedByApp = (currentActivity != null);
		if (constructedByApp) {
			NativeUtilities.Log("HSHGoogleBackup", "Constructor called with currentActivity = " + currentActivity);
			NativeUtilities.Log("HSHGoogleBackup", "Activity Context file directory: " + currentActivity.getApplicationContext().getFilesDir());
		} else {
			NativeUtilities.Log("HSHGoogleBackup", "Constructor called with null activity!");
		}
	}

	/**
	 * Does nothing unless dataPath is missing and contains the external storage root. In that
	 * case, if the internal "/Default/" folder exists, it creates dataPath and copies each entry
	 * listed there into it. This carries freshly restored data over to an external folder that the
	 * game has not created yet.
	 */
	public void SetDataDirectory(String dataPath) {

		File data = new File(dataPath);
		NativeUtilities.Log("HSHGoogleBackup","Verifying the data directory state: " + data.getAbsolutePath() );
		if (!data.exists()) {
			String externalLoc = Environment.getExternalStorageDirectory().getAbsolutePath();
			//Only handle the requirement where the provided directory is external storage.
			if (dataPath.contains(externalLoc)) {
				NativeUtilities.Log("HSHGoogleBackup", "Directory specified for data appears to be external. Verifying if restored data should be replicated here.");
				Context context = GetCurrentContext();

				/* Copy all restored data from the internal directory into the data directory,
				 * since the data directory does not exist yet. */
				File fileDir = new File(context.getFilesDir().getAbsolutePath() + ParentDirectory);
				if( fileDir.exists()) {
					// If the directory cannot be created, nothing is copied.
					if(!data.mkdirs()){
						NativeUtilities.Log("HSHGoogleBackup", "Set Data Directory failed to create destination directory: " + data.getAbsolutePath());
					}
					else {
						NativeUtilities.Log("HSHGoogleBackup", "Set Data Directory copying restored data to: " + data.getAbsolutePath());

						File[] files = fileDir.listFiles();
						if(files != null) {
							for (int i = 0; i < files.length; i++) {
								File dest = new File(data, files[i].getName());
								NativeUtilities.Log("HSHGoogleBackup", "Read source restored file at: " + files[i]);
								try (FileInputStream fin = new FileInputStream(files[i]);
										FileOutputStream fOut = new FileOutputStream(dest)) {

									// Read the source file
									byte[] dataBuffer = new byte[fin.available()];
									fin.read(dataBuffer);

									// Write the copy of the file
									NativeUtilities.Log("HSHGoogleBackup", "Write replicated restored file to: " + dest);
									fOut.write(dataBuffer);
								}
								catch (IOException e){
									NativeUtilities.Log("HSHGoogleBackup", "Set Data Directory failed to copy restored file: " +  dest.getAbsolutePath());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Calls with a null or empty entity or file are ignored. A repeated entity replaces its
	 * earlier helper. These helpers start with LastModified -1.
	 */
	public void BackupFile(String entity, String file) {
		if (constructedByApp && entity != null && !entity.isEmpty() && file != null && !file.isEmpty()) {
			NativeUtilities.Log("HSHGoogleBackup", "Add backup helper for file: " + file);
			GoogleBackupFileHelper helper = new GoogleBackupFileHelper(UnityPlayer.currentActivity.getApplicationContext(), file);
			mHelpers.put(entity, helper);
		}
	}

	public void RequestFileBackup() {
		if(constructedByApp) {
			NativeUtilities.Log("HSHGoogleBackup", "Requesting backup.");
			BackupManager bm = new BackupManager(UnityPlayer.currentActivity.getApplicationContext());
			// This only tells the system that data changed. onBackup runs later, at a time the
			// system chooses.
			bm.dataChanged();
		}
	}

	private Context GetCurrentContext(){
		// This defaults to the agent itself, which is the context when the system created it.
		Context context = this;
		if(constructedByApp) {
			//If started by an activity use that instead.
			context = UnityPlayer.currentActivity.getApplicationContext();
			NativeUtilities.Log("HSHGoogleBackup", "Get Current Context using (mActivity): " + context.getFilesDir());
		} else {
			NativeUtilities.Log("HSHGoogleBackup", "Get Current Context using (this): " + context.getFilesDir());
		}
		return context;
	}

    @Override
    public void onCreate () {
		// Internal files are scanned before external ones. Because InitHelpersForFiles replaces an
		// entry only with a strictly newer file, the more recently modified copy of a name wins,
		// and a tie keeps the internal one.
		Context context = GetCurrentContext();
		//Access the base path of this storage
        String path = context.getFilesDir().getAbsolutePath();

        //Access internal data directory
        File file = new File(path + ParentDirectory);
        NativeUtilities.Log("HSHGoogleBackup", "onCreate internal data directory: " + file.getAbsolutePath());
        InitHelpersForFiles(file.listFiles(), context );

        //Parse path for external data directory
        int dataIdx = path.lastIndexOf("/" + context.getPackageName() + "/");
        // With package p, a files path such as "/data/user/0/p/files" becomes "/data/p/files". The
        // external folder is then "<storage root>/Android//data/p/files/Default/", which has a
        // doubled slash because path already starts with "/".
        if (dataIdx > -1 && dataIdx < path.length())
                path = "/data" + path.substring(dataIdx);

        //Access external data directory
        String externalLoc = Environment.getExternalStorageDirectory().getAbsolutePath();
        externalLoc = externalLoc + "/Android/" + path + ParentDirectory;
        file = new File(externalLoc);
        NativeUtilities.Log("HSHGoogleBackup", "onCreate external data directory: " +file.getAbsolutePath());
        InitHelpersForFiles(file.listFiles(), context );

		//Output the files for back up as they have been added
		for(Map.Entry<String, GoogleBackupFileHelper> entry : mHelpers.entrySet()) {
			NativeUtilities.Log("HSHGoogleBackup", "onCreate add backup handler with name (" + entry.getKey() + ") and path (" + entry.getValue().FilePath() + ")");
		}
    }

    //Helper used to add helpers
    private void InitHelpersForFiles(File[] files, Context context){
        if(files != null) {
            for(int i=0;i<files.length;i++) {
                //Add a helper for this file if it does not already have an existing one.
                boolean addHelper = (!mHelpers.containsKey(files[i].getName()));
                //Overwrite the helper if this file is newer than the entry.
                if (!addHelper) {
                    // Helpers added by BackupFile have LastModified -1, so any existing file with
                    // the same key replaces them.
                    addHelper = (files[i].lastModified() > mHelpers.get(files[i].getName()).LastModified());
                }
                if(addHelper) {
                    GoogleBackupFileHelper helper = new GoogleBackupFileHelper(context, files[i].getPath(), files[i].lastModified());
                    mHelpers.put(files[i].getName(), helper);
                }
            }
        }
    }

    @Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		NativeUtilities.Log("HSHGoogleBackup", "Backup initiated.");
		//Cache the current entry collection so that we don't leave any helpers behind
		TreeMap<String, GoogleBackupFileHelper> helpersCopy = new TreeMap<String, GoogleBackupFileHelper>(mHelpers);
		FileOutputStream outFs = new FileOutputStream(newState.getFileDescriptor());
		DataOutputStream stateData = new DataOutputStream(outFs);

		if (oldState != null) {
			FileInputStream inFs = new FileInputStream(oldState.getFileDescriptor());
			DataInputStream stateIn = new DataInputStream(inFs);

			// Pairs are read until the old state is used up. Each readUTF/readLong pair mirrors
			// the writes below.
			while (stateIn.available() > 0) {
				String key = stateIn.readUTF();
				long oldStamp = stateIn.readLong();

				GoogleBackupFileHelper file = helpersCopy.get(key);
				if (file != null) {
					NativeUtilities.Log("HSHGoogleBackup", "Handling existing helper '" + key + "' " +  file);
					// PerformBackup returns -1 when the file is missing; it has then sent a delete
					// for the entity. Such keys are left out of the new state.
					long newStamp = file.PerformBackup(key, data, oldStamp);
					if (newStamp > -1) {
						stateData.writeUTF(key);
						stateData.writeLong(newStamp);
					}
					// Removing the key keeps the second loop from backing the same entity up
					// twice.
					helpersCopy.remove(key);
				}
			}
		}

		for (Map.Entry<String, GoogleBackupFileHelper> entry : helpersCopy.entrySet()) {
			String key = entry.getKey();
			NativeUtilities.Log("HSHGoogleBackup", "Handling new helper '" + key + "'");
			GoogleBackupFileHelper file = entry.getValue();
			//Set the timestamp for this helper to 0 so that we force an update.
			long stamp = file.PerformBackup(key, data, 0);
			if(stamp > -1) {
				stateData.writeUTF(key);
				stateData.writeLong(stamp);
			}
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		NativeUtilities.Log("HSHGoogleBackup", "Restore initiated.");
		Context context = GetCurrentContext();
		String destExt = context.getFilesDir().getAbsolutePath();
		//Parse the string down to the matching pattern
		int dataIdx = destExt.lastIndexOf("/" + context.getPackageName() + "/");
		if (dataIdx > -1 && dataIdx < destExt.length())
			destExt = "/data" + destExt.substring(dataIdx);

		String destInt = destExt;

		//Create external destination path
		destExt = Environment.getExternalStorageDirectory().getAbsolutePath();
		destExt = destExt + "/Android/" + destInt;

		//Create internal destination path
		destInt = context.getFilesDir().getAbsolutePath();
		destInt = destInt + ParentDirectory;
		File destIntDir = new File(destInt);

		//If the internal directory doesn't exist - create it.
		if(!destIntDir.exists()){
			NativeUtilities.Log("HSHGoogleBackup","Restore creating internal destination directory: " + destInt);
			if(!destIntDir.mkdirs()){
			    NativeUtilities.Log("HSHGoogleBackup","Restore failed to create data destination directory: " + destInt);
			 }
		}


		//If the external directory exists create the required file in it.
		File destExtDir = new File(destExt);
		// The external "/Default/" folder is used only when the app's external files folder
		// already exists. Otherwise destExtDir keeps pointing at that missing folder, so the
		// external write below is skipped.
		if(destExtDir.exists()) {
			destExt = destExt + ParentDirectory;
			destExtDir = new File(destExt);
			if (!destExtDir.exists()) {
				NativeUtilities.Log("HSHGoogleBackup", "Restore creating external destination directory: " + destExt);
				if (!destExtDir.mkdirs()) {
					NativeUtilities.Log("HSHGoogleBackup", "Restore failed to create data destination directory: " + destExt);
				}
			}
		}

		FileOutputStream fOut = new FileOutputStream(newState.getFileDescriptor());
		DataOutputStream stateData = new DataOutputStream(fOut);

		FileOutputStream externalOut;
		FileOutputStream internalOut;
		while (data.readNextHeader()) {
			String key = data.getKey();
			NativeUtilities.Log("HSHGoogleBackup", "Handle restore for file: " + key);

			int dataSize = data.getDataSize();
			byte[] dataBuffer = new byte[dataSize];
			// The whole entity is held in memory, sized by getDataSize.
			data.readEntityData(dataBuffer, 0, dataSize);
			//Store the restored file in external storage if it exists
			if(destExtDir.exists()) {
				File file = new File(destExtDir, key);
				externalOut = new FileOutputStream(file);
				NativeUtilities.Log("HSHGoogleBackup", "Restored to  external path: " + file.getAbsolutePath());
				try {
					externalOut.write(dataBuffer);
					externalOut.flush();
				} finally {
					externalOut.close();
				}
			}
			//Store the restored file in internal storage if it exists
			if(destIntDir.exists()) {
				File file = new File(destIntDir, key);
				internalOut = new FileOutputStream(file);
				NativeUtilities.Log("HSHGoogleBackup", "Restored to internal path: " + file.getAbsolutePath());
				try {
					internalOut.write(dataBuffer);
					internalOut.flush();
				} finally {
					internalOut.close();
				}
			}

			stateData.writeUTF(key);
			// Stamp 0 makes the next onBackup rewrite every restored key, since PerformBackup
			// treats an old stamp <= 0 as changed.
			stateData.writeLong(0);

			//If not constructed by an app then there is no Unity to notify.
			if (constructedByApp)
			{
				NativeUtilities.Log("HSHGoogleBackup","Notifying Unity of the restoring of file: " + key);
				// Sends the restored key to the Unity object "GoogleBackupInterface", method
				// "OnFileRestore".
				UnityPlayer.UnitySendMessage("GoogleBackupInterface", "OnFileRestore", key);
			}
		}
	}
}
