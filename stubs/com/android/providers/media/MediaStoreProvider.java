// Stand-in for the device's media store (the MediaStore content provider, authority "media"): on
// create it lists the video files under the external storage folder in an SQLite table, and it
// answers MediaStore queries on the video and file uris and inserts of new files.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "files";
    private static final int ITEMS = 1;
    private static final int ITEM = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "external/video/media", ITEMS);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/video/media/#", ITEM);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/file", ITEMS);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/file/#", ITEM);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The table is held in memory and rebuilt from the storage folder on each create, unlike
        // the device's media store, which keeps its database on disk between runs.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, title TEXT,"
                + " media_type INTEGER, mime_type TEXT, duration INTEGER, date_added INTEGER, mini_thumb_magic INTEGER)");
        List<File> videos = new ArrayList<>();
        collectVideos(Environment.getExternalStorageDirectory(), videos);
        // Older files get lower ids, as if the device had found them first.
        Collections.sort(videos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int result = Long.compare(a.lastModified(), b.lastModified());
                return result != 0 ? result : a.getPath().compareTo(b.getPath());
            }
        });
        for (File video : videos) {
            db.insert(TABLE, null, rowFor(video));
        }
        return true;
    }

    private static void collectVideos(File dir, List<File> videos) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectVideos(file, videos);
            } else if (mimeType(file) != null) {
                videos.add(file);
            }
        }
    }

    // The video mime type that the file name's extension stands for, or null.
    private static String mimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return type != null && type.startsWith("video/") ? type : null;
    }

    private static ContentValues rowFor(File file) {
        ContentValues row = new ContentValues();
        String name = file.getName();
        row.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Video.Media.TITLE, name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        row.put(MediaStore.Video.Media.MIME_TYPE, mimeType(file));
        row.put(MediaStore.Video.Media.DATE_ADDED, file.lastModified() / 1000);
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            row.put(MediaStore.Video.Media.DURATION, Long.parseLong(retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION)));
        } catch (RuntimeException e) {
            // Not readable as MP4: the duration stays empty, as the device leaves it for such files.
        } finally {
            retriever.release();
        }
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == ITEM) {
            selection = "_id=?" + (selection == null ? "" : " AND (" + selection + ")");
            String[] args = new String[(selectionArgs == null ? 0 : selectionArgs.length) + 1];
            args[0] = uri.getLastPathSegment();
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            selectionArgs = args;
        }
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    // Adds the file named by _data, filling the columns the values leave out from the file itself,
    // and tells the observers of the video uri.
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != ITEMS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues row = rowFor(new File(values.getAsString(MediaStore.Video.Media.DATA)));
        row.putAll(values);
        long id = db.insert(TABLE, null, row);
        if (id < 0) {
            return null;
        }
        Uri item = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public String getType(Uri uri) {
        if (MATCHER.match(uri) != ITEM) {
            return null;
        }
        try (Cursor cursor = query(uri, new String[]{MediaStore.Video.Media.MIME_TYPE}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not part of this stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete is not part of this stand-in");
    }
}
