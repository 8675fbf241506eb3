/*
 * Tracks one file path and its last seen modification time. PerformBackup writes the file as a
 * backup entity, or deletes the entity when the file is missing, and returns the stamp to store in
 * the backup state.
 */
package com.JALLEVEL.battlearena.NativeUtilities;

import android.app.backup.BackupDataOutput;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class GoogleBackupFileHelper {
	Context mContext;
	String mFile;
	/**
	 * -1 means not yet read or file missing.
	 */
	long mLastModified = -1;

	public	GoogleBackupFileHelper(Context context, String file) {
		mContext = context;
		mFile = file;
	}

	public GoogleBackupFileHelper(Context context, String file, long lastModified) {
		mContext = context;
		mFile = file;
		mLastModified = lastModified;
	}

	public String FilePath(){
		return mFile;
	}

	public long LastModified() {
		return mLastModified;
	}

	/**
	 * Examples: with oldStamp 1000 and the file modified at 1000, nothing is written and 1000 is
	 * returned. If it was modified at 2000, the data is written and 2000 is returned. If the file
	 * is missing, a size -1 header is written and -1 is returned. On IOException, oldStamp is
	 * returned unchanged.
	 */
	public long PerformBackup(String fileName, BackupDataOutput data, long oldStamp) {
		File file = new File(mFile);
		mLastModified = (file.exists()) ? file.lastModified() : -1;
		//Backup the file if it has been modified without a matching timeStamp.
		if( oldStamp <= 0 || !file.exists() || oldStamp != mLastModified) {
			byte[] data_buffer = null;
			try {
				int bytes;
				if(!file.exists()){
					//A size of -1 deletes the backed up entity.
					bytes = -1;
					oldStamp = bytes;
				} else {
					FileInputStream fileInputStream = new FileInputStream(file);
					bytes = fileInputStream.available();
					data_buffer = new byte[bytes];
					fileInputStream.read(data_buffer);
					fileInputStream.close();
				}

				NativeUtilities.Log("HSHGoogleBackupFile", "Writing (" + bytes + ") bytes.");
				data.writeEntityHeader(fileName, bytes);

				if(bytes > -1) {
					data.writeEntityData(data_buffer, bytes);
					oldStamp = mLastModified;
				}
			} catch (IOException e) {
			}
		}
		return oldStamp;
	}

	@Override
	public String toString() {
		return mFile != null ? mFile : super.toString();
	}

}
