package com.zaltelio.tms.batch.scheduler;

import com.zaltelio.tms.batch.domain.TargetSchedule;
import com.zaltelio.tms.batch.job.constrants.JobParamConstrants;
import com.zaltelio.tms.common.util.StringUtils;
import com.zaltelio.tms.constrants.TargetStatus;

import java.util.List;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobParameters;

/**
 * 
 * <pre>
 *  schedule 실행 내용이 정의된 scheduler를 처리하기 위한 scheduler
 *
 * </pre>
 */
public class TargetingScheduler extends AbstractScheduler<TargetSchedule> {
    /*default logger Config*/
    private static Logger logger = LoggerFactory.getLogger(TargetingScheduler.class);

    /**
     * schedule 목록을 조회하여 target type별 job을 실행
     * @param context
     */
    @Override
    protected void scheduleExecute(JobExecutionContext context) {

        Map<String, Object> jobDataMap = context.getMergedJobDataMap();

        //get schedule list
        List<TargetSchedule> scheduleList = scheduleService.getScheduleList();
        if (logger.isDebugEnabled()) {
            logger.debug("Target ScheduleCount:{}", scheduleList.size());
        }

        //set shceduleTime
        long runTime = System.currentTimeMillis();

        // A schedule is handled only when its upper-cased target type is a key in the job data
        // map; that entry's value names the job to launch.
        for (TargetSchedule schedule : scheduleList) {
            if (!scheduleService.isRunning(schedule.getMsgId())
                    && jobDataMap.containsKey(schedule.getTargetType().toUpperCase())) {
                // The target-type entry is a String in the map, so it is also passed along as a
                // job parameter.
                String jobName = jobDataMap.get(schedule.getTargetType().toUpperCase()).toString();
                // Bucketed to 5 seconds, e.g. 1700000004999 / 5000 = 340000000; identical
                // parameters in one bucket are rejected by the existence check.
                jobDataMap.put(JobParamConstrants.REQ_TIME, runTime/5000);

                jobDataMap.put(JobParamConstrants.SEND_LIST_TABLE, StringUtils.getSendListTable(schedule.getPostId()));
                jobDataMap.put(JobParamConstrants.CHN_TYPE, schedule.getChannelType().getCode());
                jobDataMap.put(JobParamConstrants.POST_ID, schedule.getPostId());
                jobDataMap.put(JobParamConstrants.MSG_ID, schedule.getMsgId());
                jobDataMap.put(JobParamConstrants.TARGET_TYPE, schedule.getTargetType());
                jobDataMap.put(JobParamConstrants.DEDUPLICATION_YN, schedule.getDeduplicationYn());

                JobParameters jobParameters = getJobParametersFromJobMap(jobDataMap);
                logger.debug("jobName {}  MsgId {}", jobName, jobDataMap.get(JobParamConstrants.MSG_ID));

                boolean isExist = jobRepository.isJobInstanceExists(jobName, jobParameters);
                // Checked again after building parameters, since isRunning may have changed since
                // the loop guard.
                boolean isRunning = scheduleService.isRunning(schedule.getMsgId());

                if (!isExist && !isRunning) {
                    try {
                        // The flag and RU are set before launching so an overlapping trigger sees the
                        // message as running; the job's TargetingJobListener clears the flag and sets
                        // the final status when the job ends, the failure branch when the launch fails.
                        scheduleService.setRunning(schedule.getMsgId(), true);
                        scheduleService.updateScheduleStatus(schedule.getMsgId(), TargetStatus.RUNNING.getCode());
                        jobLauncher.run(jobLocator.getJob(jobName), jobParameters);
                    } catch (Exception e) {
                        logger.error("Could not execute job.", e);
                        scheduleService.updateScheduleStatus(schedule.getMsgId(), TargetStatus.ERROR.getCode());
                        scheduleService.setRunning(schedule.getMsgId(), false);
                        /*exception이 발생할 시 isRunning의 check도 삭제해
                         *진행이 중지되지 않도록 한다.
                         */
                    }
                } else {
                    logger.info("targeting job is already running : isExist {} isRunning {} MsgId {}", isExist, isRunning, schedule.getMsgId());
                }
            }
        }

    }

}
