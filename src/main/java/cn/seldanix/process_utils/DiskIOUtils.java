package cn.seldanix.process_utils;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers shared by the runtime, the updaters and the phone link.
 */
public class DiskIOUtils {
    private static final String TAG = "DiskIOUtils";

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Creates the folder and its parents. Returns whether the folder exists afterwards; throws when
     * a file stands in its place.
     */
    public static boolean createDir(String path) throws IOException {
        File dir = new File(path);
        // A file standing in the folder's place makes mkdirs() return false the same way a failed
        // create does; throwing here lets the caller tell the two apart.
        if (dir.exists() && !dir.isDirectory()) {
            throw new IOException("a file stands in place of folder " + path);
        }
        // isDirectory() is checked first because mkdirs() returns false for a folder that already
        // exists, which still counts as success.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteFileOrDir(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        // listFiles() is null for a plain file or a missing path, so only folders recurse;
        // children go first because a folder must be empty to be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDir(child.getPath());
            }
        }
        // A path that does not exist is not an error; only a failed delete of something present is
        // logged.
        if (file.exists() && !file.delete()) {
            Log.e(TAG, "deleteFileOrDir(): can't delete " + path);
        }
    }

    /** Bytes free on the file system that holds path, or on its nearest existing parent. */
    public static long getFreeSpace(String path) {
        File file = new File(path);
        // StatFs needs an existing path, so walk up to the nearest existing parent; for
        // /data/x/y/z with only /data/x present, /data/x is measured.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        // No existing ancestor, as with a relative path whose parents are all missing, reports 0
        // free bytes.
        if (file == null) {
            return 0;
        }
        StatFs stat = new StatFs(file.getPath());
        return stat.getAvailableBytes();
    }

    /** Sets the owner, group and other permissions of path from a Unix mode such as 0755. */
    public static void chmod(String path, int mode) {
        File file = new File(path);
        // The second argument is ownerOnly: true when neither the group bit nor the other bit is
        // set, so group and other always share one setting. For 0755 this gives read and execute
        // for all and write for the owner only.
        file.setReadable((mode & 0444) != 0, (mode & 0044) == 0);
        file.setWritable((mode & 0222) != 0, (mode & 0022) == 0);
        file.setExecutable((mode & 0111) != 0, (mode & 0011) == 0);
    }

    /**
     * Unzips zip_path into dest_dir, making the folders that the entries need. Returns false when
     * the file can't be read as a zip or holds no entry.
     */
    public static boolean unZipFile(String zip_path, String dest_dir) {
        try {
            ZipInputStream zis = new ZipInputStream(new FileInputStream(zip_path));
            // Set on the first entry, so a stream that yields no entry returns false.
            boolean unpacked = false;
            try {
                byte[] buffer = new byte[8192];
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    unpacked = true;
                    File target = new File(dest_dir, entry.getName());
                    if (entry.isDirectory()) {
                        createDir(target.getPath());
                        continue;
                    }
                    // Entries can come without their folder entries, so each file's parent folder
                    // is made first.
                    createDir(target.getParent());
                    FileOutputStream out = new FileOutputStream(target);
                    try {
                        int count;
                        // read() returns -1 at the end of the current entry, not of the whole
                        // archive.
                        while ((count = zis.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                }
            } finally {
                zis.close();
            }
            return unpacked;
        } catch (IOException e) {
            Log.e(TAG, "unZipFile(): failed to unzip " + zip_path + ": " + e);
            return false;
        }
    }

    /** The text of an asset, or null when it is missing. */
    public static String getFromAssets(Context context, String asset_name) {
        try {
            return readText(context.getAssets().open(asset_name));
        } catch (IOException e) {
            Log.w(TAG, "getFromAssets(): no asset " + asset_name);
            return null;
        }
    }

    /** Reads the stream to its end as UTF-8 text, and closes it. */
    public static String readText(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = is.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            is.close();
        }
    }
}
