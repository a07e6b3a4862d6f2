/*
 * Second stage of a firmware update, posted by FirmwareUpdateRunnable 2000 ms after it drove a
 * board-specific GPIO line high. It drives the same line low, then starts the update described by
 * the first stage's fields.
 */
package app.machine.model;

import app.gpio.GpioControl;
import device.util.SystemHelper;

class FirmwareUpdateFinishRunnable implements Runnable {
    final FirmwareUpdateRunnable updateRunnable;

    FirmwareUpdateFinishRunnable(FirmwareUpdateRunnable firmwareUpdateRunnable) {
        this.updateRunnable = firmwareUpdateRunnable;
    }

    @Override
    public void run() {
        if (SystemHelper.isMsm8953Board()) {
            GpioControl.exportGpioLow("22");
        } else if (SystemHelper.isK518Device()) {
            GpioControl.setDriverLow("gpio7_B5");
        } else if (SystemHelper.isYsta6212Device()) {
            GpioControl.setGpio9Low(false);
        }

        // A verified download is installed from the file, with a reboot when restart is set. An
        // unverified request goes through the path only when restart is false, and unverified with
        // restart starts no update.
        if (updateRunnable.verified) {
            if (updateRunnable.restart) {
                SystemHelper.updateAndReboot(updateRunnable.programManager.context, updateRunnable.file.getAbsolutePath());
            } else {
                SystemHelper.upgradeFirmware(true, updateRunnable.programManager.context, updateRunnable.file.getAbsolutePath());
            }
        } else if (!updateRunnable.restart) {
            SystemHelper.upgradeFirmware(false, updateRunnable.programManager.context, updateRunnable.path);
        }
    }
}
