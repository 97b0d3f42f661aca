/*
 * Brackets a manual channel optimization job. Before the job it registers target servers for the
 * post, message and channel type taken from the job parameters. After the job it either registers
 * schedule info and marks the post's schedule complete, or marks it as error. Both callbacks read
 * the same three parameters, so the setup and the final status refer to the same post.
 */
package com.zaltelio.tms.batch.job.listener;

import com.zaltelio.tms.batch.domain.OptmzSchedule;
import com.zaltelio.tms.batch.job.constrants.JobParamConstrants;
import com.zaltelio.tms.batch.service.OptmzChannelService;
import com.zaltelio.tms.batch.service.ScheduleService;
import com.zaltelio.tms.constrants.StatusType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.beans.factory.annotation.Autowired;

public class OptmzManualChannelJobListener implements JobExecutionListener {

    private static final Logger log =
            LoggerFactory.getLogger(OptmzManualChannelJobListener.class);

    @Autowired
    private OptmzChannelService optmzManualChannelService;

    @Autowired
    private ScheduleService<OptmzSchedule> optmzManualChnTargetScheduleService;

    @Override
    public void beforeJob(JobExecution jobExecution) {
        log.info("Start jobName: {} ,param:[{}]",
                jobExecution.getJobConfigurationName(),
                jobExecution.getJobParameters().toProperties());

        String postId = jobExecution.getJobParameters().getString(JobParamConstrants.POST_ID);
        String msgId = jobExecution.getJobParameters().getString(JobParamConstrants.MSG_ID);
        String channelType = jobExecution.getJobParameters().getString(JobParamConstrants.CHN_TYPE);
        optmzManualChannelService.insertTargetServer(postId, msgId, channelType);
    }

    @Override
    public void afterJob(JobExecution jobExecution) {
        log.info("End jobName:{}, status:{}, param:[{}]",
                jobExecution.getJobConfigurationName(),
                jobExecution.getStatus(),
                jobExecution.getJobParameters().toProperties());

        String postId = jobExecution.getJobParameters().getString(JobParamConstrants.POST_ID);
        String msgId = jobExecution.getJobParameters().getString(JobParamConstrants.MSG_ID);
        String channelType = jobExecution.getJobParameters().getString(JobParamConstrants.CHN_TYPE);

        // Only COMPLETED counts as success; FAILED, STOPPED or any other status sets the error
        // code, and no schedule info is registered.
        if(jobExecution.getStatus() == BatchStatus.COMPLETED){

            // The step approval flag is read only on success and passed to schedule registration
            // unchanged, so it may be null.
            String stepApprovalUseYn = jobExecution.getJobParameters().getString(JobParamConstrants.STEP_APPROVAL_USE_YN);

            log.info("optmz schedule regist STEP_APPROVAL_USE_YN : {}", stepApprovalUseYn);
            // Registration runs before the status update; if it throws, the schedule status is
            // left unchanged.
            optmzManualChannelService.registScheduleInfo(postId, msgId, channelType, stepApprovalUseYn);

            log.info("optmz schedule regist");
            optmzManualChnTargetScheduleService.updateScheduleStatus(postId, StatusType.COMPLETE.getCode());
        }else {
            log.error("optmz schedule error");
            optmzManualChnTargetScheduleService.updateScheduleStatus(postId, StatusType.ERROR.getCode());
        }
    }

}
