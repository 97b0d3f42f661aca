/*
 * Launches, for each row from scheduleService, the job named by the jobName entry with parameters
 * built from that row, and records the result in the row's status. A row whose PPostId differs
 * from its PostId and is not running is launched when its parameters form no existing job
 * instance. It is then set to SENDING, or to ERROR if the launch throws. A row whose two ids match
 * is set to COMPLETE instead.
 */
package com.zaltelio.tms.batch.scheduler;

import com.zaltelio.tms.batch.domain.OptmzSchedule;
import com.zaltelio.tms.batch.job.constrants.JobParamConstrants;
import com.zaltelio.tms.common.util.StringUtils;
import com.zaltelio.tms.constrants.StatusType;

import java.util.List;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobParameters;

/**
 * <pre>
 *  Manual Channel 형태의 scheduler 실행 내용이 정의된 scheduler를 처리하기 위한 scheduler
 *
 * </pre>
 *
 */


public class OptmzManualChnTargetScheduler extends AbstractScheduler<OptmzSchedule> {
    /*default logger Config*/
    private static Logger logger = LoggerFactory.getLogger(OptmzManualChnTargetScheduler.class);


     /**
     * schedule 목록을 조회하여 각 schedule의 job을 실행
     * @param context
     */
    @Override
    protected void scheduleExecute(JobExecutionContext context) {

        Map<String, Object> jobDataMap = context.getMergedJobDataMap();
        // Read once, so every row is launched under the same job name.
        String jobName = (String) jobDataMap.get(JOB_NAME);

        //get schedule list
        List<OptmzSchedule> scheduleList = scheduleService.getScheduleList();
        if (logger.isDebugEnabled()) {
                logger.debug("Manual Channel ScheduleCount:{}", scheduleList.size());
        }

        //set shceduleTime
        long runTime = System.currentTimeMillis();

        // runTime is taken once before the loop, so all rows of one trigger share REQ_TIME and
        // differ through POST_ID and the other row fields.
        for (OptmzSchedule schedule : scheduleList) {

            // A row with differing ids that is already running matches neither branch and is left
            // as it is.
            if (!schedule.getPPostId().equals(schedule.getPostId())
                    && !scheduleService.isRunning(schedule.getPostId())) {

                logger.info("schedule [{}]", schedule.toString());
                // Integer division makes 5-second buckets: 12,345 ms and 14,999 ms both give 2,
                // and 15,000 gives 3. A repeat trigger inside one bucket therefore builds equal
                // parameters, and the existence check skips it.
                jobDataMap.put(JobParamConstrants.REQ_TIME, runTime/5000);
                jobDataMap.put(JobParamConstrants.CHN_TYPE, schedule.getChannelType().getCode());

                // Each row overwrites the same keys; a null getter result replaces the old value
                // and is then dropped from the parameters.
                jobDataMap.put(JobParamConstrants.POST_ID, schedule.getPostId());
                jobDataMap.put(JobParamConstrants.SEND_LIST_TABLE, StringUtils.getSendListTable(schedule.getPostId()));
                jobDataMap.put(JobParamConstrants.P_POST_ID, schedule.getPPostId());
                jobDataMap.put(JobParamConstrants.SITE_ID, schedule.getSiteId());
                jobDataMap.put(JobParamConstrants.APP_GRP_ID, schedule.getAppGrpId());
                jobDataMap.put(JobParamConstrants.MSG_ID, schedule.getMsgId());

                jobDataMap.put(JobParamConstrants.OPTMZ_TARGET_TYEPE, schedule.getOptmzTargetType());
                jobDataMap.put(JobParamConstrants.STEP_APPROVAL_USE_YN, schedule.getStepApprovalUseYn());
                jobDataMap.put(JobParamConstrants.DEDUPLICATION_YN, schedule.getDeduplicationYn());


                JobParameters jobParameters = getJobParametersFromJobMap(jobDataMap);
                boolean isExist = jobRepository.isJobInstanceExists(jobName, jobParameters);

                if (!isExist) {

                    try {
                        jobLauncher.run(jobLocator.getJob(jobName), jobParameters);
                        // Set only after jobLauncher.run returns without throwing.
                        scheduleService.updateScheduleStatus(schedule.getPostId(),  StatusType.SENDING.getCode());
                    } catch (Exception e) {
                        logger.error("Could not execute job.", e);
                        scheduleService.updateScheduleStatus(schedule.getPostId(), StatusType.ERROR.getCode());
                    }
                }
            } else if(schedule.getPPostId().equals(schedule.getPostId())){ /*p.post.id와 post.id가 같으면 완료처리*/
                scheduleService.updateScheduleStatus(schedule.getPostId(), StatusType.COMPLETE.getCode());
            }
        }

    }

}
