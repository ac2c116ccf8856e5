/*
 * Opens Android share sheets for a Unity app and reads back a file the app was launched with. Both
 * share methods take UnityPlayer.currentActivity, or test_activity when that is null. They pass an
 * existing attachment through FileSharer, attach the result as a FileProvider content URI with
 * read permission, and fall back to plain text when there is no file or the share step throws.
 * ImportRPL reads the activity intent's data URI once, tagging the intent with an extra so later
 * calls return null, and loads the bytes only when the file name's extension matches the one
 * requested.
 */
package com.telmera.lib.basics;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Share
{
    /**
     * Boolean extra that ImportRPL sets on the activity's intent, so the same incoming URI is
     * handled at most once.
     */
    private static final String kExtraKey_ImportRPL  = "com.telmera.lib.importrpl";

    /**
     * Fallback activity for both share methods when UnityPlayer.currentActivity is null; ImportRPL
     * never reads it.
     */
    public static Activity test_activity;

    public static void ShowShare(String url, String body, String photoPath) {
        // Delegates with a null chooser title.
        ShowShare(null, url, body, photoPath);
    }
    public static void ShowShare(String title, String url, String body, String photoPath) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            activity = test_activity;
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        if (photoPath != null && !photoPath.isEmpty()){
            File photoFile = new File(photoPath);
            if(photoFile.exists()) {
                String extension = "";
                // The extension is the text after the last dot, lower-cased: "photo.JPG" gives i =
                // 5 and "jpg". A name with no dot leaves it empty.
                int i = photoFile.getName().lastIndexOf('.');
                if (i >= 0) {
                    extension = photoFile.getName().substring(i+1).toLowerCase();
                }

                // For "jpg" this yields image/jpeg; an extension with no known mapping gives null.
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                shareIntent.setType(mime);

                FileSharer fileSharer = new FileSharer(activity);
                try {
                    // The URI is built from the File that FileSharer.share returns, not from
                    // photoPath, and the authority is the package name plus ".fileprovider".
                    File file = fileSharer.share(new File(photoPath), SHARED_DIR_PATH);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
                    // setFlags replaces any earlier flags; the read grant lets the chosen app open
                    // the content URI.
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Without the copy there is no photo to attach: the text is shared alone.
                    shareIntent.setType("text/plain");
                }
            } else {
                shareIntent.setType("text/plain");
            }
        } else {
            shareIntent.setType("text/plain");
        }

        // With body "Hi" and url "x" the text becomes "Hi\nx"; an empty or null url sends the body
        // alone.
        if (url != null && !url.isEmpty()) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, body + "\n" + url);
        } else {
            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
        }

        try {
            // When no installed app handles the intent, nothing is shown, and any exception from
            // launching is swallowed, so the caller gets no signal either way.
            if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(Intent.createChooser(shareIntent, title));
            }
        } catch (Exception e) {
        }
    }
    /**
     * Same flow as ShowShare, but any existing file is sent as application/octet-stream, with no
     * URL and no chooser title.
     */
    public static void ShowShareData(String body, String filePath) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            activity = test_activity;
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        if (filePath != null && !filePath.isEmpty()){
            File dataFile = new File(filePath);
            if(dataFile.exists()) {
               shareIntent.setType("application/octet-stream");

               FileSharer fileSharer = new FileSharer(activity);
               try {
                   File file = fileSharer.share(new File(filePath), SHARED_DIR_PATH);
                   shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
                   shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
               } catch (IOException e) {
                   e.printStackTrace();
                   shareIntent.setType("text/plain");
               }
            } else {
               shareIntent.setType("text/plain");
            }

        } else {
            shareIntent.setType("text/plain");
        }

        shareIntent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(Intent.createChooser(shareIntent, null));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for a null extension, a null intent, an intent already handled, or no data URI.
     * Returns an empty array when the name can't be read, the extension differs, or reading
     * throws. Otherwise it returns the file's bytes.
     */
    public static byte[] ImportRPL(String extension){
        if (extension == null) {
            return null;
        }
        byte[] returnValue = null;
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = activity.getIntent();
        if(intent == null) {
            return null;
        }
        Uri uri = intent.getData();
        if (intent.getBooleanExtra(kExtraKey_ImportRPL, false)) {
            return null;
        }
        // The flag is set before the URI is checked or read, so a failed or empty import still is
        // not retried on later calls.
        intent.putExtra(kExtraKey_ImportRPL, true);
        if (uri != null) {
            try {
                String fileName = getFileName(activity, uri);
                if (fileName != null) {
                    String extensionFromFile = getExtension(fileName);
                    // Compared after upper-casing, so "rpl" matches "Game.RPL".
                    if(extensionFromFile != null && extensionFromFile.toUpperCase().equals(extension.toUpperCase())) {
                        returnValue = getByteArray(activity, uri);
                    } else {
                        returnValue = new byte[0];
                    }
                } else {
                    returnValue = new byte[0];
                }
            } catch (Exception e) {
                returnValue = new byte[0];
            }
        }
        return returnValue;
    }

    /**
     * Content URIs use the DISPLAY_NAME column and file URIs the last path segment. Any other
     * scheme returns null.
     */
    static String getFileName(Context context, Uri uri) {
        if (uri == null) return null;
        String fileName = null;
        switch (uri.getScheme()) {
            case ContentResolver.SCHEME_CONTENT:
                // Uri からファイル名を取得する
                String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME};
                ContentResolver cr = context.getContentResolver();
                Cursor cursor = cr.query(uri, columns, null, null, null);
                if (cursor != null) {
                    // Only the first row is read; an empty cursor leaves the name null.
                    if (cursor.moveToFirst()) {
                        int idx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                        fileName = cursor.getString(idx);
                    }
                    cursor.close();
                }
                break;
            case ContentResolver.SCHEME_FILE:
                // Uri から File オブジェクトを取得しファイル名を取り出す
                File file = new File(uri.getPath());
                fileName = file.getName();
                break;
        }
        return fileName;
    }

    /**
     * "a.tar.gz" gives "gz", "name." gives "", and a name without a dot gives null.
     */
    static String getExtension(String fileName) {
        if (fileName == null) return null;
        String extension = null;

        int pos = fileName.lastIndexOf(".");
        if(pos != -1){
            extension = fileName.substring(pos+1);
        }
        return extension;
    }

    /**
     * Loads the whole stream into memory in 10240-byte chunks. It returns null when the resolver
     * gives no stream, and read errors propagate after both streams are closed in finally.
     */
    static byte[] getByteArray(Context context, Uri uri) throws IOException {
        InputStream input = null;
        ByteArrayOutputStream output = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }
            output = new ByteArrayOutputStream();
            byte[] buff = new byte[10240];
            int readSize;
            while ((readSize = input.read(buff, 0, buff.length)) != -1) {
                output.write(buff, 0, readSize);
            }
            return output.toByteArray();
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Directory name passed to FileSharer.share by both share methods.
     */
    private static final String SHARED_DIR_PATH = "shared_files";
}
