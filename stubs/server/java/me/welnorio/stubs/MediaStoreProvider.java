// Stand-in for Android's media provider (authority "media"), which Robolectric lacks: rows live in
// an in-memory SQLite table and files are written for real under a root folder.
package me.welnorio.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    // Where files go, read when the provider is created; null means <external files dir>/media.
    public static File root;

    private File folder;
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        folder = root != null ? root : new File(getContext().getExternalFilesDir(null), "media");
        database = SQLiteDatabase.create(null);
        // One table for all collections, so ids are unique across them as on Android.
        database.execSQL("CREATE TABLE files ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "collection TEXT NOT NULL, "
            + "_display_name TEXT, "
            + "mime_type TEXT, "
            + "relative_path TEXT, "
            + "is_pending INTEGER NOT NULL DEFAULT 0, "
            + "_data TEXT)");
        return true;
    }

    // Creates the empty file at once, under a free name, and returns <collection uri>/<id>.
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // As on Android, the audio and image collections take only their own kind of MIME type.
        String mimeType = values.getAsString(MediaColumns.MIME_TYPE);
        String kind = collection(uri).startsWith("audio/") ? "audio/"
            : collection(uri).startsWith("images/") ? "image/" : "";
        if (mimeType != null && !mimeType.startsWith(kind)) {
            throw new IllegalArgumentException("MIME type " + mimeType + " cannot be inserted into "
                + uri + "; expected MIME type under " + kind + "*");
        }
        String relativePath = values.getAsString(MediaColumns.RELATIVE_PATH);
        // Android keeps relative paths with a trailing slash.
        if (!relativePath.endsWith("/")) relativePath += "/";
        String name = values.getAsString(MediaColumns.DISPLAY_NAME);
        int dot = name.lastIndexOf('.');
        String baseName = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = new File(folder, relativePath);
        File file = new File(directory, name);
        try {
            directory.mkdirs();
            // A taken name becomes "name (1).ext", then "name (2).ext", as Android names it.
            for (int index = 1; !file.createNewFile(); index++) {
                file = new File(directory, baseName + " (" + index + ")" + extension);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("cannot create " + file, exception);
        }
        ContentValues row = new ContentValues(values);
        row.put("collection", collection(uri));
        row.put(MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaColumns.RELATIVE_PATH, relativePath);
        row.put(MediaColumns.DATA, file.getAbsolutePath());
        return ContentUris.withAppendedId(uri, database.insertOrThrow("files", null, row));
    }

    @Override
    public Cursor query(
        Uri uri,
        String[] projection,
        String selection,
        String[] selectionArgs,
        String sortOrder
    ) {
        return database.query(
            "files",
            projection,
            where(uri, selection),
            whereArgs(uri, selectionArgs),
            null,
            null,
            sortOrder
        );
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update("files", values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    // Removes the files along with their rows.
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        String[] args = whereArgs(uri, selectionArgs);
        try (Cursor rows = database.query(
            "files", new String[] { MediaColumns.DATA }, where, args, null, null, null)) {
            while (rows.moveToNext()) {
                new File(rows.getString(0)).delete();
            }
        }
        return database.delete("files", where, args);
    }

    @Override
    public String getType(Uri uri) {
        if (id(uri) == null) return null;
        try (Cursor row = query(uri, new String[] { MediaColumns.MIME_TYPE }, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = query(uri, new String[] { MediaColumns.DATA }, null, null, null)) {
            if (id(uri) == null || !row.moveToFirst()) {
                throw new FileNotFoundException("no media item " + uri);
            }
            return ParcelFileDescriptor.open(
                new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    // Uris are content://media/<volume>/<collection>[/<id>], the collection being "downloads",
    // "images/media" or "audio/media".
    private static String id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last) ? last : null;
    }

    private static String collection(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int end = segments.size() - (id(uri) == null ? 0 : 1);
        return TextUtils.join("/", segments.subList(1, end));
    }

    // Limits a statement to the uri's collection, and to its row when the uri names one.
    private static String where(Uri uri, String selection) {
        String where = "collection = ?" + (id(uri) == null ? "" : " AND _id = ?");
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        args.add(collection(uri));
        if (id(uri) != null) args.add(id(uri));
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }
}
