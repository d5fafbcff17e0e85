/*
 * Callbacks for each file's start, periodic rate and byte counts, each completed file, and errors.
 */
package es.qualavex.ATLmanager;

import java.io.File;

public interface UploadListener {
    public void onFileStart(File file);
    public void onProgress(double rate, long bytesSent, long total);
    public void onFileCompleted(int doneFiles, int totalFiles);
    public void onError(String message);
}
