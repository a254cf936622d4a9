// Stand-in for tus-android-client's TusAndroidUpload (no registry serves that AAR), built on the
// served tus-java-client: an upload of a local file, fingerprinted by its path, size and change time
// so a later attempt on the same unchanged file resumes it.
package io.tus.android.client;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import io.tus.java.client.TusUpload;

public class TusAndroidUpload extends TusUpload {

    /**
     * Context goes unused here; the library's own constructor takes a Uri.
     */
    public TusAndroidUpload(File file, Context context) throws FileNotFoundException {
        super(file);
        setFingerprint(file.getAbsolutePath() + "-" + file.length() + "-" + file.lastModified());
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("filename", file.getName());
        setMetadata(metadata);
    }
}
