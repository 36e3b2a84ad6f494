/*
 * Stops a still-running LE scan when the scanner's timeout fires, and always clears the scanning
 * flag.
 */
package unnamed;

class ScanTimeoutTask implements Runnable {
    private final BleDeviceScanner scanner;

    ScanTimeoutTask(BleDeviceScanner scan){this.scanner = scan;}

    public void run() {
        if(scanner.scanning)
        {
            scanner.bluetoothAdapter.stopLeScan(scanner.scanCallback);
        }
        scanner.scanning=false;

    }
}
