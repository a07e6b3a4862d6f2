/*
 * WorkManager worker whose only job is to keep a daily schedule alive. Each run enqueues a new
 * one-time DailyWorker request tagged "DailyWorker", delayed until the next 05:00:00 local time,
 * and then reports success.
 */
package com.ys.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class DailyWorker extends Worker {
    private Context context = null;

    public DailyWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        Calendar current = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        int hourOfDay = 5;
        int minute = 0;
        int second = 0;
        // MILLISECOND is left unchanged, so the target keeps the current millisecond.
        target.set(Calendar.HOUR_OF_DAY, hourOfDay);
        target.set(Calendar.MINUTE, minute);
        target.set(Calendar.SECOND, second);
        // If today's 05:00:00 has already passed, the target moves a day ahead; a run at 07:30
        // gives 05:00 tomorrow, a delay of 21.5 hours.
        if (target.before(current)) {
            target.add(Calendar.HOUR_OF_DAY, 24);
        }
        long timeDiff = target.getTimeInMillis() - current.getTimeInMillis();

        WorkRequest dailyWorkRequest = new OneTimeWorkRequest.Builder(DailyWorker.class)
                .setInitialDelay(timeDiff, TimeUnit.MILLISECONDS)
                .addTag("DailyWorker")
                .build();
        WorkManager.getInstance(context).enqueue(dailyWorkRequest);
        return Result.success();
    }
}
