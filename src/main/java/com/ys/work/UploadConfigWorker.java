/*
 * Worker that calls ProgramManager.requestAuth(true) when the time stored under
 * "LastReqMachineConfigTime" in KeyValueStorage is at least 20 hours from now. After that check it
 * always re-enqueues itself with a random delay of roughly 19 to 25 hours. This worker only reads
 * the stored time.
 */
package com.ys.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ys.lib_persistence.keyValue.core.KeyValueStorage;

import app.machine.model.ProgramManager;

import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class UploadConfigWorker extends Worker {
    private Context context = null;

    public UploadConfigWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        System.out.println("ys-- currentThread " + Thread.currentThread().getName());
        Calendar current = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        long lastTime = -1;
        try {
            // A missing key or a read failure leaves -1, which is far from any current time and so
            // forces the request.
            lastTime = KeyValueStorage.getLong("LastReqMachineConfigTime", -1);
        } catch (Exception e) {

        }
        // 20 * 60 * 60 * 1000 is 72,000,000 ms and fits in an int; because of Math.abs, a stored
        // time 20 or more hours in the future also triggers the request.
        if (Math.abs(System.currentTimeMillis() - lastTime) >= 20 * 60 * 60 * 1000) {
            ProgramManager.getInstance().requestAuth(true);
        }

        Random random = new Random();
        // hourOfDay is an offset of 20 to 24 hours added to now, and the minute is then replaced.
        // At 14:50, an offset of 22 with minute 5 gives 12:05 next day, a delay of 21 h 15 min;
        // overall the delay spans 19 h 01 min to 24 h 59 min.
        int hourOfDay = 20 + random.nextInt(5);
        int minute = random.nextInt(60);
        target.add(Calendar.HOUR_OF_DAY, hourOfDay);
        target.set(Calendar.MINUTE, minute);
        long timeDiff = target.getTimeInMillis() - current.getTimeInMillis();

        WorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(UploadConfigWorker.class)
                .setInitialDelay(timeDiff, TimeUnit.MILLISECONDS)
                .addTag("UploadConfig")
                .build();
        WorkManager.getInstance(context).enqueue(uploadWorkRequest);
        return Result.success();
    }
}
