/*
 * Manages where the app saves images. One lazily created instance holds the storage directory, its
 * path string and a .trash subfolder. On first use the directory comes from the saved STORAGE_PATH
 * preference or a chain of fallbacks; setStoragePath can also set it. Each time it is set, the
 * trash folder is created or emptied. saveBitmap writes a JPEG and records its rotation in EXIF.
 */
package com.ralsato.ghostlens.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.support.media.ExifInterface;

import com.ralsato.ghostlens.BaseApplication;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class StorageHelper {

    public String path = null;
    public File storageDir = null;
    public File trashDir = null;

    private static StorageHelper instance = null;

    private StorageHelper() {}

    public static StorageHelper getInstance() {
        if (null == instance) {
            instance = new StorageHelper();
        }
        return instance;
    }

    /**
     * Writes at JPEG quality 90 after creating the parent folders; a failed write is reported and
     * skips the EXIF step. Only 90 and -90 add an orientation tag, as rotate 90 and rotate 270; 0
     * leaves the file as it is, and any other value is only logged.
     */
    public static void saveBitmap(final String filePath, final Bitmap bitmap, final int rotation) {
        Logger.debug("StorageHelper", "Save image to " + filePath + ", rotation " + rotation);

        final File file = new File(filePath);
        try {
            file.getParentFile().mkdirs();
            final FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException fe) {
            FirebaseCrash.report(fe);
            return;
        }

        if (0 == rotation) {
            return;
        }

        int value;
        if (90 == rotation) {
            // EXIF orientation: rotate 90
            value = ExifInterface.ORIENTATION_ROTATE_90;
        } else if (-90 == rotation) {
            // EXIF orientation: rotate 270
            value = ExifInterface.ORIENTATION_ROTATE_270;
        } else {
            Logger.warn("StorageHelper", "Invalid rotation " + rotation);
            return;
        }

        try {
            final ExifInterface exif = new ExifInterface(filePath);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.valueOf(value).toString());
            exif.saveAttributes();
        } catch (final IOException ie) {
            FirebaseCrash.report(ie);
        }
    }

    /**
     * The fields are updated before the result is known, so a failed attempt leaves its directory
     * in storageDir and path until a later attempt replaces them; a null directory returns false
     * and changes nothing.
     */
    private boolean trySetDirectory(final File directory) {
        if (null != directory) {
            this.storageDir = directory;
            this.path = this.storageDir.getPath();

            return this.storageDir.exists() || this.storageDir.mkdirs();
        }

        return false;
    }

    /**
     * Sets the folder the user picked; false when it can't be created.
     */
    public final boolean setStoragePath(final String folder) {
        // The trash folder is prepared even when the directory could not be created; the chosen
        // folder is not written to the preferences here.
        final boolean result = this.trySetDirectory(new File(folder));
        this.prepareTrashDir();
        return result;
    }

    public final String getPath() {
        return this.getStorageDir().getPath();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public final void initStoragePath() {
        if (null == storageDir) {
            final SettingsStore settings = new SettingsStore();
            // An unset preference gives an empty path, which is never a directory, so the
            // fallbacks run.
            path = settings.getString(SettingsStore.STORAGE_PATH, "");

            storageDir = new File(path);
            if (!storageDir.isDirectory()) {
                // The grouping is (mounted and (GhostLens folder or app pictures folder)) or
                // internal files folder: without mounted external storage the internal folder is
                // tried directly, and it is also the last resort.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                        (this.trySetDirectory(new File(Environment.getExternalStorageDirectory(), "GhostLens")) ||
                                this.trySetDirectory(BaseApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES))) ||
                        this.trySetDirectory(BaseApplication.getContext().getFilesDir())) {
                    Logger.debug("StorageHelper", "Set storage path " + path);
                } else {
                    FirebaseCrash.report(new RuntimeException("Cannot set storage path!"));
                }
            }

            this.prepareTrashDir();
        }
    }

    public final File getStorageDir() {
        if (null == storageDir) {
            this.initStoragePath();
        }

        return storageDir;
    }

    public final void prepareTrashDir() {
        // Needs storageDir set first; each call deletes the existing entries of the trash folder,
        // while File.delete leaves non-empty subfolders in place.
        trashDir = new File(storageDir + File.separator + ".trash");
        if (!trashDir.exists()) {
            trashDir.mkdirs();
        } else {
            final File[] files = trashDir.listFiles();
            if (null != files) {
                for (final File f : files) {
                    f.delete();
                }
            }
        }
    }
}
