package com.rallerex.dumptruck.app.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A fixed extension to MIME type table of common file types. It backs Util.getFileType for the
 * extensions Android's MimeTypeMap does not know, and the types are the ones Util's checks
 * (isVideo, isAudio, getFileIcon) and Helper.isImageViewable look for.
 */
public final class MimeTypesUtil {

    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        // Images
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("jpe", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("tif", "image/tiff");
        MIME_TYPES.put("tiff", "image/tiff");
        MIME_TYPES.put("psd", "image/vnd.adobe.photoshop");

        // Audio
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("m4a", "audio/mp4");
        MIME_TYPES.put("aac", "audio/x-aac");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("oga", "audio/ogg");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("aif", "audio/x-aiff");
        MIME_TYPES.put("aiff", "audio/x-aiff");
        MIME_TYPES.put("flac", "application/x-flac");
        MIME_TYPES.put("wma", "audio/x-ms-wma");
        MIME_TYPES.put("mid", "audio/midi");
        MIME_TYPES.put("midi", "audio/midi");

        // Video
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("m4v", "video/m4v");
        MIME_TYPES.put("mpg", "video/mpeg");
        MIME_TYPES.put("mpeg", "video/mpeg");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("mov", "video/quicktime");
        MIME_TYPES.put("avi", "video/x-msvideo");
        MIME_TYPES.put("wmv", "video/x-ms-wmv");
        MIME_TYPES.put("mkv", "video/x-matroska");
        MIME_TYPES.put("flv", "video/x-flv");
        MIME_TYPES.put("swf", "application/x-shockwave-flash");

        // Text
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("csv", "text/csv");
        MIME_TYPES.put("xml", "text/xml");
        MIME_TYPES.put("rtf", "application/rtf");

        // Documents
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put("ai", "application/postscript");
        MIME_TYPES.put("eps", "application/postscript");
        MIME_TYPES.put("ps", "application/postscript");
        MIME_TYPES.put("ind", "application/x-indesign");
        MIME_TYPES.put("indd", "application/x-indesign");
        MIME_TYPES.put("eml", "message/rfc822");

        // Archives and disk images
        MIME_TYPES.put("zip", "application/zip");
        MIME_TYPES.put("rar", "application/x-rar-compressed");
        MIME_TYPES.put("dmg", "application/x-apple-diskimage");
    }

    private MimeTypesUtil() {
    }

    /**
     * Returns the MIME type for a file extension given without the dot, in any case ("JPG" is
     * "jpg"), or null when the extension is null or not in the table.
     */
    public static String getMimeType(String extension) {
        if (extension == null) {
            return null;
        }
        return MIME_TYPES.get(extension.toLowerCase(Locale.US));
    }
}
