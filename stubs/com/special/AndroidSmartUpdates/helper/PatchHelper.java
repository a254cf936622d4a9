// Stand-in for AndroidSmartUpdates' PatchHelper (not served by any registry): builds a new package
// from the old one and a bsdiff patch, handing the work on to the served jbsdiff library.
package com.special.AndroidSmartUpdates.helper;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import io.sigpipe.jbsdiff.Patch;

public class PatchHelper {

    private static final String TAG = "PatchHelper";

    public PatchHelper(Context context) {
    }

    /**
     * Writes newPath from oldPath and the patch at patchPath and returns newPath. When the patch
     * cannot be applied no file is left at newPath, so the caller's check of the new file fails.
     */
    public String patch(String patchPath, String newPath, String oldPath) {
        File newFile = new File(newPath);
        try (OutputStream out = new FileOutputStream(newFile)) {
            Patch.patch(Files.readAllBytes(new File(oldPath).toPath()), Files.readAllBytes(new File(patchPath).toPath()), out);
        } catch (Exception e) {
            Log.e(TAG, "Cannot patch " + oldPath + " with " + patchPath, e);
            newFile.delete();
        }
        return newPath;
    }
}
