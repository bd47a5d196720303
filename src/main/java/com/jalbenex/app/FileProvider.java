/*
 * Serves book data to other components through a content provider backed by a SQLite cache table
 * and the app's files directory. insert passes a name and bytes to the CacheDbHelper singleton,
 * which writes the bytes to a file of that name and records the name in the cache table, keeping
 * the bytes in the row only when the file write fails. query returns that row's book column.
 * openFile opens a file by path or by name in the files directory, while delete and update change
 * nothing.
 */
package com.jalbenex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileProvider extends ContentProvider {

    static String AUTHORITY = "com.ketabrah.provider.files";

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        // Only the URI's last segment is used as the file name; the projection, selection and sort
        // arguments are ignored, and the cursor has the single column book.
        String fn = uri.getLastPathSegment();
        return CacheDbHelper.getInstance(getContext()).loadBook(fn);
    }

    @Override
    public String getType(Uri uri) {
        return "application/pdf";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String fileName = values.getAsString("filename");
        byte[] fileData = values.getAsByteArray("book");
        CacheDbHelper.getInstance(getContext()).saveBook(fileName, fileData);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            // A path names the file itself (covers), a bare name a file in the files folder;
            File file = new File(uri.getPath());
            // Only the last segment survives the fallback, so a path such as /a/b/x.pdf that is
            // not an existing file becomes filesDir/x.pdf.
            if (!file.isFile()) file = new File(getContext().getFilesDir(), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static class CacheDbHelper extends SQLiteOpenHelper {

        private static CacheDbHelper instance;
        private Context context;

        private SQLiteDatabase database;

        private CacheDbHelper(Context context) {
            super(context, "servicebookCache", null, 1);
            this.context = context;
        }

        /**
         * Synchronized so concurrent first calls create a single helper; the application context
         * keeps the singleton from holding an activity, and the database opened here is reused by
         * every later call.
         */
        public static synchronized CacheDbHelper getInstance(Context context) {
            if (instance == null) {
                instance = new CacheDbHelper(context.getApplicationContext());
                instance.openDatabase();
            }
            return instance;
        }

        public void openDatabase() {
            database = getWritableDatabase();
        }

        @Override
        public synchronized void close() {
            if (database != null) {
                database.close();
            }
            super.close();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table cache (filename text, book blob)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table if exists cache");
        }

        /**
         * The blob column receives the bytes only when they could not be written as a file, so
         * each name has its data in exactly one of the two places.
         */
        public void saveBook(String fn, byte[] book) {
            try {
                File filesDir = context.getFilesDir();
                File dataFile = new File(filesDir, fn);
                // Canonical paths resolve .. and links, so fn = ../x falls outside the prefix and
                // the bytes go to the database instead; the trailing separator also rejects a
                // sibling folder whose name merely begins with the files dir name.
                if ( ! dataFile.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("File name points outside the files dir: " + fn);
                }
                FileOutputStream outputStream = new FileOutputStream(dataFile);
                try {
                    outputStream.write(book);
                } finally {
                    outputStream.close();
                }
                // Any IOException above skips this, leaving the bytes to be stored in the row.
                book = null;
            }catch (IOException e){

            }
            ContentValues cv = new ContentValues();
            cv.put("filename", fn);
            cv.put("book", book); // null when the data was written to the files dir
            try {
                // Update or insert keeps one row per name saved here, so saving a name again
                // replaces its earlier data.
                if (isBookCached(fn)) {
                    database.update("cache", cv, "filename=?", new String[] {fn});
                } else {
                    database.insert("cache", null, cv);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * select count(*) yields one row, so the early return only guards an empty cursor; a disk
         * I/O error on that step is logged and read as not cached.
         */
        public boolean isBookCached(String fn) {
            boolean isCached = false;
            String query = "select count(*) from cache where filename=?";
            Cursor c = database.rawQuery(query, new String[] {fn});
            try {
                if ( ! c.moveToFirst()) {
                    c.close();
                    return isCached;
                }
            }catch (SQLiteDiskIOException e){
                e.printStackTrace();
                c.close();
                return false;
            }
            int count = c.getInt(0);
            c.close();
            if (count >= 1) isCached = true;
            return isCached;
        }

        /**
         * Rows whose bytes went to disk hold a null book value; the data then lives in the file of
         * the same name that openFile serves.
         */
        public Cursor loadBook(String fn) {
            return this.database.query(
                    "cache",
                    new String[] {"book"},
                    "filename=?",
                    new String[] {fn},
                    null,
                    null,
                    null
            );
        }

    }

}
