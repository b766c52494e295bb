/*
 * Collects storage roots as plain path strings, then wraps each in a StorageInfo in the order
 * found. The primary external storage path is added before /proc/mounts is opened, so it is
 * present even when that read fails. The contains check on each mount line keeps the list free of
 * repeats.
 */
package ixbedor.net.photoquiz;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's storage roots: the primary external storage first, then each further storage mount
 * point that /proc/mounts lists under /storage/ or /mnt/media_rw/, no path twice.
 */
public class StorageUtils {

    public static class StorageInfo {
        public final String path;

        StorageInfo(String path) {
            this.path = path;
        }
    }   //StorageInfo

    //---------------------------------------------------------------------------

    public static List<StorageInfo> getStorageList() {
        List<String> paths = new ArrayList<>();
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());

        try {
            BufferedReader myReader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = myReader.readLine()) != null) {
                // A line reads "device mountpoint type options ...".
                String[] fields = line.split(" ");
                // Splitting on single spaces makes field 1 the mount point, and a blank line gives
                // only one field, so it is skipped. Example: "/dev/fuse /storage/emulated fuse rw
                // 0 0" adds /storage/emulated, while a line that mounts /data adds nothing.
                if ((fields.length > 1) && !paths.contains(fields[1])
                        && (fields[1].startsWith("/storage/") || fields[1].startsWith("/mnt/media_rw/")))
                    paths.add(fields[1]);
            }
            myReader.close();
        } catch (IOException e) {
            // The primary root was added before the try, so on a failed read it is still returned,
            // along with any mount points read before the failure.
            e.printStackTrace();
        }

        // The primary root is therefore always element 0 of the result.
        List<StorageInfo> list = new ArrayList<>();
        for (String path : paths)
            list.add(new StorageInfo(path));
        return list;
    }   //getStorageList

    //---------------------------------------------------------------------------

}   //StorageUtils

//-------------------------------------------------------------------------------
//-------------------------------------------------------------------------------
