/*
 * Builds File paths under the device's shared external storage folders and creates each folder
 * level on demand, so callers get a file whose parent folders exist. getMusicFile chains the
 * helpers to reach Music/subfolder/file, and deleteFile removes a file only if it exists.
 */
package zalravik.voicechanger;

import android.os.Environment;

import java.io.File;

public class FileUtils {

	public static final File getPublicDirectory(String filename) {
		File fileDirectory = Environment.getExternalStoragePublicDirectory(filename);
		if (!fileDirectory.exists()) {
			fileDirectory.mkdirs();
		}
		return fileDirectory;
	}

	public static final File getPublicSubdirFile(String filename, String subDirName) {
		File fileDirectory = new File(getPublicDirectory(filename), subDirName);
		if (!fileDirectory.exists()) {
			fileDirectory.mkdirs();
		}
		return fileDirectory;
	}

	public static final File getFileIn(String superDirName, String subDirName, String fileName) {
		return new File(getPublicSubdirFile(superDirName, subDirName), fileName);
	}

	public static final File getMusicFile(String subDirName, String fileName) {
		return getFileIn(Environment.DIRECTORY_MUSIC, subDirName, fileName);
	}

	public static void deleteFile(String path) {
		File file = new File(path);
		if(file.exists()) {
			file.delete();
		}
	}
}
