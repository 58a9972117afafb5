/*
 * Static helpers for WebDAV path strings, URL encoding, Java serialization, cache-file
 * housekeeping, device and locale queries, and checks on cache records and events. The only shared
 * state is the two static date formats and the cache root read from GlobalVariables.CACHE_FOLDER.
 * File moves go through getValidFilePath and then preparePathForFile before renaming. Deletes can
 * climb upward through cleanupFolderHierarchy, which calls cleanupFolderAndChildren to prune empty
 * folders below the cache root. Most I/O and parse failures are logged through DTLog and turned
 * into null, false or zero instead of being thrown.
 */
package com.rallerex.dumptruck.app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.components.Constants;
import com.rallerex.dumptruck.app.components.WebdavOperations;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.jackrabbit.webdav.util.HttpDateFormat;

/**
 * Class for helper methods.
 * 
 */

public class Helper {
	
	private static final String TAG = Helper.class.getName();
	
	/**
	 * Pattern with day name, month name and zone name. Static and shared by every caller, so
	 * convertStringToDate locks it while parsing.
	 */
	public static final HttpDateFormat UPDATED_TIME_DATE_FORMAT = new HttpDateFormat("EEE, dd MMM yyyy HH:mm:ss z");	
	
	/**
	 * Pattern with a literal T between date and time and a literal Z at the end, so the zone is
	 * never read from the text.
	 */
	public static final HttpDateFormat CREATED_TIME_DATE_FORMAT = new HttpDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	
	/**
	 * Builds one "at <frame>" line per stack element, each ended by Constants.LS. The builder is
	 * returned so callers can append more text.
	 */
	public static StringBuilder getStackTrace(Thread thread) {
        StackTraceElement [] stackTrace = thread.getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement stackTraceElement : stackTrace) {
            sb.append("at "+ stackTraceElement.toString() +Constants.LS);
        }
        return sb;
    }
	
	/**
	 * A null throwable gives an empty builder. Otherwise a header "ClassName: message" is written,
	 * with an empty message when it is null, then the frames. The method recurses into getCause,
	 * so each cause adds a "Caused by: " block until the chain ends.
	 */
	public static StringBuilder getStackTrace(Throwable thrown) {
		StringBuilder sb = new StringBuilder();
		if (thrown != null) {
			sb.append(thrown.getClass().getName() + ": " + (thrown.getMessage() != null ? thrown.getMessage() : "") +Constants.LS);
			StackTraceElement [] stackTrace = thrown.getStackTrace();
	        for (StackTraceElement stackTraceElement : stackTrace) {
	            sb.append("at "+ stackTraceElement.toString() +Constants.LS);
	        }
            if (thrown.getCause() != null) {
                sb.append("Caused by: " + getStackTrace(thrown.getCause()));
            }
		}
        return sb;
    }

    /**
     * Null is ignored. An IOException from close is only logged as a warning, so finally blocks
     * that call this never replace the result already computed.
     */
    public static void closeCloseable(Closeable closeable) {
    	if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) { DTLog.w("", "", e); }
		}
    }
	    
    /**
     * Each element's clone result is cast to T without a runtime check, so the new list holds
     * clones rather than the original elements. A null element throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
	public static <T extends PublicCloneable> ArrayList<T> cloneArrayList(ArrayList<T> origArrayList) {
    	ArrayList<T> clonedArrayList = new ArrayList<T>(origArrayList.size());
    	for (T resource : origArrayList) {
    		clonedArrayList.add((T) resource.clone());
    	}
    	return clonedArrayList;
    }
    
	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
    /**
     * Segments are encoded first, then WebdavOperations.getCompleteUrl builds the full URL from
     * the encoded relative path.
     */
    public static String getCompleteEncodedUrl(String relativePath) {
        return WebdavOperations.getCompleteUrl(encodePath(relativePath));
    }

    /**
     * Each segment is encoded separately so the slashes stay literal. URLEncoder turns a space
     * into "+" (and a plus into "%2B"), which is then written "%20". A leading slash survives as an
     * empty first segment, while trailing slashes are dropped by split.
     */
    public static String encodePath(String path) {
    	StringBuilder buffer = new StringBuilder();
    	// Example: "a b/c+d" becomes "a%20b/c%2Bd".
    	String [] parts = path.split("/");
    	for (int i = 0; i < parts.length; i++) {
    		String part = parts[i];
    		if (i > 0) buffer.append("/");
    		try {
				buffer.append(URLEncoder.encode(part, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported in Java, so this fallback with the platform charset is
				// not normally reached.
				buffer.append(URLEncoder.encode(part));
			}
    	}
        return buffer.toString().replace("+", "%20");
    }
    
	public static String encodePathForUri(String path) {
		StringBuilder buffer = new StringBuilder();
		String [] parts = path.split("/");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			if (i > 0) buffer.append("/");
			// Uri.encode writes a space as %20 directly, so unlike encodePath no "+" replacement
			// is needed.
			buffer.append(Uri.encode(part));
		}
		return buffer.toString();
	}

    public static String decodePath(String encodedPath) {
        String path = null;
        try {
            // A "+" in the input becomes a space here. Null is returned only when UTF-8 is
            // reported unsupported.
            path = URLDecoder.decode(encodedPath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DTLog.e("", "", e);
        }
        return path;
    }
	
	public static String getLastPathSegment(String path) {
        int lastSegmentIndex = getIndexOfLastPathSegment(path);
        // The result keeps any trailing slash: "/dir/file.txt" gives "file.txt", "dir/" gives
        // "dir/" and "/" gives "". A null path yields null.
        return ( lastSegmentIndex == -1) ? null : path.substring(lastSegmentIndex, path.length());
    }

	public static String getFileExtension(String fileName) {
		int dotIndex = fileName.lastIndexOf(".");
		// Text after the last dot, without the dot. "a.tar.gz" gives "gz", and a name with no dot
		// gives "".
		return (dotIndex != -1) ? fileName.substring(dotIndex + 1) : "";
	}
	
	public static String getFirstPathSegment(String path) {
		// The path must not be null. One leading slash is removed, then the text up to the next
		// slash is taken. "/a/b" gives "a", but "/a" gives "" because no slash follows.
		String relative = stripLeadingSlash(path);
		int firstSlashIndex = relative.indexOf("/");
		return (firstSlashIndex != -1) ? relative.substring(0, firstSlashIndex) : "";
	}

	public static String getParentPath(String path) {
		String parent = null;
		if (path != null) {
			// Example "/dir/file.txt": the last segment starts at 5, the prefix is "/dir/", and
			// cutting at its last slash gives "/dir". "file.txt" and "/file" both give "", and
			// "dir/sub/" gives "dir".
			int lastIndex = getIndexOfLastPathSegment(path);
			parent = path.substring(0, lastIndex);
			int lastSlashIndex = parent.lastIndexOf("/");
			if (lastSlashIndex != -1) parent = parent.substring(0, lastSlashIndex);
		}
		return parent;
	}
    
    /**
     * Index where the last non-empty segment begins. split drops trailing empty strings, so
     * "/dir/file.txt" gives 5 and "dir/" gives 0. A path of slashes only, such as "/", has no
     * segment and gives its length.
     */
    public static int getIndexOfLastPathSegment(String path) {
    	int lastIndex = -1;
    	if (path != null) {
    		String [] segments = path.split("/");
            String lastSegment = segments.length > 0 ? segments[segments.length -1] : "";
            lastIndex = path.lastIndexOf(lastSegment);
        }
    	return lastIndex;
    }
    
    public static String getRelativePathFromUrl(String url) {
    	return null;
    }
    
	/**
	 * Removes at most one character, so "//a" becomes "/a".
	 */
	public static String stripLeadingSlash(String path) {
		String stripped = path;
		int firstSlashIndex = path.indexOf("/");
		if (firstSlashIndex == 0 ) stripped = path.substring(1, path.length());
		return stripped;
	}

	/**
	 * Removes at most one trailing slash, so "a//" becomes "a/".
	 */
	public static String stripEndingSlash(String path) {
		String stripped = path;
		int lastSlashIndex = path.lastIndexOf("/");
		if (lastSlashIndex != -1 && lastSlashIndex == path.length() - 1)
			stripped =  path.substring(0, path.length() - 1);
		return stripped;
	}    

	/**
	 * Exactly one slash joins the parts when each side has at most one at the seam: ("a/", "/b")
	 * gives "a/b".
	 */
	public static String jointPath(String path1, String path2) {
		return stripEndingSlash(path1) + "/" + stripLeadingSlash(path2);
	}    

	/**
	 * Returns a code from the first check that matches. 0 for null or blank, 1 for more than 127
	 * chars, 2 for a slash or the Unicode replacement character, 4 for "." or "..", otherwise 3.
	 * Order matters: a 200-char name with a slash gets 1, not 2.
	 */
	public static int getResourceValidationStatus(String name) {
		int status;
		final int MAX_FILENAME_LENGTH = 127;
		if (name == null || name.trim().equals("")) {
			status = 0;			
		} else if (name.length() > MAX_FILENAME_LENGTH) {
			status = 1;
		} else if (name.contains("/") || name.contains("\uFFFD")) {
			status = 2;
		} else if (name.equals(".") || name.equals("..")) {
			status = 4;
		} else {
			status = 3;
		}
		return status;
	}
	
    public static boolean isLandScape() {
        return DTApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Any device whose telephony service reports no phone type is treated as a tablet.
     */
    public static boolean isTablet() {
        TelephonyManager telephonyManager = (TelephonyManager) DTApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }

    public static boolean isTabletInLandscapeMode() {
        return isTablet() && isLandScape();
    }
	
	@SuppressWarnings("resource")
	public static byte[] serializeToByteArray(Object rec) {
		byte[] serialized = null;
		ByteArrayOutputStream byteOs = null;
		ObjectOutputStream objectOs = null;
		try {
			byteOs = new ByteArrayOutputStream();
			objectOs = new ObjectOutputStream(byteOs);
			objectOs.writeObject(rec);
			// The stream must be closed before toByteArray so its buffered block data is flushed
			// into byteOs. Otherwise the array could be incomplete.
			objectOs.close();
			serialized = byteOs.toByteArray();
		} catch (IOException e) {
			// A non-serializable object raises NotSerializableException, an IOException, so the
			// method returns null.
			DTLog.e("", "", e);
		} finally { closeCloseable(objectOs); }
		return serialized;
	}
	
	public static Object deserializeFromByteArray(byte[] recordData) {
		Object res = null;
		ObjectInputStream ois = null;
        
        try {
            // Null input returns null without error. Because every failure also yields null, a
            // null result does not tell failure from empty input.
            if (recordData != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(recordData);
                ois = new ObjectInputStream(bis);

                res = ois.readObject();
            }
        } catch (OptionalDataException e) { DTLog.e("", "", e); }
          catch (ClassNotFoundException e) { DTLog.e("", "", e); }
          catch (IOException e) { DTLog.e("", "", e); }
          finally { closeCloseable(ois); }
        
        return res;
	}
	
	public static boolean serializeToFile(Object fileMetaData, String fileMetaDataPath) {
		boolean isSerilized = false;
		ObjectOutputStream objectOs = null;
		try {
			// FileOutputStream creates or truncates the file but does not create missing parent
			// folders. A missing folder throws FileNotFoundException, which is logged, and false
			// is returned. Buffered bytes reach disk when the stream is closed in finally.
			objectOs = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(
						fileMetaDataPath), Util.IO_BUFFER_SIZE));
			objectOs.writeObject(fileMetaData);
			isSerilized = true;
		} catch (IOException e) {
			DTLog.e("", "", e);
		} finally { closeCloseable(objectOs); }
		return isSerilized;
	}
	
	public static Object deserializeFromFile(String fileMetaDataPath) {
		Object deserialized = null;
		FileInputStream fiStream = null;
		ObjectInputStream oiStream = null;
		try {
			fiStream = new FileInputStream(fileMetaDataPath);
			oiStream = new ObjectInputStream(new BufferedInputStream(fiStream));
			deserialized = oiStream.readObject();
		} catch (OptionalDataException e) {
			DTLog.e("", "", e);
		} catch (ClassNotFoundException e) {
			DTLog.e("", "", e);
		} catch (FileNotFoundException e) {
			// a missing file simply yields null
		} 
		catch (IOException e) {
			DTLog.e("", "", e);
		} finally { closeCloseable(oiStream); closeCloseable(fiStream); }
		return deserialized;
	}
	public static String moveFile(String from, String to) {
		String result = null;
		// The target is replaced by a free name first, so an existing file is never overwritten.
		// Missing parent folders are then created.
		to = getValidFilePath(to);
		preparePathForFile(to);
		File fileTo = new File(to);
		File fileFrom = new File(from);
		// File.renameTo returns false rather than throwing when the move fails. The caller gets
		// null in that case, otherwise the absolute target path.
		if (fileFrom.renameTo(fileTo)) {
			DTLog.d(TAG, "Moved file: " + from + " to: " + to);
			result = fileTo.getAbsolutePath();
		} else {
			DTLog.w(TAG, "Could not move file: " + from + " to: " + to);
		}
		return result;
	}
	
	public static String getValidFilePath(String orig) {
		File orgFile = new File(orig);
		File parent = orgFile.getParentFile();
		String name = getLastPathSegment(orig);
		int dot = name.lastIndexOf(".");
		String finalName;
		String base;
		String extension;
		if (dot != -1) {
			base = name.substring(0, dot);
			// The extension keeps its dot, so "a.txt" splits into "a" and ".txt".
			extension = name.substring(dot, name.length());
		} else {
			base = name;
			extension = "";
		}
		int i = 1;
		// A free original path is returned unchanged, in absolute form. Otherwise suffixes are
		// tried in order: "a (1).txt", "a (2).txt" and so on. Each candidate starts again from the
		// original base, which is cut so the whole name stays within 255 chars. With ".txt" and "
		// (1)" the base keeps at most 247 chars.
		while (orgFile.exists()) {
			String newName = " (" + String.valueOf(i) + ")";
			i++;
			finalName = base
					.substring(0, Math.min(base.length(),
							255 - extension.length() - newName.length()))
					+ newName + extension;
			orgFile = new File(parent, finalName);
		}
		return orgFile.getAbsolutePath();
	}
	
	public static boolean cleanupFolderHierarchy(File folder, boolean allowRemoveSelf) {
		boolean result = false;
		// Works only on folders strictly below the cache root, so the root itself is never
		// removed. Climbing stops at the root or at the first folder that cannot be removed.
		if (GlobalVariables.CACHE_FOLDER != null  
            && folder.getAbsolutePath().startsWith(GlobalVariables.CACHE_FOLDER)
            && folder.getAbsolutePath().length() > GlobalVariables.CACHE_FOLDER.length()) {
			if (cleanupFolderAndChildren(folder, allowRemoveSelf)) {
				// Parents are checked with false, so a parent is removed only when it is already
				// empty.
				cleanupFolderHierarchy(folder.getParentFile(), false);
				result = true;
			}
		}
		return result;
	}
	
	public static boolean cleanupFolderAndChildren(File folder, boolean allowRemoveSelf) {
		boolean result = false;
		// Removes only trees of empty folders and never deletes a plain file. A missing path
		// counts as success. A plain file, or a folder whose listing fails, counts as failure.
		if (folder.isDirectory()) {
			File[] files = folder.listFiles();
			if (files != null) {
				int numberOfRemovedFiles = 0;
				// With allowRemoveSelf false the children are not visited. numberOfRemovedFiles
				// stays 0, so the folder is deleted only when it has no entries. Example: with
				// cache/a/b empty and true, b is deleted, the count becomes 1, which matches the
				// one entry, and a is deleted.
				if (files.length > 0 && allowRemoveSelf) {
					for (File file : files) {
						if (!file.isFile()) {
							if (cleanupFolderAndChildren(file, true)) numberOfRemovedFiles++;
						}
					}
				}
				if (numberOfRemovedFiles == files.length) result = folder.delete();
			} else {
				result = false;
			}
		} else if (!folder.exists()) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	public static boolean deleteFileOrFolder(File path, boolean cleanup) {
		boolean success = false;
		if (path.isFile()) {
			success = path.delete();
		} else if (path.isDirectory()) {
			File[] files = path.listFiles();
			if (files != null) {
				for (File file : files) {
					// Failures on children are ignored here. The folder delete below then fails if
					// anything remains, and false is returned.
					deleteFileOrFolder(file, false);
				}
			}
			success = path.delete();
		}
		// Runs even when the delete failed. Starting at the parent with true also prunes empty
		// sibling folders inside it.
		if (cleanup) cleanupFolderHierarchy(path.getParentFile(), true);
		return success;
	}
	
	public static void emptyCacheDirectory() {
		// Only the entries are deleted, so the cache folder itself remains. Nothing happens while
		// external storage is not mounted.
		if (Helper.isExternalStorageAvailable()) {
			File cacheDirectory = new File(GlobalVariables.CACHE_FOLDER);
			File[] files = cacheDirectory.listFiles();
			if (files != null) {
				for (File file : files) {
					Helper.deleteFileOrFolder(file, false);
				}
			}
		}
	}

	public static boolean removeRecordContentIfValid(FileInfo file, boolean cleanup) {
		boolean result = false;
		if (file.getCacheFilePath().length() > 0) {
			File pageFile = new File(file.getCacheFilePath());
			if (pageFile.isFile()) {
				// The cached file is removed only when its length equals the downloaded size. A
				// partly downloaded file is kept and false is returned.
				if (pageFile.length() == file.getDownloadedSize()) {
					result = removeRecordContent(file.getCacheFilePath(), cleanup);
				}
			}
		}
		return result;
	}
	
	public static boolean removeRecordContent(String filePath, boolean cleanup) {
		// A path that is not a plain file, whether missing or a directory, is left alone and still
		// reported as removed.
		boolean remove = true;
		File file = new File(filePath);
		if (file.isFile()) {
			remove = deleteFileOrFolder(file, cleanup);
			if (remove) {
				DTLog.d(TAG, "Removed file: " + filePath);
			} else {
				DTLog.e(TAG, "Could not remove file: " + filePath);
			}
		} else {
			DTLog.d(TAG, "Trying to remove inexistent file: " + filePath);
		}
		return remove;
	}
	
	public static boolean preparePathForFile(String path) {
		boolean success = false;
		File file = new File(path);
		File outputFile = file.getParentFile();
		if (outputFile != null) {
			LinkedList<File> dirs = new LinkedList<File>();
			// Ancestors are collected root first. For "/a/b/c.txt" the list is "/", "/a", "/a/b",
			// so each folder is created after its parent.
			while (outputFile != null) {
				dirs.addFirst(outputFile);
				outputFile = outputFile.getParentFile();
			}
			success = true;
			for (File dir :dirs) {
				// A plain file sitting where a folder is needed is deleted first. If that delete
				// fails, preparation stops with false.
				if ((!dir.isFile() || deleteFileOrFolder(dir, false))) {
					if (!dir.exists()) {
						success = dir.mkdir();
						if (!success) {
							break;
						}
					}
				} else {
					success = false;
					break;
				}
			}
		}
		// A path with no parent, such as a bare file name, returns false even though no folder is
		// needed.
		return success;
	}
	
	public static Date convertStringToDate(String str, boolean isCreatedDate) {
		Date date = null;
		HttpDateFormat format = isCreatedDate ? CREATED_TIME_DATE_FORMAT : UPDATED_TIME_DATE_FORMAT;
		try {
			// The format objects are shared static instances, so parsing is serialized on the
			// chosen one. Unparsable text is logged, and null is returned.
			synchronized (format) {
				date = format.parse(str);
			}
		} catch (ParseException e) {
			DTLog.w("", "", e);
		}
		return date;
	}

	public static int getProgressPercent(long progress, long max) {
		// Truncates toward zero: 199 of 200 is 99.5 and gives 99. With max 0, 0/0 is NaN and gives
		// 0, while a positive progress gives Integer.MAX_VALUE.
		return (int) (((float) progress / (float) max) * 100);
	}

	public static boolean isFileExists(String filePath) {
		File file = new File(filePath);
		return file.isFile();
	}
	
	public static long getFileSize(String filePath) {
		long fileSize = 0;
		File file = new File(filePath);
		if (file.isFile()) fileSize = file.length();
		return fileSize;
	}
	
    @SuppressWarnings("deprecation")
	public static long getFreeStorageSpace(String path) {
    	long size = 0;
    	// Returns 0 whenever external storage is not mounted, even when path lies on internal
    	// storage.
    	if (!Helper.isExternalStorageAvailable()) return size;
    	StatFs stat = new StatFs(path);
    	int availBlocks = stat.getAvailableBlocks();
    	int blockSize = stat.getBlockSize();
    	// The count is widened to long before multiplying. For example, 1,000,000 blocks of 4096
    	// bytes is 4,096,000,000, which would overflow an int.
    	long availableBytes = (long)availBlocks * blockSize;
    	return availableBytes;
    }
    
    public static String getEncodedFileUriForViewIntent(String filePath) {
        String out = "file://" + Helper.encodePathForUri(filePath);
        return out;
    }

    public static boolean isImageViewable(String filePath) {
        boolean res = false;
        String fileType = Util.getFileType(filePath);
        // Case-insensitive checks on the type string from Util.getFileType. It must mention
        // "image" and none of "photoshop", "psd" or "tif", so a type containing "tiff" is also
        // rejected.
        if (fileType.toLowerCase().contains("image")
        		&& !fileType.toLowerCase().contains("photoshop")
                && !fileType.toLowerCase().contains("psd")
                && !fileType.toLowerCase().contains("tif")) {
            res = true;
        }
        return res;
    }

    public static boolean isImageRecordsExist(List<CacheRecord> cacheRecords) {
        boolean imageExist = false;
		if (cacheRecords != null) {
			for (CacheRecord record : cacheRecords) {
				// Decides by name alone and stops at the first match. A null list gives false.
				if (isImageViewable(record.getDtFile().getName())) {
					imageExist = true;
					break;
				}
			}
		}
        return imageExist;
    }
    
    public static List<CacheRecord> retrieveImageRecords(List<CacheRecord> cacheRecords) {
    	List<CacheRecord> imageRecords = new ArrayList<CacheRecord>();
    	if (cacheRecords != null) {
			for (CacheRecord record : cacheRecords) {
				// Folders are skipped even when their names look like images. The original order
				// is kept.
				if (!record.getDtFile().isFolder() && isImageViewable(record.getDtFile().getName())) {
					imageRecords.add(record);
				}
			}
		}
        return imageRecords;
    }

    public static ArrayList<CacheRecord> cloneRecords(List<CacheRecord> records) {
        ArrayList<CacheRecord> out = new ArrayList<CacheRecord>();
        // Clones each record through CacheRecord.clone. A null list throws NullPointerException.
        for(CacheRecord cacheRecord : records ) {
        	out.add(cacheRecord.clone());
        }
        return out;
    }

    public static int generateConnectivityErrorDescription() {
        return DTApplication.isNetworkReady() ? 1 : 0;
    }

    public static String generateConnectivityErrorType() {
        return DTApplication.isNetworkReady() ? "server.connectivity" : "server";
    }
    
    public static String getLocaleHTTP(){ 
        String lang = Locale.getDefault().getLanguage();	 
        String country = Locale.getDefault().getCountry();
        // Gives "en_US" when the default locale has a country, or just "en" when the country is
        // empty.
        return (country.equals("")) ? 
        		lang :
        			lang+"_"+country; 
    }

    public static String encodeSearchPattern(String searchPattern) {
		StringBuilder out = new StringBuilder();
		List<Character> exludeFromUrlEncoding = new ArrayList<Character>();
		exludeFromUrlEncoding.add('~');
		char tmp;
		for (int i = 0; i < searchPattern.length(); i++) {
			tmp = searchPattern.charAt(i);
			// Each char is encoded on its own with the platform default charset, except "~", which
			// stays literal. "a~b c" becomes "a~b+c".
			if (exludeFromUrlEncoding.indexOf(tmp) == -1) {
				out.append(URLEncoder.encode("" + tmp));
			} else {
				out.append(tmp);
			}
		}
		return out.toString();
	}
    
    public static void logEventInfo(int channelId, Event<?> event) {
    	String callInitiatorClass = null;
    	String eventClassFilter = null;
       	// The initiator and filter keys are read only when the event data is a Bundle. Otherwise
       	// both print as null.
       	if(event.getData() instanceof Bundle) {
    		Bundle inputParam = (Bundle) event.getData();
    		callInitiatorClass = inputParam.getString("param.call.initiator.id"); 
    		eventClassFilter = inputParam.getString("param.event.tag.filter"); 
    	}
    	DTLog.d("", "handling event, id=" + event.getEventId() + ", type=" + event.getType() 
    			+ ", channel=" + channelId + ", callInitiatorClass=" + callInitiatorClass
    			+ ", eventClassFilter=" + eventClassFilter);
    }
    
    /** Returns true for the generic video and audio viewer types. */
    public static boolean isStreamable(String fileType){
        // Needs an exact match, so "video/mp4" returns false, and a null type throws
        // NullPointerException.
        return (fileType.equals("video/*") 
                || fileType.equals("audio/*"));
    }

	public static boolean checkCallerId(Event<Bundle> event, int uiHandler){
        return (event.getCallerId() == uiHandler);
	}

    public static boolean checkViewCallerId(Bundle data, int uiHandler) {
    	boolean res = false;
    	// A missing key or null data gives false rather than comparing a default id of 0.
    	if (data != null && data.containsKey("param.caller.id")) {
    		int callerId = data.getInt("param.caller.id");
    		if (callerId == uiHandler) {
    			res = true;
    		}
    	}
    	return res;
    }
}
