/*
 * Holds the job parameter names the batch jobs read, as plain string keys. Several values, such as
 * site.id, chn.type, post.id, app.grp.id, max.id and min.id, are spelled the same as keys in
 * JobExecutionContextConstrants, so one name can address both a parameter and a context entry.
 */
package com.zaltelio.tms.batch.job.constrants;

public final class JobParamConstrants {

    public static final String JOB_NAME = "jobName";
    public static final String TARGET_TYPE = "target.type";
    public static final String SITE_ID = "site.id";
    public static final String CHN_TYPE = "chn.type";
    public static final String MSG_ID = "msg.id";
    public static final String POST_ID = "post.id";
    public static final String P_POST_ID = "p.post.id";
    public static final String SEND_LIST_TABLE = "send.list.table";
    
    /* 타겟 리스트 테이블 */
    public static final String TARGET_LIST_TABLE = "target.list.table";
    
    /* createSendlist 시작시간*/
    public static final String REQ_TIME = "req.time";
    /**
     * The Redis feedback reader reads this parameter to build its list key feedbacks:<app key>.
     */
    public static final String APP_KEY = "app.key";
    public static final String APP_GRP_KEY = "app.grp.key";
    
    /* 앱 그룹 ID */
    public static final String APP_GRP_ID = "app.grp.id";
    
    public static final String SEND_TYPE = "send.type";
    public static final String SERVER_ID = "server.id";
    public static final String MAX_ID= "max.id";
    public static final String MIN_ID= "min.id";
    //Send Optmized를 위한 target type 
    public static final String OPTMZ_TARGET_TYEPE = "optmz.target.type";
    
    public static final String WORKDAY = "workday";

    /* 최적화 테이블에 추가할 정보 */
    public static final String STEP_APPROVAL_USE_YN = "step.approval.use.yn";
    
    /* 캠페인 중복제거 정보 */
    public static final String DEDUPLICATION_YN = "deduplication.yn";
    
    /* 고객 수신 피로도 정책 타겟 리스트 테이블 넘기는 파라미터 */
    public static final String FATIGUE_LIST_TABLE = "fatigue.list.table";
    
}
