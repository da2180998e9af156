package me.welnorio.app.musiccache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLite record of the cache: one row per entry with its verification state and last access, and
 * one row per ready chunk. Every method holds the object lock, since the service's threads and the
 * verifier thread share it. SQLite failures surface as SQLiteException, a RuntimeException.
 */
final class WelnorioCacheIndex {
    private static final int SCHEMA_VERSION = 1;
    private static final int STATE_FILLING = 0;
    private static final int STATE_VERIFYING = 1;
    private static final int STATE_VERIFIED = 2;

    private final SQLiteDatabase db;
    private final boolean resetDataOnOpen;

    /** Throws IOException when no database can be opened, so the app plays without the cache. */
    WelnorioCacheIndex(File root) throws IOException {
        try {
            db = openDatabase(new File(root, "index.db"));
            // A new or replaced database knows none of the chunk files on disk, so they are stale.
            resetDataOnOpen = db.getVersion() != SCHEMA_VERSION;
            if (resetDataOnOpen) {
                createSchema();
            } else {
                // A verification cut off with the process is started again.
                setStates("state = ?", new String[] {String.valueOf(STATE_VERIFYING)}, STATE_FILLING);
            }
        } catch (SQLiteException exception) {
            throw new IOException("audio cache index unavailable", exception);
        }
    }

    boolean resetDataOnOpen() {
        return resetDataOnOpen;
    }

    synchronized void ensureEntry(String cacheHex, WelnorioCacheDescriptor descriptor, long nowMs) {
        Long recordedLength = longOrNull("SELECT content_length FROM entries WHERE cache_hex = ?", cacheHex);
        if (recordedLength == null || recordedLength != descriptor.contentLength) {
            // An entry recorded with another length starts over, since its chunks no longer fit.
            db.delete("chunks", "cache_hex = ?", new String[] {cacheHex});
            ContentValues values = new ContentValues();
            values.put("cache_hex", cacheHex);
            values.put("content_length", descriptor.contentLength);
            values.put("state", STATE_FILLING);
            values.put("last_access_ms", nowMs);
            db.insertWithOnConflict("entries", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            touchEntry(cacheHex, nowMs);
        }
    }

    synchronized boolean isChunkReady(String cacheHex, int chunkIndex) {
        return DatabaseUtils.queryNumEntries(db, "chunks", "cache_hex = ? AND chunk_index = ?",
                new String[] {cacheHex, String.valueOf(chunkIndex)}) > 0;
    }

    /** Eviction goes by entry, so reading any chunk refreshes its entry's access time. */
    synchronized void touchChunk(String cacheHex, int chunkIndex, long nowMs) {
        touchEntry(cacheHex, nowMs);
    }

    synchronized void markChunkReady(
            String cacheHex,
            int chunkIndex,
            long offset,
            int plaintextLength,
            long encryptedLength,
            long nowMs
    ) {
        // The entry may have been deleted meanwhile (eviction, failed verification, clear). The
        // failure makes the service delete the committed file instead of leaving an unowned chunk.
        if (DatabaseUtils.queryNumEntries(db, "entries", "cache_hex = ?", new String[] {cacheHex}) == 0) {
            throw new IllegalStateException("audio cache entry missing");
        }
        ContentValues values = new ContentValues();
        values.put("cache_hex", cacheHex);
        values.put("chunk_index", chunkIndex);
        values.put("chunk_offset", offset);
        values.put("plaintext_length", plaintextLength);
        values.put("encrypted_length", encryptedLength);
        db.insertWithOnConflict("chunks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        touchEntry(cacheHex, nowMs);
    }

    /** The entry is no longer complete, so it is verified again once the chunk is rewritten. */
    synchronized void markChunkCorrupt(String cacheHex, int chunkIndex) {
        db.delete("chunks", "cache_hex = ? AND chunk_index = ?", new String[] {cacheHex, String.valueOf(chunkIndex)});
        setState(cacheHex, STATE_FILLING);
    }

    synchronized long totalEncryptedBytes() {
        return DatabaseUtils.longForQuery(db, "SELECT COALESCE(SUM(encrypted_length), 0) FROM chunks", null);
    }

    synchronized int readyChunkCount() {
        return (int) DatabaseUtils.queryNumEntries(db, "chunks");
    }

    /**
     * Returns true once per fill: when every chunk of the content is ready and the entry is
     * neither verified nor being verified, and marks it as being verified.
     */
    synchronized boolean beginVerification(String cacheHex, long contentLength, int chunkSize) {
        Long state = longOrNull("SELECT state FROM entries WHERE cache_hex = ?", cacheHex);
        if (state == null || state != STATE_FILLING) return false;
        long chunks = (contentLength + chunkSize - 1) / chunkSize;
        String[] args = {cacheHex, String.valueOf(chunks)};
        long ready = DatabaseUtils.queryNumEntries(db, "chunks", "cache_hex = ? AND chunk_index >= 0 AND chunk_index < ?", args);
        long plaintextBytes = DatabaseUtils.longForQuery(db, "SELECT COALESCE(SUM(plaintext_length), 0) FROM chunks"
                + " WHERE cache_hex = ? AND chunk_index >= 0 AND chunk_index < ?", args);
        if (ready != chunks || plaintextBytes != contentLength) return false;
        setState(cacheHex, STATE_VERIFYING);
        return true;
    }

    /** Only a verification still in progress completes; a chunk lost meanwhile reset it. */
    synchronized void markEntryComplete(String cacheHex, long nowMs) {
        ContentValues values = new ContentValues();
        values.put("state", STATE_VERIFIED);
        values.put("last_access_ms", nowMs);
        db.update("entries", values, "cache_hex = ? AND state = ?", new String[] {cacheHex, String.valueOf(STATE_VERIFYING)});
    }

    /** Its chunks stop counting as ready, so the entry is filled and verified again. */
    synchronized void markEntryCorrupt(String cacheHex) {
        db.delete("chunks", "cache_hex = ?", new String[] {cacheHex});
        setState(cacheHex, STATE_FILLING);
    }

    synchronized void deleteEntry(String cacheHex) {
        String[] args = {cacheHex};
        db.delete("chunks", "cache_hex = ?", args);
        db.delete("entries", "cache_hex = ?", args);
    }

    /** Least recently used first. */
    synchronized List<String> oldestCacheKeys(int limit, String excludedCacheHex) {
        List<String> keys = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(
                "SELECT cache_hex FROM entries WHERE cache_hex != ? ORDER BY last_access_ms ASC LIMIT ?",
                new String[] {excludedCacheHex == null ? "" : excludedCacheHex, String.valueOf(limit)})) {
            while (cursor.moveToNext()) keys.add(cursor.getString(0));
        }
        return keys;
    }

    synchronized void clear() {
        db.delete("chunks", null, null);
        db.delete("entries", null, null);
    }

    synchronized void close() {
        db.close();
    }

    /** An unreadable database file is replaced by an empty one, which reports version 0. */
    private static SQLiteDatabase openDatabase(File file) {
        SQLiteDatabase opened = null;
        try {
            opened = SQLiteDatabase.openOrCreateDatabase(file, null);
            opened.getVersion();
            return opened;
        } catch (SQLiteException unreadable) {
            if (opened != null) opened.close();
            SQLiteDatabase.deleteDatabase(file);
            return SQLiteDatabase.openOrCreateDatabase(file, null);
        }
    }

    private void createSchema() {
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS entries");
            db.execSQL("DROP TABLE IF EXISTS chunks");
            db.execSQL("CREATE TABLE entries (cache_hex TEXT PRIMARY KEY NOT NULL,"
                    + " content_length INTEGER NOT NULL, state INTEGER NOT NULL, last_access_ms INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE chunks (cache_hex TEXT NOT NULL, chunk_index INTEGER NOT NULL,"
                    + " chunk_offset INTEGER NOT NULL, plaintext_length INTEGER NOT NULL,"
                    + " encrypted_length INTEGER NOT NULL, PRIMARY KEY (cache_hex, chunk_index))");
            db.setVersion(SCHEMA_VERSION);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void touchEntry(String cacheHex, long nowMs) {
        ContentValues values = new ContentValues();
        values.put("last_access_ms", nowMs);
        db.update("entries", values, "cache_hex = ?", new String[] {cacheHex});
    }

    private void setState(String cacheHex, int state) {
        setStates("cache_hex = ?", new String[] {cacheHex}, state);
    }

    private void setStates(String where, String[] args, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        db.update("entries", values, where, args);
    }

    private Long longOrNull(String sql, String arg) {
        try (Cursor cursor = db.rawQuery(sql, new String[] {arg})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        }
    }
}
