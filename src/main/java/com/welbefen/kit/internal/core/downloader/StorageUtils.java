/*
 * Static helpers for download storage: checking external storage state and free space, creating
 * the download root, formatting byte counts, deleting files or whole trees, and taking a file's
 * extension. Loading the class creates the download root directory named in MXKit's configuration,
 * and logs an IOException instead of failing.
 */
package com.welbefen.kit.internal.core.downloader;

import android.os.Environment;
import android.os.StatFs;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class StorageUtils{
    /**
     * 10 * 1024 * 1024 = 10485760 bytes; less free external space than this makes
     * checkAvailableStorage return false.
     */
    private static final long LOW_STORAGE_THRESHOLD = 1024 * 1024 * 10;

    static{
        try{
            mkdir();
        } catch(IOException e){
            MXLog.e("mx_app_warning", e);
        }
    }

    public static boolean isSdCardWrittenable(){
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return true;

        return false;
    }

    /**
     * Free bytes are available blocks times block size on external storage; any RuntimeException
     * from StatFs gives 0, which checkAvailableStorage treats as too little space.
     */
    public static long getAvailableStorage(){
        String sdcard = Environment.getExternalStorageDirectory().toString();
        long availableSize = 0l;

        try{
            StatFs statFs = new StatFs(sdcard);
            long blocks = statFs.getAvailableBlocks();
            long size = statFs.getBlockSize();
            availableSize = blocks * size;
        } catch(RuntimeException ex){
            availableSize = 0;
        }
        return availableSize;
    }

    /**
     * Same block calculation, for the internal data partition.
     */
    public static long getAvailableInternalMemorySize(){
        File path = Environment.getDataDirectory();
        long availableSize = 0l;
        try{
            StatFs statFs = new StatFs(path.getPath());
            long blocks = statFs.getAvailableBlocks();
            long size = statFs.getBlockSize();
            availableSize = blocks * size;
        } catch(RuntimeException ex){
            availableSize = 0;
        }
        return availableSize;
    }

    public static boolean checkAvailableStorage(){
        if(getAvailableStorage() < LOW_STORAGE_THRESHOLD)
            return false;

        return true;
    }

    public static boolean isSDCardPresent(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * A directory is created only when the path is missing or is not a directory; mkdirs also
     * creates any missing parent directories.
     */
    public static void mkdir() throws IOException{
        File destDir = new File(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot());
        if(!destDir.exists() || !destDir.isDirectory())
            destDir.mkdirs();

        File destDir2 = new File(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot());
        if(!destDir2.exists() || !destDir2.isDirectory())
            destDir2.mkdirs();
    }

    /**
     * Integer division picks the unit. For 1536, 1536/1048576 = 0 and 1536/1024 = 1, so the result
     * is "1KB". For 1572864 the result is "1.5MB", with at most two decimals. Below 1024 the raw
     * count is returned with "B". KB values are truncated, not rounded.
     */
    public static String size(long size){
        if(size / (1024 * 1024) > 0){
            float sizeInMB = (float) size / (1024 * 1024);
            DecimalFormat df = new DecimalFormat("#.##");
            return "" + df.format(sizeInMB) + "MB";
        } else if(size / 1024 > 0)
            return "" + (size / (1024)) + "KB";
        else
            return "" + size + "B";
    }

    /**
     * Deletes a file, or a directory together with its contents.
     * 
     * @param file the file or directory to delete
     */
    public static boolean delete(File file){
        // A missing file returns false and writes a log line.
        if(!file.exists()){
            MXLog.e(null, "File does not exist.");
            return false;
        }
        boolean success = true;
        // Children are deleted first so the directory is empty when its own delete runs; one
        // failure anywhere in the tree makes the result false, but the remaining deletes are still
        // tried.
        if(file.isDirectory()){
            for(File child : file.listFiles())
                success &= delete(child);
            success &= file.delete();
        }
        if(file.isFile())
            success &= file.delete();
        if(!success){
            MXLog.e(null, "Delete failed;");
        }
        return success;
    }

    /**
     * Returns the text after the last dot, so "a.txt" gives "txt". For null or empty input, a name
     * with no dot, or a trailing dot ("a." has i = 1, which is not below length - 1 = 1), the
     * input itself is returned.
     */
    public static String getExtensionName(String filename){
        if((filename != null) && (filename.length() > 0)){
            int i = filename.lastIndexOf('.');

            if((i > -1) && (i < (filename.length() - 1))){
                return filename.substring(i + 1);
            }
        }
        return filename;
    }
}
