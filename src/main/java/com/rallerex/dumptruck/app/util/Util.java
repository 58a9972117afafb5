package com.rallerex.dumptruck.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.components.WebdavOperations;
import com.rallerex.dumptruck.app.core.DTApplication;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Class containing generic methods **/
public class Util {

    public static final int IO_BUFFER_SIZE = 8 * 1024;
    private static final String TAG = Util.class.getName();
    private static final DecimalFormat df = new DecimalFormat("#.##");
    private static final DecimalFormat odf = new DecimalFormat("#.#");


	/**
	 * This method returns a Document from the XML String
	 * 
	 * @param xml, XML String
	 * @return Document, output document
	 * */
	public static final Document XMLfromString(String xml) {
		Document doc = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {

			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);

		} catch (ParserConfigurationException e) {
			DTLog.d("XML parse error: ", "" + e.getMessage());
			return null;
		} catch (SAXException e) {
			DTLog.d("Wrong XML file structure: ", "" + e.getMessage());
			return null;
		} catch (IOException e) {
			DTLog.d("I/O exeption: ", "" + e.getMessage());
			return null;
		}

		return doc;
	}

	/**
	 * This method returns the element value from a Node
	 * 
	 * @param item
	 *            , the Node
	 * @param tagName
	 *            , the element to be returned
	 * @return String, the element value
	 * */
    public static String getValue(Element item, String tagName) {
        return Util.getElementValue(item.getElementsByTagName(tagName).item(0));
    }


	/**
	 * This method returns the element value from a node
	 * 
	 * @param elem
	 *            , the node
	 * @return, String, the element value
	 * */
	public static final String getElementValue(Node elem) {
		Node kid;
		if (elem != null) {
			if (elem.hasChildNodes()) {
				for (kid = elem.getFirstChild(); kid != null; kid = kid
						.getNextSibling()) {
					return kid.getNodeValue();
				}
			}
		}
		return "";
	}


	/**
	 * This method checks whether a String is set or not
	 * 
	 * @param value
	 * @return boolean, weather set or not
	 * */
	public static boolean isSet(String value) {
		return (value != null && !value.equals("")) ? true : false;
	}


	/**
	 * This method returns the URL decoded version of an encoded String
	 * 
	 * @param encoded
	 *            , the encoded str
	 * @return, String, the decoded string
	 * */
	public static String getURLDecodedString(String encoded) {
		String str = null;
		try {
			str = URLDecoder.decode(encoded, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			DTLog.w("", "", e);
		}
		return str;
	}


	/**
	 * This method returns the URL encoded version of a String
	 * 
	 * @param unEncodeString
	 *            , the unencoded path
	 * @return, String, the encoded string
	 * */
	public static String getURLEncodedString(String unEncodeString) {
		String p = unEncodeString;
		String str=unEncodeString;
		if (!unEncodeString.equalsIgnoreCase("/")) {
			if (unEncodeString.indexOf("/") != -1) {
				if (unEncodeString.lastIndexOf("/") != unEncodeString.length() - 1) {
					p = unEncodeString.substring(0, unEncodeString.lastIndexOf("/") + 1);
					str = str.substring(str.lastIndexOf("/") + 1);
				}else if(unEncodeString.lastIndexOf("/") == unEncodeString.length() - 1){

					String path = unEncodeString.substring(0, unEncodeString.length() - 1);
					p = path.substring(0, path.lastIndexOf("/") + 1);
					str = path.substring(path.lastIndexOf("/") + 1);

				}

				try {
					str = URLEncoder.encode(str, "UTF-8");
					str = str.replace("+", "%20");
					p = p.replace("+", "%20");
				} catch (UnsupportedEncodingException e) {
					DTLog.w("", "", e);
				}catch (Exception e) {
					DTLog.w("", "", e);
				}

				p += str;
			} else {
				try {
					p = URLEncoder.encode(unEncodeString, "UTF-8");
					p = p.replace("+", "%20");
				} catch (UnsupportedEncodingException e) {
					DTLog.w("", "", e);
				}
				catch (Exception e) {
					DTLog.w("", "", e);
				}
			}
		}
		return p;
	}
	
	/**
	 * This method returns a new file name whenever there is a file name conflict
	 * 
	 * @param rawFileName
	 *            , the existing file name, this gets appeneded with (INDEX)
	 * @return, String, the modified version of the file name
	 * */
	public static String formatFileName(String rawFileName, String currentPath) {
		String fileName = "";
		if (rawFileName.contains(".")) {
			String fileNamewithExtension = rawFileName;
			fileName = fileNamewithExtension.substring(0,
					fileNamewithExtension.lastIndexOf("."));
			String extension = fileNamewithExtension.substring(fileNamewithExtension
					.lastIndexOf("."), fileNamewithExtension.length());
			fileName = appendIndex(fileName, currentPath, extension);
		} else {
			fileName = rawFileName;
			fileName = appendIndex(fileName, currentPath, "");
		}
		return fileName;
	}

	private static String appendIndex(String fileName, String currentPath, String extension) {
		if (fileName.lastIndexOf("(") == -1 || fileName.lastIndexOf(")") == -1) {
			fileName = fileName + "(" + 1 + ")" + extension;
		} else {
			if (fileName.lastIndexOf("(") < fileName.lastIndexOf(")")
					&& fileName.lastIndexOf(")") == fileName.length() - 1) {
				try {
					int i = Integer.parseInt(fileName.substring(fileName
							.lastIndexOf("(") + 1, fileName.lastIndexOf(")")));
					i++;
					fileName = fileName.substring(0, fileName.lastIndexOf("("));
					fileName = fileName + "(" + i + ")" + extension;
				} catch (NumberFormatException e) {
					// What is inside ( ) is not a valid number
					fileName = fileName + "(" + 1 + ")" + extension;
				}
			} else {
				// The brackets are not a trailing "(...)" of the name
				fileName = fileName + "(" + 1 + ")" + extension;
			}
		}
		if (!WebdavOperations.checkResourceExists(
				com.rallerex.dumptruck.app.util.Helper.jointPath(currentPath, fileName))) {
			DTLog.d("DEBUG: ", "FileName after appending version: " + fileName);

		} else {
			fileName = formatFileName(fileName, currentPath);
		}
		return fileName;
	}

	/**
	 * This method returns the user readable formatted version of the time in milliseconds
	 * 
	 * @param millis
	 *            , time in millies
	 * @return, String, the formatted version
	 * */
	public static String getTimeFromMillis(String millis) {
        Context ct = DTApplication.getInstance();
		String time = "few seconds";
        long millisLong = "few seconds".equals(millis) ? -1 : Long.parseLong(millis);
		if (millisLong > 0) {
			long second = (millisLong / 1000);
			long minute = (millisLong / (60 * 1000));
			long hour = (millisLong / (60 * 60 * 1000));
			long day = (millisLong / (24 * 60 * 60 * 1000));
			long weeks = (millisLong / (7 * 24 * 60 * 60 * 1000));
			long months = (millisLong / (28L * 24 * 60 * 60 * 1000));
			long years = (millisLong / (336L * 24 * 60 * 60 * 1000));

			if (millisLong >= (336L * 24 * 60 * 60 * 1000)) {
				time = years + " "
						+ ((years > 1) ? ct.getString(R.string.years)
                        : ct.getString(R.string.year));
			} else if (millisLong >= (28L * 24 * 60 * 60 * 1000)) {
				time = months + " "
						+ ((months > 1) ? ct.getString(R.string.months)
                        : ct.getString(R.string.month));
			} else if (millisLong >= (7 * 24 * 60 * 60 * 1000)) {
				time = weeks + " " + ((weeks > 1) ? ct.getString(R.string.weeks)
                        : ct.getString(R.string.week));
			} else if (millisLong >= (24 * 60 * 60 * 1000)) {
				time = day + " " + ((day > 1) ? ct.getString(R.string.days)
                        : ct.getString(R.string.day));
			} else if (millisLong >= (60 * 60 * 1000)) {
				time = hour + " " + ((hour > 1) ? ct.getString(R.string.hours)
                        : ct.getString(R.string.hour));
			} else if (millisLong >= (60 * 1000)) {
				time = minute + " "
						+ ((minute > 1) ? ct.getString(R.string.minutes)
                        : ct.getString(R.string.minute));
			} else if (millisLong >= 1000) {
				time = second
						+ " "
						+ ((second > 1) ? ct.getString(R.string.seconds)
                        : ct.getString(R.string.second));
			}
		}
		return time;
	}

	/**
	 * This method returns the user readable formatted version of the time in milliseconds
	 * 
	 * @param timeInMills
	 *            , time in millies
	 * @return, String, the formatted version
	 * */
	public static String getTimeFromMillis(long timeInMills) {

		String duration ="";

		long av_hour = timeInMills / (60 * 60 * 1000);

		if(av_hour!=0){

			duration+=formatTime(""+av_hour)+":";

			timeInMills = timeInMills%(60 * 60 * 1000);                     

		}

		long av_mins = timeInMills / (60 * 1000);
		timeInMills = (av_mins!=0)?(timeInMills % (60 * 1000)):timeInMills;   

		duration+=formatTime(""+av_mins)+":";

		long av_sec = timeInMills /1000;                        
		duration+=formatTime(""+av_sec);

		return duration;

	}

	private static String formatTime(String time) {

		return (time.length()==1)?"0"+time:time;

	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}


	/**
	 * This method returns the readable File Size
	 * @param bytes
	 *        ,File size in bytes for example bytes = 1024
	 * @return
	 *        returns the file size with its unit (GB, MB, KB or bytes)
	 */
    public static String formatSize(long bytes, boolean oneDecimalFormat) {
        Context ct = DTApplication.getInstance();
        String fileSize;
        if (bytes >= 1024 * 1024 * 1024) {
            if (oneDecimalFormat)
                fileSize = odf.format((double) bytes / (1024 * 1024 * 1024)) + " "
                        + ct.getString(R.string.gb);
            else
                fileSize = df.format((double) bytes / (1024 * 1024 * 1024)) + " "
                        + ct.getString(R.string.gb);
        } else if (bytes >= 1024 * 1024) {
            if (oneDecimalFormat)
                fileSize = odf.format((double) bytes / (1024 * 1024)) + " "
                        + ct.getString(R.string.mb);
            else
                fileSize = df.format((double) bytes / (1024 * 1024)) + " "
                        + ct.getString(R.string.mb);
        } else if (bytes >= 1024) {
            if (oneDecimalFormat)
                fileSize = odf.format((double) bytes / 1024) + " "
                        + ct.getString(R.string.kb);
            else
                fileSize = df.format((double) bytes / 1024) + " "
                        + ct.getString(R.string.kb);
        } else {
            if (oneDecimalFormat)
                fileSize = bytes + " " + ct.getString(R.string.b);
            else if (bytes == 1) {
                fileSize = bytes + " " + ct.getString(R.string._byte);
            } else
                fileSize = bytes + " " + ct.getString(R.string.bytes);
        }
        return fileSize;
    }


	/**
	 *This method detects and returns the MIME type of a file
	 *@param fileName
	 *	     name of file 
	 *@return
	 *	    Returns the MIME type of the file
	 */
    public static String getFileType(String fileName){
        return getFileType(Helper.getFileExtension(fileName), "application/octet-stream");
    }

	public static String getFileType(String fileExtension, String defaultMimeType){
        String type = null;
        MimeTypeMap osMimeMap = MimeTypeMap.getSingleton();
        type = osMimeMap.getMimeTypeFromExtension(fileExtension.toLowerCase());
        if(type == null)
            type = checkAdditionalFileTypes(fileExtension);
        return type != null ? type : defaultMimeType;
	}
	
	
	/**
	 *This method checks for additional file types
	 *
	 *@param fileExtension
	 *	     extension of the file 
	 *@return
	 *	    Returns the MIME type of the file
	 */
	public static String checkAdditionalFileTypes(String fileExtension){
		// set MIME type as per additional types which are not supported by Android OS
        return MimeTypesUtil.getMimeType(fileExtension);

	}
	
	/** 
	 * This method checks whether external storage (eg sdcard) is available and writable
	 */
	public static boolean checkExternalMedia(){
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media because it is available with write permission
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can read the media
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    mExternalStorageAvailable = mExternalStorageWriteable = false;
		} 
		
		DTLog.d("DEBUG: ", "External Media: "+"readable="+mExternalStorageAvailable+" writable="+mExternalStorageWriteable);
		
		return mExternalStorageWriteable;
	}
	
	/**
	 * This method returns the icon to be displayed for a particular
	 * file name
	 * 
	 * @param activity, activity context
	 * @param tmpFileName, name of the file
	 * @return drawable of the icon to be displayed
	 */
	public static Drawable getFileIcon(Context activity, String tmpFileName){
		Drawable drawableId = null;
		String fileExtension = Helper.getFileExtension(tmpFileName);
		String type = Util.getFileType(fileExtension, "application/octet-stream");
		
		if (type.equalsIgnoreCase("application/pdf")) {
			drawableId=activity.getResources().getDrawable(R.drawable.pdf_icon);
			
		}
		else if (type.equalsIgnoreCase("application/vnd.ms-excel")
				|| type.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
			drawableId=activity.getResources().getDrawable(R.drawable.spreadsheet_icon);
		}
		else if (type.equalsIgnoreCase("application/vnd.ms-powerpoint")
				|| type.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
			// .ppt .pptx
			drawableId=activity.getResources().getDrawable(R.drawable.preso_icon);				
		}
		else if (type.equalsIgnoreCase("application/msword")
				|| type.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
			//.doc .docx
			drawableId=activity.getResources().getDrawable(R.drawable.txt_icon);
		}			
		else if (type.equalsIgnoreCase("text/plain")) {
			drawableId=activity.getResources().getDrawable(R.drawable.txt_icon);
		}
		else if (type.equalsIgnoreCase("text/html")){
			drawableId=activity.getResources().getDrawable(R.drawable.html_icon);
		}
		else if (type.equalsIgnoreCase("text/css")){
			drawableId=activity.getResources().getDrawable(R.drawable.html_icon);
		}
		else if (type.equalsIgnoreCase("application/zip")) {
			drawableId=activity.getResources().getDrawable(R.drawable.compressed_icon);

		}
		else if (type.equalsIgnoreCase("application/x-rar-compressed")
				|| type.equalsIgnoreCase("application/rar")) {
			drawableId=activity.getResources().getDrawable(R.drawable.compressed_icon);

		}
		else if (type.toLowerCase().contains("photoshop")||type.toLowerCase().contains("psd")) {
			// .psd
			drawableId=activity.getResources().getDrawable(R.drawable.ps_icon);
		}
		else if (type.equalsIgnoreCase("image/tiff")) {
			//.tif .tiff
			drawableId=activity.getResources().getDrawable(R.drawable.img_icon);
		}
		else if (type.equalsIgnoreCase("image/png")) {
			drawableId=activity.getResources().getDrawable(R.drawable.img_icon);
		}
		else if (type.equalsIgnoreCase("image/gif")) {
			drawableId=activity.getResources().getDrawable(R.drawable.img_icon);
		}
		else if (type.equalsIgnoreCase("image/bmp")
				|| type.equalsIgnoreCase("image/x-ms-bmp")
				|| type.equalsIgnoreCase("image/x-portable-bitmap")) {
			drawableId=activity.getResources().getDrawable(R.drawable.img_icon);
		}
		else if (type.equalsIgnoreCase("image/jpg")) {
			drawableId=activity.getResources().getDrawable(R.drawable.img_icon);
		}
		else if (type.equalsIgnoreCase("image/jpeg")) {
			drawableId=activity.getResources().getDrawable(R.drawable.img_icon);			
		}
		else if (type.equalsIgnoreCase("application/postscript")) {
			//.ai
			drawableId=activity.getResources().getDrawable(R.drawable.ai_icon);
		}
		else if (type.equalsIgnoreCase("message/rfc822")) {
			//.eml
			drawableId=activity.getResources().getDrawable(R.drawable.eml_icon);
		}
		else if (type.equalsIgnoreCase("application/x-apple-diskimage")) {
			drawableId=activity.getResources().getDrawable(R.drawable.dmg_icon);
		}
		else if (type.equalsIgnoreCase("application/x-indesign")) {
			//.ind .indd
			drawableId=activity.getResources().getDrawable(R.drawable.ind_icon);
		}
		else if (isVideo(tmpFileName)) {
			drawableId=activity.getResources().getDrawable(R.drawable.mov_icon);
		}
		else if (isAudio(tmpFileName)) {
			drawableId=activity.getResources().getDrawable(R.drawable.audio_icon);
		}
       else if (fileExtension.toLowerCase().equals("rtf"))
        {
           drawableId=activity.getResources().getDrawable(R.drawable.txt_icon);
        }
       else if(fileExtension.toLowerCase().equals("js")||fileExtension.toLowerCase().equals("php")){
    	   drawableId=activity.getResources().getDrawable(R.drawable.html_icon);
       }
			else {
				if (type.equalsIgnoreCase("application/octet-stream")) {
					drawableId=activity.getResources().getDrawable(R.drawable.blank_icon);
				}
				else {
					drawableId=activity.getResources().getDrawable(R.drawable.blank_icon);
				}
			}
		return drawableId;
	}
	
	/**
	 *This method detects whether the file name represents Video file or not
	 *@param fileName
	 *	     name of file 
	 *@return
	 *	    Boolean value, whether true or false
	 */	
	public static boolean isVideo(String fileName) {
		boolean isVideo = false;
		String type = getFileType(fileName);
		if (type.equalsIgnoreCase("video/flv")
				|| type.equalsIgnoreCase("video/x-flv")
				|| type.equalsIgnoreCase("video/mpeg")
				|| type.equalsIgnoreCase("video/mp4")
				|| type.equalsIgnoreCase("video/m4v")
				|| type.equalsIgnoreCase("video/x-ms-wmv")
				|| type.equalsIgnoreCase("video/x-msvideo")
				|| type.equalsIgnoreCase("video/x-matroska")
				|| type.equalsIgnoreCase("video/quicktime")
				|| type.equalsIgnoreCase("application/x-shockwave-flash")
				|| type.equalsIgnoreCase("application/x-shockwave-flash")
				|| type.equalsIgnoreCase("application/flash")
				|| type.equalsIgnoreCase("video/3gpp")) {
			isVideo = true;
		}
		return isVideo;
	}
	
	/**
	 *This method detects whether the file name represents Audio file or not
	 *
	 *@param fileName
	 *	     name of file 
	 *@return
	 *	    Boolean value, whether true or false
	 */	
	public static boolean isAudio(String fileName) {
		boolean isAudio = false;
		String type = getFileType(fileName);
		if (type.equalsIgnoreCase("audio/ogg")
				|| type.equalsIgnoreCase("audio/mp4")
				|| type.equalsIgnoreCase("audio/x-aac")
				|| type.equalsIgnoreCase("audio/x-aiff")
				|| type.equalsIgnoreCase("application/x-flac")
				|| type.equalsIgnoreCase("audio/x-wav")
				|| type.equalsIgnoreCase("audio/x-ms-wma")
				|| type.equalsIgnoreCase("audio/midi")
				|| type.equalsIgnoreCase("audio/mpeg")) {
			isAudio = true;
		}
		return isAudio;
	}
	
    public static String fsEncode(String txt) {
    	return txt;
    }
	
	/**
	 * This method returns the internal file name of an encoded URL String
	 * 
	 * @param url
	 *            , the encoded URL
	 * @return, String, the file name, If there is any encoding in the file
	 *          name then it is decoded and the decoded string is returned
	 * */
	public static String getFileName(String url){
		String str = url;
		if (url.indexOf("/") != -1)
        {
			str = url.substring(url.lastIndexOf("/") + 1);
        }
		return Util.getURLDecodedString(str);
	}

	/**
	 * This method returns the Application Version name and code
	 */
	public static String getAppVersion(Context context) {
	    String text = "";
	    
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (pInfo != null) {
		  text += pInfo.versionName + "." + pInfo.versionCode;
		}
		return text;
	}
	

	
	/**
	 * This method checks whether file/folder name entered is valid or not
	 * 
	 * @param resourceName
	 *            , folder/file name
	 * @param isFolder
	 *            , <b>true</b> for folder
	 *            <b>false</b> for file
	 * @return boolean, <b>false</b> if resource name is not valid
	 */
	public static boolean isValidResourceName(Context context, String resourceName, boolean isFolder) {
	    boolean valid = true;
	    switch (Helper.getResourceValidationStatus(resourceName)) {
	    case 0:
	        valid = false;
            Toast.makeText(context, isFolder ? context.getString(R.string.enter_folder_name) : context.getString(R.string.enter_file_name), Toast.LENGTH_LONG).show();
	        break;
	    case 1:
	        valid = false;
	        Toast.makeText(context, isFolder ? context.getString(R.string.folder_name_length) : context.getString(R.string.file_name_length), Toast.LENGTH_LONG).show();
	        break;
	    case 2:
	        valid = false;
            Toast.makeText(context, isFolder ? context.getString(R.string.folder_name_characters) : context.getString(R.string.file_name_characters), Toast.LENGTH_LONG).show();
	        break;
	    case 4:
	        valid = false;
            Toast.makeText(context, isFolder ? String.format(context.getString(R.string.folder_name_character), resourceName) : context.getString(R.string.file_name_character), Toast.LENGTH_LONG).show();
	        break;
	    default:
	        break;
	    }
	    return valid;
	}
	
	/**
	 * This method create a bundle for the given parameters and values.
	 * KEY related to each value.
	 *  
	 * @param args - Expect Enum as KEY or String as key
	 * 				 First, third, ... elements are EnumValues or String.
	 * 				 Second, fourth, ... element are VALUE.
	 * @return the bundle holding the given values
	 */
	public static Bundle createBundle(Object...args) {
		if(args != null && args.length == 1 && args[0] instanceof Object[]) {
			args = (Object[])args[0];
		}
		
		Bundle bundle = new Bundle();
		if(args != null && args.length % 2 == 0) {
			for(int i = 0; i < args.length; i = i + 2) {
				Object param = args[i];
				Object val = args[i+1];
				String paramString = null;
				
				if(param instanceof String) {
					paramString = (String)param;
				} else if(param instanceof Enum) {
					paramString = ((Enum)param).name();
				}
				
				if(val != null) {
					if(String.class.isAssignableFrom(val.getClass())) {
						bundle.putString(paramString, (String)val);
					} else if(Integer.class.isAssignableFrom(val.getClass())) {
						bundle.putInt(paramString, (Integer)val);
					} else if(boolean.class.isAssignableFrom(val.getClass()) 
								|| Boolean.class.isAssignableFrom(val.getClass())) {
						bundle.putBoolean(paramString, (Boolean)val);
					} else if(String[].class.isAssignableFrom(val.getClass())) {
						bundle.putStringArray(paramString, (String[])val);
					} else if(byte[].class.isAssignableFrom(val.getClass())) {
						bundle.putByteArray(paramString, (byte[])val);
					} else if(Long.class.isAssignableFrom(val.getClass())) {
						bundle.putLong(paramString, (Long)val);
					}
				}
			}
		}
		return bundle;
	}
	
	public static String truncateString(String input, int maxCharacters, boolean preserveExtension){
		String truncatedString = input;
		if(input!=null)
			if(input.length()>=maxCharacters)
			{	   
				//append ... (also to a name without a dot, or whose extension leaves no room)
				if(!preserveExtension || !input.contains(".") || input.length() - input.lastIndexOf(".") + 3 >= maxCharacters){
					truncatedString=input.substring(0, maxCharacters-3);
					truncatedString+="...";
				}else{
					String extension = input.substring(input.lastIndexOf(".")+1, input.length());	
					truncatedString=input.substring(0, maxCharacters-(extension.length())-4);
					truncatedString+=".. ."+extension;
				}
			}
		 return truncatedString;
	}

    /**
     * Returns a generic mime type (audio,video) or a specific mime type.
     *
     * @param filePath      A filepath for which to return the a mime type
     * @return The android-compatible mime type of the file
     */
    public static String getAndroidViewerFileType(String filePath) {
        return isVideo(filePath) ? "video/*" : isAudio(filePath) ? "audio/*" : getFileType(filePath);
    }
}
