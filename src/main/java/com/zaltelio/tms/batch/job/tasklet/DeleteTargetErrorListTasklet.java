/*
 * Clears the target error list in one of two ways on each run. When partitioning is enabled and a
 * truncate statement is configured, it truncates the partition for the previous calendar month by
 * putting that partition's name into the statement. Otherwise it runs the configured delete
 * statement. Both SQL strings come in through setters, and failures of either statement are only
 * logged, so the step returns FINISHED in every case.
 */
package com.zaltelio.tms.batch.job.tasklet;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

public class DeleteTargetErrorListTasklet implements Tasklet {

    private static final Logger log = LoggerFactory.getLogger(DeleteTargetErrorListTasklet.class);

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Value("#{config['use.db.partition']}")
    protected boolean useDbPartition;

    private String truncateTargetErrListSql;

    private String deleteTargetErrList;

    private final String PARTITION_NAME = "@@PARTITION_NAME@@";
    private final String PARTITION_PREFIX_NAME = "P_TARGET_ERROR_";

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {
        // When partitioning is on, truncateTargetErrListSql must be set, because a null value
        // makes length() throw here. An empty string falls through to the delete branch.
        if (useDbPartition && truncateTargetErrListSql.length() > 0) {

            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            String yearMonth = null;

            // Steps back one month. January rolls back to December of the year before, and a run
            // in month 3 gives month 2 of the same year.
            if (month == 1) {
                year--;
                month = 12;
            } else {
                month--;
            }

            // Zero-pads the month so the suffix is always year plus two month digits. Month 2
            // becomes "02", giving a partition name of P_TARGET_ERROR_ followed by the year and
            // "02".
            if (month < 10) {
                yearMonth = year + "0" + month;
            } else {
                yearMonth = year + "" + month;
            }

            try {
                log.info("Truncate fatigue list start");
                // Every @@PARTITION_NAME@@ in the configured statement is replaced with the
                // computed partition name.
                jdbcTemplate.update(truncateTargetErrListSql.replace(PARTITION_NAME, PARTITION_PREFIX_NAME + yearMonth));
                log.info("Truncate Success Partition Table : {} Partition Name : {}", "TMS_TARGET_ERROR_LIST", PARTITION_PREFIX_NAME + yearMonth);
                log.info("Truncate fatigue list end");
            } catch (Exception e) {
                log.error("delete fatigue list error", e);
            }
            return RepeatStatus.FINISHED;
        } else {
            try {
                log.info("DELETE TARGET ERROR LIST start");
                // Runs the delete once with no bind values, and logs the number of affected rows
                // it returns.
                int count = jdbcTemplate.update(deleteTargetErrList);
                log.info("DELETE Success TARGET ERROR LIST Table CNT : {} ", count);
                log.info("DELETE TARGET ERROR LIST end");
            } catch (Exception e) {
                log.error("delete target error list error", e);
            }
            return RepeatStatus.FINISHED;
        }

    }

    public void setTruncateTargetErrListSql(String truncateTargetErrListSql) {
        this.truncateTargetErrListSql = truncateTargetErrListSql;
    }

    public void setDeleteTargetErrList(String deleteTargetErrList) {
        this.deleteTargetErrList = deleteTargetErrList;
    }
}
