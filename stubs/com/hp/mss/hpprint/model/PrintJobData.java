// Stand-in for the HP print SDK's PrintJobData: the item to print and the dialog options.
package com.hp.mss.hpprint.model;

import android.content.Context;
import android.print.PrintAttributes;

public class PrintJobData {
    private final PrintItem printItem;
    private boolean considerPrinterMargins;
    private PrintAttributes printDialogOptions;

    public PrintJobData(Context context, PrintItem printItem) {
        this.printItem = printItem;
    }

    public void setConsiderPrinterMargins(boolean considerPrinterMargins) {
        this.considerPrinterMargins = considerPrinterMargins;
    }

    public void setPrintDialogOptions(PrintAttributes printDialogOptions) {
        this.printDialogOptions = printDialogOptions;
    }

    public PrintItem getPrintItem() {
        return printItem;
    }

    // Kept so a test can read what the caller set; print does not use them.
    public boolean isConsiderPrinterMargins() {
        return considerPrinterMargins;
    }

    public PrintAttributes getPrintDialogOptions() {
        return printDialogOptions;
    }
}
