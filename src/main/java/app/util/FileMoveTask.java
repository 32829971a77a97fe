/*
 * Runnable posted by DelayedFileMover that passes the mover's exporter and file list to
 * ExcelExporter.moveFiles.
 */
package app.util;

public class FileMoveTask implements Runnable {
    public final DelayedFileMover mover;

    public FileMoveTask(DelayedFileMover mover) {
        this.mover = mover;
    }

    @Override
    public void run() {
        ExcelExporter.moveFiles(this.mover.exporter, this.mover.files);
    }
}
