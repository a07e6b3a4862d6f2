/*
 * First stage of a firmware update, posted by ProgramManager.startFirmwareUpdate: on the three
 * recognised board types it drives a GPIO line high, then schedules FirmwareUpdateFinishRunnable
 * 2000 ms later on the same handler. The fields pass unchanged to that second stage.
 */
package app.machine.model;

import app.gpio.GpioControl;
import device.util.SystemHelper;

import java.io.File;

/**
 * 固件升级前先设置 GPIO，延时后执行升级
 */
class FirmwareUpdateRunnable implements Runnable {
    final ProgramManager programManager;
    /**
     * True only with a downloaded, checked file; callers passing false give a null file and the
     * download URL as path.
     */
    final boolean verified;
    final boolean restart;
    final File file;
    final String path;

    FirmwareUpdateRunnable(ProgramManager programManager, boolean verified, boolean restart, File file, String path) {
        this.programManager = programManager;
        this.verified = verified;
        this.restart = restart;
        this.file = file;
        this.path = path;
    }

    @Override
    public void run() {
        if (SystemHelper.isMsm8953Board()) {
            GpioControl.exportGpioHigh("22");
        } else if (SystemHelper.isK518Device()) {
            GpioControl.setDriverHigh("gpio7_B5");
        } else if (SystemHelper.isYsta6212Device()) {
            GpioControl.setGpio9High(true);
        }
        programManager.handler.postDelayed(new FirmwareUpdateFinishRunnable(this), 2000);
    }
}
