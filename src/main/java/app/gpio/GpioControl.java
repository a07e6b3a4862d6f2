/*
 * Drives GPIO lines and /proc/driver entries by piping shell commands into a root shell. For
 * driver entries it also writes the value directly from this process. writeShellCommand opens a
 * fresh shell through openShell, writes one command, closes its input and waits for it to exit,
 * printing any error instead of throwing. The export helpers write the pin number to the sysfs
 * export file and sleep 300 ms so the gpio directory can appear. They then set the direction
 * together with the starting level. Each public setter reports its result as a boolean.
 */
package app.gpio;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class GpioControl {

    /**
     * Each call starts a new shell process, and the command runs when the shell reads it. No
     * newline is appended; the shell gets end of input when the streams close.
     */
    private static void writeShellCommand(String cmd) {
        try {
            //以root执行,调用系统shell
            Process su = openShell();
            OutputStream outputStream = su.getOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
            dataOutputStream.writeBytes(cmd);
            dataOutputStream.flush();
            // Closing the shell's input is what lets it finish; without this, waitFor could block
            // indefinitely.
            dataOutputStream.close();
            outputStream.close();
            su.waitFor();
            su.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean fileExists(File f) {
        if (f.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public static Process openShell() {
        Process su = null;
        try {
            // The "ubiot" binary is used only if it exists in one of these two locations;
            // otherwise plain "su" is run.
            if (fileExists(new File("/system/bin/ubiot")) || fileExists(new File("/system/xbin/ubiot"))) {
                su = Runtime.getRuntime().exec("ubiot");
            } else {
                su = Runtime.getRuntime().exec("su");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null if both exec calls fail; writeShellCommand then catches the NullPointerException.
        return su;
    }

    public static boolean exportGpioHigh(String pin) {
        // For example pin "17" gives "echo 17 > /sys/class/gpio/export" and the direction path
        // /sys/class/gpio/gpio17/direction.
        String cmd = "echo " + pin + " > " + "/sys/class/gpio/export";
        String pin_gpio = "/sys/class/gpio/gpio" + pin;
        String cmd_direction = "echo high > " + pin_gpio + "/direction";
        writeShellCommand(cmd);
        try {
            // Gives the kernel time to create the gpioN directory after export; if it still has
            // not appeared, the method returns false.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Only the directory's existence decides the result; true does not confirm that the
        // direction write took effect.
        if (new File(pin_gpio).exists()) {
            writeShellCommand(cmd_direction);
            return true;
        }
        return false;
    }

    public static boolean setDriverHigh(final String driver) {
        String driverPath = "/proc/driver/" + driver;
        // For example driver "foo" targets /proc/driver/foo.
        String cmdStr = "echo 0x01" + " > " + driverPath;
        try {
            File file = new File(driverPath);
            boolean bExist;
            bExist = file.exists();
            Log.d("dana MainActivity", "gpio_output_highQiay exists: " + bExist);
            if (bExist) {
                writeShellCommand(cmdStr);
            }
        } catch (Exception e) {
            Log.e("dana MainActivity", "gpio_output_highQiay Exception e: " + e);
        }

        // The value goes through the root shell when the entry exists and is also written
        // directly. The returned boolean reflects only the direct write, so it is false whenever
        // this process cannot open the path.
        return writeTextFile(driverPath, "0x01\n");
    }

    public static boolean setGpio9High(boolean hasNTCIso) {
        String pin_gpio_9 = "/sys/class/gpio/gpio9/value";
        String cmdStr = "echo 1" + " > " + pin_gpio_9;
        writeShellCommand("echo 9 > /sys/class/gpio/export");
        try {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Direction "out" is written only when hasNTCIso is true; otherwise the pin keeps
            // whatever direction it already has.
            if(hasNTCIso) {
                writeShellCommand("echo out > /sys/class/gpio/gpio9/direction");
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            File file = new File(pin_gpio_9);
            boolean bExist = file.exists();
            Log.d("dana MainActivity", "gpio_output_highYiSheng exists: " + bExist);
            // False is returned only when the value file is missing; true means the command was
            // issued, not that the level changed.
            if (bExist) {
                writeShellCommand(cmdStr);
            } else {
                if (new File("/sys/class/gpio/gpio9/value").exists()) {
                    writeShellCommand(cmdStr);
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("dana MainActivity", "gpio_output_highYiSheng Exception e: " + e);
            return false;
        }
        return true;
    }

    public static boolean exportGpioLow(String pin) {
        String cmd = "echo " + pin + " > " + "/sys/class/gpio/export";
        String pin_gpio = "/sys/class/gpio/gpio" + pin;
        String cmd_direction = "echo low > " + pin_gpio + "/direction";
        writeShellCommand(cmd);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (new File(pin_gpio).exists()) {
            writeShellCommand(cmd_direction);
            return true;
        }
        return false;
    }

    public static boolean setDriverLow(final String driver) {

        String driverPath = "/proc/driver/" + driver;
        String cmdStr = "echo 0x00" + " > " + driverPath;
        File file = new File(driverPath);
        boolean bExist = file.exists();
        Log.d("dana MainActivity", "gpio_output_lowQiay exists: " + bExist);
        if (bExist) {
            writeShellCommand(cmdStr);
        }
        // Same two-path write as setDriverHigh, but without a try block around the existence
        // check.
        return writeTextFile(driverPath, "0x00\n");
    }

    public static boolean setGpio9Low(boolean hasNTCIso) {
        String pin_gpio_9 = "/sys/class/gpio/gpio9/value";
        String cmdStr = "echo 0" + " > " + pin_gpio_9;
        writeShellCommand("echo 9 > /sys/class/gpio/export");
        try {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(hasNTCIso) {
                writeShellCommand("echo out > /sys/class/gpio/gpio9/direction");
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            File file = new File(pin_gpio_9);
            boolean bExist = file.exists();
            Log.d("dana MainActivity", "L gpio_output_lowYiSheng exists: " + bExist);
            if (bExist) {
                // Unlike setGpio9High, this path always sets direction "out" before writing 0,
                // whatever hasNTCIso is.
                writeShellCommand("echo out > /sys/class/gpio/gpio9/direction");
                writeShellCommand(cmdStr);
            } else {
                if (new File("/sys/class/gpio/gpio9/value").exists()) {
                    writeShellCommand("echo out > /sys/class/gpio/gpio9/direction");
                    writeShellCommand(cmdStr);
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("dana MainActivity", "gpio_output_lowYiSheng Exception e: " + e);
            return false;
        }
        return true;
    }

    public static boolean writeTextFile(String filePath, final String txt) {
        // The stream is closed by try-with-resources; any failure, such as a permission error,
        // yields false.
        try (OutputStream outputStream = new FileOutputStream(filePath)) {
            outputStream.write(txt.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
