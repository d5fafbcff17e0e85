package es.qualavex.ATLmanager;

import java.io.File;

public abstract interface UploadListener {
    public abstract void onFileStart(File file);
    public abstract void onProgress(double rate, long bytesSent, long total);
    public abstract void onFileCompleted(int doneFiles, int totalFiles);
    public abstract void onError(String message);
}
