/*
 * Per-type file store for photos: each method builds a File from the type's folder plus a relative
 * name, creating the folder on demand, so callers work with names only. Files can be created,
 * copied or re-encoded within one folder, deleted singly or all at once, and moved between the two
 * folders. Failures of copy and move are logged and reported as a null path. Callers get absolute
 * paths back for use elsewhere. A failed re-encode is only logged.
 */
package com.calbeza.eurotaxi.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calbeza.eurotaxi.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A folder of photo files in the app's private files dir, one per storage type:
 * <files dir>/photoReportImages holds the photos of the report, <files dir>/temp_images the camera
 * output and the copies being reviewed. File names are relative to the folder.
 */
public class PhotoStorage {
    private static final String TAG = PhotoStorage.class.getCanonicalName();

    /**
     * Bitmap.compress takes a quality from 0 to 100, and 80 is used for every compressed photo.
     */
    private static final int JPEG_QUALITY = 80;

    /**
     * The constant names are used verbatim as folder names through type.name(), so renaming a
     * constant points the storage at a different, empty folder.
     */
    public enum PhotoStorageType {
        photoReportImages,
        temp_images
    }

    private final PhotoStorageType type;

    private PhotoStorage(PhotoStorageType type) {
        this.type = type;
    }

    /**
     * Each call builds a new instance, but the only state is the type, so instances of the same
     * type see the same files.
     */
    public static PhotoStorage forType(PhotoStorageType type) {
        return new PhotoStorage(type);
    }

    /**
     * Every file operation goes through here, so the folder is re-created if something removed it;
     * the result of mkdirs is not checked.
     */
    private File getDirectory(Context context) {
        File directory = new File(context.getFilesDir(), type.name());
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Only builds the path; the file itself is not created.
     */
    public String getFilePath(Context context, String fileName) {
        return new File(getDirectory(context), fileName).getAbsolutePath();
    }

    /**
     * Creates the file (empty) unless it exists.
     */
    public File createFile(Context context, String fileName) throws IOException {
        File file = new File(getDirectory(context), fileName);
        // The boolean result is ignored: an existing file is left as it is, with its content.
        file.createNewFile();
        return file;
    }

    public void deleteFile(Context context, String fileName) {
        // A missing file is not an error; the result of delete is ignored.
        new File(getDirectory(context), fileName).delete();
    }

    /**
     * Copies a file of this storage to another name in it and returns the copy's path, or null
     * when the copy failed.
     */
    public String copyFile(Context context, String fromFileName, String toFileName) {
        File from = new File(getDirectory(context), fromFileName);
        File to = new File(getDirectory(context), toFileName);
        try {
            // The target is opened with FileOutputStream, so an existing file of that name is
            // overwritten.
            copy(from, to);
            return to.getAbsolutePath();
        } catch (IOException e) {
            Logger.error(TAG, "Failed to copy " + from + " to " + to, e);
            return null;
        }
    }

    /**
     * Writes the picture of one file of this storage as a JPEG into another file of it.
     */
    public void compressFile(Context context, String fromFileName, String toFileName) {
        File from = new File(getDirectory(context), fromFileName);
        File to = new File(getDirectory(context), toFileName);
        // decodeFile gives null for a missing or undecodable file, which ends the method after
        // logging.
        Bitmap bitmap = BitmapFactory.decodeFile(from.getAbsolutePath());
        if (bitmap == null) {
            Logger.error(TAG, "Failed to decode " + from);
            return;
        }
        try (OutputStream out = new FileOutputStream(to)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            Logger.error(TAG, "Failed to compress " + from + " to " + to, e);
        } finally {
            // Recycled in finally so the pixel memory is freed on both the success and the failure
            // path; the bitmap is not used after this.
            bitmap.recycle();
        }
    }

    /**
     * Moves a file of this storage, under the same name, into the storage of the given type,
     * replacing a file there, and returns its new path (null when the move failed).
     */
    public String moveToStorage(Context context, String fileName, PhotoStorageType targetType) {
        File from = new File(getDirectory(context), fileName);
        File to = new File(forType(targetType).getDirectory(context), fileName);
        // The old target is removed first because File.renameTo onto an existing file behaves
        // differently on different platforms.
        if (to.exists()) {
            to.delete();
        }
        // Renaming is the quick path; if it fails, the bytes are copied instead.
        if (!from.renameTo(to)) {
            try {
                copy(from, to);
            } catch (IOException e) {
                Logger.error(TAG, "Failed to move " + from + " to " + to, e);
                return null;
            }
            // The source is deleted only after a successful copy, so a failed move leaves the
            // original in place.
            from.delete();
        }
        return to.getAbsolutePath();
    }

    /**
     * Deletes every file of this storage.
     */
    public void clear(Context context) {
        // listFiles returns null when the folder can't be listed; that case is treated as nothing
        // to delete.
        File[] files = getDirectory(context).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only the folder's direct entries are deleted, and a failed delete is skipped
            // silently.
            file.delete();
        }
    }

    /**
     * Streams in chunks of 8192 bytes, writing only the count that was read. For example, a
     * 20000-byte file goes as 8192, 8192 and then 3616 bytes. Both streams close even when the
     * copy throws.
     */
    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
