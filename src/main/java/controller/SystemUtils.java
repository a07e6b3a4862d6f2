/*
 * Static helpers for an Android app, grouped into file deletion, package and process queries,
 * storage path lookup, file reading and a connectivity check. Storage helpers build on each other:
 * findSdCardPath picks a storage root, buildFilePath joins that root with a directory and file
 * name, and readFirstLine uses buildFilePath. readMachineId reads that first line, checks it with
 * xorChecksum and extractBetween, and returns one field from it. Package and process queries call
 * PackageManager or ActivityManager directly and share no state, so any method can be called at
 * any time.
 */
package controller;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

public class SystemUtils {

    // Deletes the path recursively, keeping files whose names end with one of filterText.
    // Succeeds whenever no exception was thrown.
    public static boolean deleteExcept(String path, String[] filterText) {
        // A null path returns false before any File is created, so nothing on disk is touched.
        if (path == null) {
            return false;
        }

        boolean isSuccess = false;
        try {
            deleteFileExcept(new File(path), filterText);
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Children are handled first because a directory can only be deleted once it is empty. A kept
     * or undeletable entry makes this return false and leaves its parent directory in place; its
     * siblings are still handled.
     */
    private static boolean deleteFileExcept(File file,
                                            String[] filterText) {
        if ((file == null) || (!file.exists())) {
            return false;
        }
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                deleteFileExcept(new File(file, children[i]), filterText);
            }
        }
        // The name is tested only after the recursion, so a directory whose own name is kept still
        // has its non-matching children deleted.
        if (endsWithAny(file.getName(), filterText)) {
            return false;
        } else {
            return file.delete();
        }
    }

    /**
     * A single File.delete call, so a non-empty directory is not removed and false is returned.
     * Null, missing or throwing paths also give false.
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }

        try {
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }

            return file.delete();

        } catch (Exception e) {

            return false;
        }
    }

    /**
     * Any exception, including an unknown package, is swallowed and gives null. Flags 0 request no
     * extra sections.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        if(TextUtils.isEmpty(packageName)){
            return null;
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        }catch (Exception e){}
        return  packageInfo;
    }

    /**
     * Needs data to start with start and end with end. It returns the text after the last "|" up
     * to the last occurrence of end, for example "AAA|x|97BBB" gives "97". It returns null when
     * end does not come after that "|".
     */
    private static String extractBetween(String data, String start, String end) {
        if(!(data != null && data.startsWith(start) && data.endsWith(end))){
            return null;
        }

        int index1 = data.lastIndexOf("|");
        int index2 = data.lastIndexOf(end);
        if (index2 <= index1) {
            return null;
        }
        return data.substring(index1 + 1, index2);
    }

    /**
     * @param text 原始文字
     * @return the sum of the character codes as a string, or "" for null or empty text
     */
    public static String charSum(String text) {
        String result = "";
        if (text == null || text.isEmpty()) {
            return result;
        }

        // The int sum of UTF-16 code units, for example "AB" gives 65 + 66 = 131, returned as
        // "131".
        int sum = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sum = sum + c;
        }

        result = String.valueOf(sum);
        return result;
    }

    /**
     * XORs every byte of text, encoded with the platform default charset, into the first byte.
     */
    private static String xorChecksum(String text) {
        byte[] bytes = text.getBytes();
        byte checksum = bytes[0];
        for (int i = 1; i < bytes.length; i++) {
            checksum = (byte) (checksum ^ bytes[i]);
        }
        // The byte is signed, so the decimal result lies between -128 and 127. For example, "|a|"
        // is 124 ^ 97 ^ 124, which gives "97".
        return String.valueOf(checksum);
    }

    /**
     * Returns "/mnt/sdcard" when that directory exists. Otherwise it returns a mount point parsed
     * from the output of the mount command, or "" when nothing is found.
     */
    public static String findSdCardPath() {
        String sdCard = "";
        try {
            // find internal storage
            File file = new File("/mnt/sdcard");
            if (file.exists() && file.isDirectory()) {
                // is exist & a directory.
                sdCard = "/mnt/sdcard";
                return sdCard;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Process process = null;
        try {
            // otherwise take the last fat mount point from the mount table
            process = Runtime.getRuntime().exec("mount");
            InputStream inputStream = process.getInputStream();

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            // Lines containing "secure" or "asec" are skipped. Each remaining line with "fat"
            // overwrites sdCard, so the last match wins. For example, "dev /storage/ext vfat rw"
            // yields "/storage/ext".
            while ((line = bufferedReader.readLine()) != null) {
                if (!line.contains("secure")) {
                    if (!line.contains("asec")) {
                        if (line.contains("fat")) {
                            String[] arr = line.split(" ");
                            if (arr != null && arr.length > 1) {
                                sdCard = arr[1];
                            }
                        }
                    }
                }
            }
            bufferedReader.close();
            // Still "" when no line matched, and buildFilePath then prepends nothing.
            return sdCard;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // also closes the process's streams, when a read threw before the reader was closed
            if (process != null) {
                process.destroy();
            }
        }
        return sdCard;
    }

    /**
     * Prefixes dirPath with the storage root unless it already starts with it, and ensures exactly
     * the needed slashes. For example, root "/mnt/sdcard", dir "/MachineData/Server" and file
     * "Machine.txt" give "/mnt/sdcard/MachineData/Server/Machine.txt". It returns null if either
     * argument is empty.
     */
    public static String buildFilePath(String dirPath, String fileName){
        if(TextUtils.isEmpty(dirPath) || TextUtils.isEmpty(fileName)){
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        String sdCardPath = SystemUtils.findSdCardPath();
        // When the root is "", every dirPath starts with it, so the path is only dir and file
        // joined, with a leading "/" added.
        if(!dirPath.startsWith(sdCardPath)){
            stringBuilder.append(sdCardPath);
        }
        if(!stringBuilder.toString().endsWith("/") && !dirPath.startsWith("/")){
              stringBuilder.append("/");
        }
        stringBuilder.append(dirPath);
        if(!stringBuilder.toString().endsWith("/")){
            stringBuilder.append("/");
        }
        stringBuilder.append(fileName);
        return stringBuilder.toString();
    }

    /**
     * Returns null for an empty path, a missing file or a directory. Otherwise it returns the
     * file's lines joined together.
     */
    public static String readFile(String filePath) {
        if(TextUtils.isEmpty(filePath)){
            return null;
        }
        StringBuffer content = new StringBuffer();
        File file = new File(filePath);
        if (file.exists() && !file.isDirectory()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String tempString = null;
                while ((tempString = reader.readLine()) != null) {
                    // readLine strips line terminators and none are added back, so "a\nb" comes
                    // back as "ab".
                    content.append(tempString);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("file", "readFile FileNotFoundException e: " + e);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("file", "readFile IOException e: " + e);
            } catch (Exception e) {

            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            // After a read error this returns whatever was appended before it, possibly "".
            return content.toString();
        } else {
            Log.e("file", "readFile return.");
            return null;
        }
    }


    /**
     * Returns the first line whose trimmed length exceeds five characters, itself trimmed. It
     * returns null for empty arguments or a file that is missing or not a regular file.
     */
    private static String readFirstLine(String dirPath, String fileName) {
        if(TextUtils.isEmpty(dirPath) || TextUtils.isEmpty(fileName)){
            return null;
        }
        String path = buildFilePath(dirPath, fileName);
        if(TextUtils.isEmpty(path)){
            return null;
        }
        StringBuilder content = new StringBuilder();
        BufferedReader reader = null;
        try {
            File fileForRead = new File(path);
            if (!fileForRead.exists() || !fileForRead.isFile()) {
                return null;
            }
            reader = new BufferedReader(new FileReader(fileForRead));
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                // Blank lines and lines of five or fewer visible characters are skipped, so short
                // padding lines before the data are ignored.
                if ((!TextUtils.isEmpty(tempString.trim())) && tempString.trim().length() > 5) {
                    content.append(tempString);
                    break;
                }
            }
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // "" when no line qualified or reading failed.
        return content.toString().trim();
    }

    /**
     * Expects the first long line of Machine.txt to have the form AAA|f1|f2|...|checksumBBB. It
     * returns null if the file is missing or that frame is absent. It returns "0000000000" if the
     * checksum fails or there are fewer than four "|"-separated parts, and otherwise the trimmed
     * first field.
     */
    static public String readMachineId(){
        String str = readFirstLine("/MachineData/Server", "Machine.txt");
        if (str == null) {
            return null;
        }
        if (!(str.startsWith("AAA") && str.endsWith("BBB") && str.contains("|"))) {
            return null;
        }
        // The checksummed span runs from the first "|" through the last "|", with both bars
        // included.
        String machineData = str.substring(str.indexOf("|"),str.lastIndexOf("|") + 1);
        String checkSum = SystemUtils.xorChecksum(machineData);
        String storedChecksum = SystemUtils.extractBetween(str, "AAA", "BBB");
        // The stored checksum is the text between the last "|" and "BBB", compared as a decimal
        // string such as "-3".
        if (!checkSum.equals(storedChecksum)) {
            str = null;
        }

        if (TextUtils.isEmpty(str)) {
            return "0000000000";
        } else {
            // For example, "AAA|id|v2|cBBB" splits into AAA, id, v2 and cBBB, four parts, and
            // returns "id".
            String[] value = str.split("\\|");
            if (value != null && value.length >= 4) {
                return value[1].trim();
            }
        }

        return "0000000000";
    }

    /**
     * Any exception, such as an unknown package, gives null instead of the process name.
     */
    public static String getProcessName(Context context, String packageName) {
        if(TextUtils.isEmpty(packageName)){
            return null;
        }
        String name = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            name = packageInfo.applicationInfo.processName;
        }catch (Exception e){}

        return  name;
    }

    /**
     * Returns the class name of the first running service whose class name starts with classPrefix.
     * @param context
     * @param classPrefix
     * @return the class name, or null if none is running
     */
    public static String findRunningServiceName(Context context, String classPrefix){
        // Integer.MAX_VALUE asks for every running service. This matches by prefix, unlike
        // isServiceRunning, which needs an exact class name.
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = mActivityManager.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().startsWith(classPrefix)) {
                return runningService.get(i).service.getClassName();
            }
        }
        return null;
    }

    /**
     * Reads this app's own package; -1 signals a null context or a lookup failure.
     */
    public static int getVersionCode(Context context) {
        if (context == null) {
            return -1;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                return packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same lookup as getVersionCode; null signals a null context or a lookup failure.
     */
    public static String getVersionName(Context context) {
        if (context == null) {
            return null;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                return packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any exception counts as not installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if(TextUtils.isEmpty(packageName)){
            return false;
        }

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        }catch (Exception e){}
        return  packageInfo != null;
    }

    /**
     * Exact, case-sensitive match on process name against the running app processes.
     */
    public static boolean isProcessRunning(Context context, String processName) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcList = activityManager
                .getRunningAppProcesses();
        for (int i = 0; i < runningProcList.size(); i++) {
            if (runningProcList.get(i).processName.equals(processName)) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }

    // 判断进程是否在后台运行着
    public static boolean isProcessBackground(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = am.getRunningAppProcesses();

        // Only the first process with this name is examined.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcessInfoList) {
            if (appProcess.processName.equals(processName)) {
                int importance = appProcess.importance;

                // Foreground and visible importance count as not background; any other importance
                // returns true.
                return !((importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                        || (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE));
            }
        }

        // A process that is not running is also reported as background.
        return true;
    }

    /**
     * Returns false for an empty name, a null array or an empty array. For example, "log.txt" with
     * {".txt"} gives true.
     */
    private static boolean endsWithAny(String name, String[] filterText){
        if(TextUtils.isEmpty(name)){
            return false;
        }

        if(filterText == null){
            return false;
        }

        boolean result = false;
        for(int i = 0; i < filterText.length; i++){
            if(name.endsWith(filterText[i])){
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Returns true as soon as any network reports connected. It first checks connected and
     * available, then checks for CONNECTED state alone.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo networkInfo : info) {
                    if (networkInfo.isConnected() && networkInfo.isAvailable()) {
                        return true;
                    }
                }
            }

            // API 21 and later
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and later, every Network is queried for its NetworkInfo, and null
                // infos or states are skipped.
                Network[] networks = connectivity.getAllNetworks();
                for (Network network : networks) {
                    NetworkInfo netInfo = connectivity.getNetworkInfo(network);
                    if (netInfo != null) {
                        NetworkInfo.State netState = netInfo.getState();
                        if (netState != null) {
                            if (netState.equals(NetworkInfo.State.CONNECTED))
                                return true;
                        }
                    }
                }
            } else {
                // before API 21
                NetworkInfo[] netInfoArr = connectivity.getAllNetworkInfo();
                if (netInfoArr != null) {
                    for (NetworkInfo netInfo : netInfoArr) {
                        NetworkInfo.State netState = netInfo.getState();
                        if (netState != null) {
                            if (netState.equals(NetworkInfo.State.CONNECTED))
                                return true;
                        }
                    }
                }
            }

        }
        return false;
    }

    /**
     * A null or empty process list gives false. Otherwise the result is an exact name match, like
     * isProcessRunning.
     */
    public static boolean hasRunningProcess(Context context, String processName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> pids = activityManager.getRunningAppProcesses();
        boolean isAppRunning = false;
        if (pids != null) {
            int size = pids.size();
            if (size <= 0) {
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo info : pids) {
                if (info.processName.equals(processName)) {
                    isAppRunning = true;
                    break;
                }
            }
        }
        return isAppRunning;
    }

    /**
     * Exact class-name match over all running services.
     */
    public static boolean isServiceRunning(Context context, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> servicesList = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        Iterator<ActivityManager.RunningServiceInfo> l = servicesList.iterator();
        while (l.hasNext()) {
            ActivityManager.RunningServiceInfo si = l.next();
            if (si.service.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public static boolean isSystemApp(Context context, String packageName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo == null) {
                return false;
            }
            ApplicationInfo info = packageInfo.applicationInfo;
            // True when the FLAG_SYSTEM bit is set. Any exception, such as an unknown package,
            // falls through to false.
            return ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        } catch (Exception e) {
        }

        return false;
    }

}
