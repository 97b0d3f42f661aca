/*
 * Splits an inclusive id range into consecutive fixed-width chunks, one ExecutionContext per chunk
 * keyed partition0, partition1 and so on, each holding partition.min.value and partition.max.value
 * for a worker step. Bounds come from the setters, or, for any bound left null, from a query run
 * with the schedule id that must return MIN_ID and MAX_ID columns.
 */
package com.zaltelio.tms.batch.job.partition;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.partition.support.Partitioner;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * <pre>
 *
 * MinMaxRangePartitioner
 * min ~ max id 범위를 일정 크기의 구간으로 나누어 파티션 생성
 *
 * </pre>
 */
public class MinMaxRangePartitioner implements Partitioner {

    private static Logger logger = LoggerFactory.getLogger(MinMaxRangePartitioner.class);

    private static final int PARTITOINS_PER_NODE = 5;
    private static final int MIN_COUNT_PER_NODE = 100;

    private Long minId;
    private Long maxId;
    private Long scheduleId;

    private String sql;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public Map<String, ExecutionContext> partition(int gridSize) {
        if(maxId == null || minId == null) {
            logger.info("maxId:{}, minId:{}", maxId, minId);
            // Without both sql and scheduleId nothing is queried, and a still-null bound then
            // throws at the subtraction below.
            if(sql != null && scheduleId != null) {
                Map<String, Object> map = jdbcTemplate.queryForMap(sql, new Object[] {scheduleId});
                if(minId == null)
                    minId = Long.parseLong(map.get("MIN_ID").toString());
                if(maxId == null)
                    maxId = Long.parseLong(map.get("MAX_ID").toString());
                logger.info("jdbc select [maxId:{}, minId:{}]", maxId, minId);
            }
        }

        long targetSize = maxId - minId;
        // Width is range / (gridSize * 5) + 1, raised to at least 100. E.g. min 1, max 500,
        // gridSize 5: 499 / 25 + 1 = 20, raised to 100. A gridSize of 0 throws
        // ArithmeticException.
        long targetSizePerNode = targetSize / (gridSize * PARTITOINS_PER_NODE) + 1 ;

        if(targetSizePerNode <= MIN_COUNT_PER_NODE) targetSizePerNode = MIN_COUNT_PER_NODE;
        logger.info("gridSize :{}, targetSize:{}, targetSizePerNode:{}",
                gridSize, targetSize, targetSizePerNode);

        Map<String, ExecutionContext> result = new HashMap<String, ExecutionContext>();

        int number = 0;

        long start = minId;
        long end = start + targetSizePerNode - 1;

        // With min 1, max 500 and width 100 this yields five chunks, 1-100 through 401-500; the
        // last end is clamped to maxId, and maxId below minId yields no partitions.
        while (start <= maxId) {
            ExecutionContext value = new ExecutionContext();
            result.put("partition" + number, value);

            if (end >= maxId) {
                end = maxId;
            }

            value.putLong("partition.min.value", start);
            value.putLong("partition.max.value", end);

            start += targetSizePerNode;
            end += targetSizePerNode;
            number++;
        }

        logger.info("execution partition:{}", result.toString());

        return result;
    }

    public void setMaxId(Long maxId) {
        this.maxId = maxId;
    }

    public void setMinId(Long minId) {
        this.minId = minId;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setScheduleId(Long scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * Runs the 1..500 example with gridSize 5; the result is only logged.
     */
    public static void main(String args[]) {
        MinMaxRangePartitioner partitioner  = new MinMaxRangePartitioner();
        partitioner.setMinId(1l);
        partitioner.setMaxId(500l);
        partitioner.partition(5);
    }
}
