/*
 * Defers the file move: run posts a FileMoveTask on the exporter's handler, which fires 90 seconds
 * later.
 */
package app.util;

import java.util.ArrayList;

public class DelayedFileMover implements Runnable {
    public final ExcelExporter exporter;
    public final ArrayList files;

    public DelayedFileMover(ExcelExporter exporter, ArrayList files) {
        this.exporter = exporter;
        this.files = files;
    }

    @Override
    public void run() {
        ExcelExporter.getHandler(exporter).postDelayed(new FileMoveTask(this), 90000);
    }
}
