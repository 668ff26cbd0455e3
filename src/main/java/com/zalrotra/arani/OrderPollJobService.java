package com.zalrotra.arani;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class OrderPollJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Ensure persistent Foreground Service is initialized
        MainActivity.startBackgroundNotificationService(this);

        // Arm the next alarm wakeup in 12 seconds
        OrderNotificationService.scheduleNextAlarmWakeup(this, 12000);

        // Fire immediate poll in background to guarantee immediate alerts
        new Thread(new Runnable() {
            @Override
            public void run() {
                OrderNotificationService.pollServerOnce(OrderPollJobService.this);
                // false means no retry. The next periodic run or an alarm polls again.
                jobFinished(params, false);
            }
        }).start();

        // Returning true keeps the job open until jobFinished runs on the worker thread.
        return true; // Still running in background
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Asks JobScheduler to retry under the job's backoff policy when the system stops the job
        // early.
        return true; // Reschedule periodic job
    }
}
