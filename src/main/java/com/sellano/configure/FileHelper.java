/*
 * Wraps file access for two areas, external storage and the app's private files directory. An
 * instance captures the mount state and both root paths once in its constructor, and its SD
 * methods resolve names against the external root. The static image-cache methods write into an
 * imgcache folder on external storage when it is mounted and into an internal one otherwise.
 * Lookups check the external cache before the internal one and return null when neither holds the
 * file.
 */
package com.sellano.configure;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FileHelper {
	private boolean hasSD = false;
	private String SDPATH;
	private String FILESPATH;

	public FileHelper(Context context) {
		// Mount state is sampled only here; hasSD() does not notice later mounts or unmounts.
		hasSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		SDPATH = Environment.getExternalStorageDirectory().getPath();
		FILESPATH = context.getFilesDir().getPath();
	}

	// 文件是否存在
	public boolean isExistsOnSDCard(String filePath) {
		File file = new File(SDPATH + "//" + filePath);
		return file.exists();
	}
	
	// 在sd卡中建立目录
	public boolean createSDDir(String dirname) {
		File dir = new File(SDPATH + "//" + dirname);
		// mkdir creates only the last path element, so parents of dirname must already exist; a
		// path that already exists, even as a plain file, counts as success.
		return !dir.exists() ? dir.mkdir() : true;
	}

	// 在sd卡中建立文件
	public File createSDFile(String filename) {
		File file = new File(SDPATH + "//" + filename);
		// An existing file is returned as is; null comes back only when createNewFile throws, for
		// example when the parent directory is missing.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
				file = null;
			}
		}
		return file;
	}

	public boolean deleteSDFile(String filename) {
		File file = new File(SDPATH + "//" + filename);
		// Directories and missing paths give false without deleting anything.
		return file != null && file.exists() && !file.isDirectory() ? file
				.delete() : false;
	}

	// 读取sd卡中的一个文本文件, 返回每行文本
	public ArrayList readSDFileLines(String filename) {
		// Returns an empty list for an empty file but null on any error, such as a missing file,
		// so callers must tell the two apart. Lines are decoded with the platform default charset,
		// and readLine strips their terminators.
		ArrayList lines = new ArrayList();

		try {
			FileInputStream fis = new FileInputStream(SDPATH + "//"
					+ filename);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			String strLine;

			while ((strLine = br.readLine()) != null) {
				lines.add(strLine);
			}

			br.close();
			fis.close();
			return lines;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 读取文本文件中有多少行数据
	public int getSDFileLineCount(String filename) {
		int count = 0;
		try {
			FileInputStream fis = new FileInputStream(SDPATH + "//"+ filename);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);

			String strLine;
			while ((strLine = br.readLine()) != null) 
				++count;
			
			br.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
			// An unreadable file also yields 0, the same as an empty one.
			count = 0;
		} 
		return count;
	}

	public String getFILESPATH() {
		return FILESPATH;
	}

	public String getSDPATH() {
		return SDPATH;
	}

	public boolean hasSD() {
		return hasSD;
	}
	
	/**
	 * Same contract as createSDFile but with a full path: an existing file is returned unchanged,
	 * null if creation throws.
	 */
	public static File createFile(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
				file = null;
			}
		}
		return file;
	}
	
	public static boolean createDir(String dirpath) {
		File dir = new File(dirpath);
		// Only one level is created; nested folders need each parent made first, as saveImageFile
		// does.
		return !dir.exists() ? dir.mkdir() : true;
	}
	
	/**
	 * Saves into the external imgcache when storage is mounted, otherwise into the app's files
	 * directory, overwriting any file of the same name, and returns false when it could not be
	 * written. The input stream is not closed here, so the caller keeps ownership of it.
	 */
	public static boolean saveImageFile(Context context, String filename, InputStream is) {
		System.out.println("saveImageFile");
		boolean hasSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); // "mounted"
		String SDcardPATH = Environment.getExternalStorageDirectory().getPath();
		String FILESPATH = context.getFilesDir().getPath();
		
		String filePath=null;
		if (hasSDCard) {
			// com.sellano must exist before imgcache can be made, because createDir uses mkdir,
			// which creates no parents.
			createDir(SDcardPATH + File.separator + "com.sellano"); // com.sellano
			createDir(SDcardPATH + File.separator + "com.sellano" + File.separator + "imgcache"); // com.sellano/imgcache/
			filePath = SDcardPATH + File.separator + "com.sellano" + File.separator + "imgcache" + File.separator + filename;
		} else {
			createDir(FILESPATH + File.separator + "imgcache"); // imgcache/
			filePath = FILESPATH + File.separator + "imgcache" + File.separator + filename;
		}
		
		FileOutputStream fileOutputStream = null;
		try {
			System.out.println(filePath);
			File file = new File(filePath);
			if(!file.exists()) {
				file.createNewFile();
			}
			// Opening the stream truncates any existing file, so an earlier image with the same
			// name is replaced.
			fileOutputStream = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
		    int numRead = -1;
		    // read returns -1 at end of stream, which ends the copy; each chunk is at most 1024
		    // bytes.
		    while ((numRead = is.read(buffer)) > 0) {
		        fileOutputStream.write(buffer, 0, numRead);
		    }  
		    fileOutputStream.flush();
		    fileOutputStream.close();
		    return true;
		} catch (Exception e) {
			// On failure the output stream is closed quietly and false is returned; bytes already
			// written remain in the file.
			e.printStackTrace();
			try {
				if (fileOutputStream != null) fileOutputStream.close();
			} catch (Exception e1) {
			}
		}
		return false;
	}
	
	/**
	 * Looks in the external cache first, whatever the current mount state, then in the internal
	 * cache; returns null if neither file exists or opening fails. The caller must close the
	 * returned stream.
	 */
	public static InputStream readImageFile(Context context, String filename) {
		InputStream is = null;
		try {
			String SDcardPATH = Environment.getExternalStorageDirectory().getPath();
			String FILESPATH = context.getFilesDir().getPath();
			
			File file = new File(SDcardPATH + File.separator + "com.sellano" + File.separator + "imgcache" + File.separator + filename);
			if (file.exists()) {
				is = new FileInputStream(file);
			} else {
				File file2 = new File(FILESPATH + File.separator + "imgcache" + File.separator + filename);
				if (file2.exists()) {
					is = new FileInputStream(file2);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}
	
	/**
	 * Same lookup order as readImageFile, but returns the path instead of opening it, or null when
	 * the file is in neither cache.
	 */
	public static String readImageFilePath(Context context, String filename) {
		String filePath = null;
		try {
			String SDcardPATH = Environment.getExternalStorageDirectory().getPath();
			String FILESPATH = context.getFilesDir().getPath();
			
			File file = new File(SDcardPATH + File.separator + "com.sellano" + File.separator + "imgcache" + File.separator + filename);
			if (file.exists()) {
				filePath = SDcardPATH + File.separator + "com.sellano" + File.separator + "imgcache" + File.separator + filename;
			} else {
				File file2 = new File(FILESPATH + File.separator + "imgcache" + File.separator + filename);
				if (file2.exists()) {
					filePath = FILESPATH + File.separator + "imgcache" + File.separator + filename;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filePath;
	}
	
}
