/*
 * Holds one Schedule's settings for a batch optimization job as a mutable bean whose setters
 * return this so values can be chained, e.g. new OptmzSchedule().setPostId(p).setFatigue(3).
 * Lombok's @Data adds toString, equals and hashCode, and skips the getters and setters already
 * written here because methods of those names exist. With callSuper = false, equals and hashCode
 * compare only fields declared in this class, so two objects that differ only in inherited
 * Schedule fields count as equal.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class OptmzSchedule extends Schedule {

    /**
     * String keys whose values spell their own names; they are plain constants and are not read
     * anywhere in this class.
     */
    public static final String P_POST_ID = "P_POST_ID";
    public static final String TARGET_TYPE = "TARGET_TYPE";
    public static final String JOB_STATUS = "JOB_STATUS";
    public static final String STEP_APPROVAL_USE_YN = "STEP_APPROVAL_USE_YN";
    public static final String DEDUPLICATION_YN = "DEDUPLICATION_YN";

    private String pPostId;
    private String postId;
    private String optmzTargetType;
    private String msgId;
    private String actType;
    private String jobStatus;
    private String sendRate;
    /**
     * The int fields start at 0 when never set, so a zero here cannot be told apart from a value
     * that was never assigned.
     */
    private int fatigue;
    private int waitHour;
    private int targetErrorCnt = 0;  //Target 오류 건수
    private String stepApprovalUseYn; // 단계 승인 사용 여부
    private String deduplicationYn;   // 중복제거 사용여부

    public String getPPostId() {
        return pPostId;
    }

    public String getPostId() {
        return postId;
    }

    public String getOptmzTargetType() {
        return optmzTargetType;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getActType() {
        return actType;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public String getSendRate() {
        return sendRate;
    }

    public int getFatigue() {
        return fatigue;
    }

    public int getWaitHour() {
        return waitHour;
    }

    public int getTargetErrorCnt() {
        return targetErrorCnt;
    }

    public String getStepApprovalUseYn() {
         return stepApprovalUseYn;
    }

    public String getDeduplicationYn() {
        return deduplicationYn;
    }

    /**
     * Setters do no validation: null or any string is stored as given, and each returns this for
     * chaining instead of void.
     */
    public OptmzSchedule setPPostId(String pPostId) {
        this.pPostId = pPostId;
        return this;
    }

    public OptmzSchedule setPostId(String postId) {
        this.postId = postId;
        return this;
    }

    public OptmzSchedule setOptmzTargetType(String optmzTargetType) {
        this.optmzTargetType = optmzTargetType;
        return this;
    }

    public OptmzSchedule setMsgId(String msgId) {
        this.msgId = msgId;
        return this;
    }

    public OptmzSchedule setActType(String actType) {
        this.actType = actType;
        return this;
    }

    public OptmzSchedule setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
        return this;
    }

    public OptmzSchedule setSendRate(String sendRate) {
        this.sendRate = sendRate;
        return this;
    }

    public OptmzSchedule setFatigue(int fatigue) {
        this.fatigue = fatigue;
        return this;
    }

    public OptmzSchedule setWaitHour(int waitHour) {
        this.waitHour = waitHour;
        return this;
    }

    public OptmzSchedule setTargetErrorCnt(int targetErrorCnt) {
        this.targetErrorCnt = targetErrorCnt;
        return this;
    }

    public OptmzSchedule setStepApprovalUseYn(String stepApprovalUseYn) {
        this.stepApprovalUseYn = stepApprovalUseYn;
        return this;
    }

    public OptmzSchedule setDeduplicationYn(String deduplicationYn) {
        this.deduplicationYn = deduplicationYn;
        return this;
    }
}
