/*
 * Schedules a periodic JobScheduler job that targets this same service as soon as the service is
 * created, while the job callbacks themselves do no work.
 */
package com.seltevo.vkeeper;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TabService extends JobService {
    private final Logger logger = LoggerFactory.getLogger(TabService.class);


    @Override
    public void onCreate() {
        super.onCreate();
        logger.error("TabService is oncreate");
        startJobSheduler();
        logger.error("startJobSheduler is start");
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        // Returning false reports the job as already finished, so no work keeps running for it.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {

        // Returning false asks the system not to reschedule this run after it is stopped.
        return false;
    }

    public void startJobSheduler() {
        try {

            int id = 1;
            // The fixed job id of 1 means each schedule call replaces the previous job instead of
            // adding another; exceptions are only printed.
            JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(getPackageName(),
                    TabService.class.getName()));
            // The period is given in milliseconds.
            builder.setPeriodic(500);

            JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
