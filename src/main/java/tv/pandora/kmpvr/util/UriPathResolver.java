package tv.pandora.kmpvr.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UriPathResolver {
    /**
     * Read once when the class loads; every /sdcard rewrite and the Download copy build on it.
     */
    public final static String sdcardPath = Environment.getExternalStorageDirectory().getPath();
    // Replace the /sdcard prefix of a file uri with the external storage path
    public static Uri toExternalUri(Uri sourceIntentUri) {
        // Throws on a file uri with no path.
        if (TextUtils.equals(sourceIntentUri.getScheme(), "file") && sourceIntentUri.getPath().startsWith("/sdcard")) {
            sourceIntentUri = sourceIntentUri.buildUpon().path(sdcardPath + sourceIntentUri.getPath().substring("/sdcard".length())).build();
        }
        return sourceIntentUri;
    }

    public static String resolvePath(Context context, Uri sourceIntentUri) {
        /* Try to resolve an intent URI */
        DebugLog.logDebug("mun", "get intent path origin : "+sourceIntentUri.toString());
        try
        {
            if (TextUtils.equals(sourceIntentUri.getScheme(), "file") && sourceIntentUri.getPath() != null && sourceIntentUri.getPath().startsWith("/sdcard"))
            {
                sourceIntentUri = toExternalUri(sourceIntentUri);
                DebugLog.logDebug("mun", "get intent path origin file : "+sourceIntentUri.toString());
            }
        } catch (Exception ex) {
            //do nothing
        }

        // Kept so that if resolveContentUri throws, for instance when a content uri with no host
        // fails on getHost().equals, the rewritten uri string is returned instead.
        String pathStr = sourceIntentUri.toString();

        String convertPath = "";

        try {
            sourceIntentUri = resolveContentUri(context, sourceIntentUri);
            convertPath = sourceIntentUri.toString();
            DebugLog.logDebug("mun", "get intent path convert : "+convertPath);
        } catch (Exception e) {}

        if (TextUtils.isEmpty(convertPath)) {
            convertPath = pathStr;
        }
        DebugLog.logDebug("mun", "get intent path 0: "+convertPath);

        return convertPath;
    }

    public static Uri resolveContentUri(final Context context, Uri sourceIntentUri) {
        // Null and every scheme other than content are returned unchanged.
        if (sourceIntentUri == null|| !TextUtils.equals(sourceIntentUri.getScheme(), "content"))
            return sourceIntentUri;

        if (sourceIntentUri.getHost().equals("com.fsck.k9.attachmentprovider")
                || sourceIntentUri.getHost().equals("gmail-ls")) {
            FileOutputStream out = null;
            InputStream is = null;
            try {
                // Mail attachment: copy it to the Download folder
                Cursor cursor = context.getContentResolver().query(sourceIntentUri,
                        new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
                        null, null, null);
                // A null cursor skips the copy and leaves the uri as it is.
                if (cursor == null)
                    return sourceIntentUri;
                // An empty cursor makes getString throw, which closes the cursor, lands in the
                // catch and leaves the uri unchanged.
                String fileName;
                try {
                    cursor.moveToFirst();
                    fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                } finally {
                    cursor.close();
                }
                DebugLog.logInfo("mun", "Getting file " + fileName + " from content:// URI");

                File downloadDir = new File(sdcardPath + "/Download");
                File outFile = new File(sdcardPath + "/Download/" + fileName);
                // The display name must resolve to a path inside Download; a name such as ../x
                // resolves outside it and throws, which the catch turns into an unchanged uri.
                if (!outFile.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator))
                    throw new IOException("Invalid file name: " + fileName);

                is = context.getContentResolver().openInputStream(sourceIntentUri);
                out = new FileOutputStream(outFile);
                byte buf[] = new byte[1024];
                int len;
                while ((len = is.read(buf)) >= 0)
                    out.write(buf, 0, len);

                // Only after a full copy is the uri switched to the local file; any exception
                // before this keeps the content uri.
                sourceIntentUri = CompatUtils.fileUri(sdcardPath + "/Download/" + fileName);
            } catch (Exception e) {
                DebugLog.logDebug("mun", "Couldn't download file from mail URI");
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
        } else if (TextUtils.equals(sourceIntentUri.getAuthority(), MediaStore.AUTHORITY)) {
            // MediaStore uris are mapped to the path in their DATA column.
            sourceIntentUri = resolveDataColumn(context, sourceIntentUri);
        } else {
            final String errorMessage;
            ParcelFileDescriptor parcelFileDescriptor;
            try {
                parcelFileDescriptor = context.getContentResolver().openFileDescriptor(sourceIntentUri, "r");
                final String fdUri;
                if (CompatUtils.atLeastHoneycombMr1)
                    fdUri = "fd://" + parcelFileDescriptor.getFd();
                else {
                    final String fdString = parcelFileDescriptor.getFileDescriptor().toString();
                    fdUri = "fd://" + fdString.substring(15, fdString.length() - 1);
                }
                sourceIntentUri = CompatUtils.parseSchemedUri(fdUri);
                // The open descriptor is handed over inside the uri; on FileNotFoundException or
                // SecurityException the method logs and returns the uri unchanged.
                return sourceIntentUri;
            } catch (FileNotFoundException ex) {
                errorMessage = "Couldn't understand the intent";
            } catch (SecurityException ex) {
                errorMessage = "Permission is no longer valid";
            }
            DebugLog.logDebug("mun", errorMessage);
        }
        return sourceIntentUri;
    }

    public static Uri resolveDataColumn (final Context context, Uri sourceIntentUri){
        Uri uri;
        try {
            // Asks only for the DATA column; a null cursor keeps the original uri.
            final Cursor cursor = context.getContentResolver().query(sourceIntentUri, new String[]{ MediaStore.MediaColumns.DATA }, null, null, null);
            if (cursor != null) {
                final int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                // An empty cursor yields null, which the check below turns back into the original
                // uri.
                uri = cursor.moveToFirst() ? CompatUtils.fileUri(cursor.getString(columnIndex)) : null;
                cursor.close();
            }
            else uri = sourceIntentUri;
        } catch (Exception e) {
            // On any error a scheme-less uri is treated as a plain path and wrapped as a file uri;
            // otherwise the original is kept.
            if (sourceIntentUri.getScheme() == null)
                uri = CompatUtils.fileUri(sourceIntentUri.getPath());
            else uri = sourceIntentUri;
        }
        if (uri == null)
            return sourceIntentUri;
        return uri;
    }
}
