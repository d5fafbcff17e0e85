package com.download;

import java.io.File;
import java.util.List;
import java.util.Observable;

/**
 * Deletes a list of files and folders on its own thread and notifies observers at each progress
 * step and when it finishes.
 */
public final class FileDeleteTask extends Observable implements Runnable {
  private List files = null; // List of files to be removed
  private double progress = 0; // Progress, from 0.0 to 1.0
  private boolean cancelled = false;
  private int state = 0; // 0 : Created, 1 : Running, 2 : Finished

  /**
   * Create a new deletion task
   *
   * @param files List of files and folders to be removed
   */
  public FileDeleteTask(final List files) {
    this.files = files;
    this.state = 0;
  }

  /**
   * Get current deletion progress
   *
   * @return Progress, from 0 to 1
   */
  public final double getProgress() {
    return this.progress;
  }

  /**
   * Get the current state of the task
   * @return 0 : Created, 1 : Running, 2 : Finished
   */
  public final int getState() {
    return state;
  }

  /**
   * Cancel the deletion. It stops before the next file is removed.
   */
  public final void cancel() {
    this.cancelled = true;
  }

  /**
   * Runs the deletion in a new thread
   */
  public final void start() {
    // Start the deletion
    final Thread checkThread = new Thread(this);
    checkThread.start();

    // Change status to running
    this.state = 1;
    this.notifyChange();
  }

  @Override
  public final void run() {
    // A null or empty list ends the task at once. Progress stays at 0 and only the finish
    // notification is sent.
    if (files == null || files.isEmpty()) {
      System.err.println("Aviso: La lista de archivos recibida es null");
      finish();
    } else {
      int i = 0;
      double nFiles = files.size();
      for (Object fileObj : files) {
        // Entries must be File objects. Anything else throws ClassCastException on the worker
        // thread.
        File file = (File) fileObj;
        // Progress is reported before each entry. With 4 files, observers see 0, 0.25, 0.5 and
        // 0.75, then 1.0 below.
        setProgress((double) i++ / nFiles);

        // Cancellation is checked only between entries, so a folder already being removed is
        // finished first.
        if (cancelled) {
          System.err.println("Aviso: Proceso de borrado detenido");
          break;
        }

        /*
         * Do the delete action
         */
        if (file.exists()) {
          // Paths that no longer exist are skipped. A failed delete is only logged, and the loop
          // goes on to the next entry.
          if (file.isDirectory()) {
            if (!FileUtils.deleteFolder(file, true)) {
              System.err.println("Fallo durante borrado de carpeta (" + file.getAbsolutePath() + ")");
            }
          } else {
            if (!FileUtils.deleteFile(file)) {
              System.err.println("Fallo durante borrado de borrado de archivo (" + file.getAbsolutePath() + ")");
            }
          }
        }
      }
      // Also reached after a cancel, so observers see 1.0 even if some entries were not removed.
      setProgress(1.0);

      // Deletion finished
      finish();
    }
  }

  /**
   * Notify all observers that something has changed
   */
  private void notifyChange() {
    setChanged();
    notifyObservers();
  }

  /**
   * Set new progress state and notify it to all observers
   *
   * @param progress
   */
  private void setProgress(double progress) {
    this.progress = progress;
    notifyChange();
  }

  /**
   * Set the task finished and notify that event to all observers
   */
  private void finish() {
    this.state = 2; // Finished
    notifyChange();
  }
}
