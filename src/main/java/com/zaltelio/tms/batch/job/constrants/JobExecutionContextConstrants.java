package com.zaltelio.tms.batch.job.constrants;

/**
 * Key names for values shared between steps through the job ExecutionContext.
 */
public final class JobExecutionContextConstrants {

    public static final String KEY_SQL = "sql";
    public static final String KEY_POST_ID = "post.id";
    public static final String KEY_CHN_TYPE = "chn.type";
    public static final String KEY_CHN_SEQ = "chn.seq";
    

    
    /* 타겟 리스트를 조회하기 위한 정보 */
    public static final String KEY_SEND_LIST_TABLE = "send.list.table";
    
    /* job의 target file 의 접속 정보 */
    public static final String KEY_JDBC_TYPE = "jdbc.type";
    /**
     * Connection details for an external target database, used together as one set.
     */
    public static final String KEY_JDBC_DRIVER = "jdbc.driver";
    public static final String KEY_JDBC_URL = "jdbc.url";
    public static final String KEY_JDBC_USER = "jdbc.user";
    /**
     * The password is kept in the execution context encrypted with tms.db.enc.key; the reader decrypts it.
     */
    public static final String KEY_JDBC_PASSWORD = "jdbc.password";
    
    /* 파일로 생산된 사용자 정보 테이블 업데이트 하는 경우 필요한 필드 */
    public static final String KEY_FILE_NAME = "file.name";
    /**
     * The key string is "target.file.idx", not "file.idx".
     */
    public static final String KEY_FILE_IDX = "target.file.idx";
    public static final String KEY_DELIMITER = "delimiter";
    public static final String KEY_HEADER = "header";
    public static final String KEY_LINES_TO_SKIP = "lines.to.skip";
    public static final String KEY_CHARSET = "charSet";
    public static final String KEY_FILE_PATH = "tmp.file.path";
     
    public static final String KEY_ID_TARGET_YN = "id.target.yn";
    public static final String KEY_ADD_SITE_USER_YN = "add.site.user.yn";
    public static final String KEY_AB_TEST_YN = "ab.test.yn";
    
    /* App 사용자 정보 테이블 정보 */
    public static final String KEY_SITE_ID = "site.id";
    /**
     * Same string as JobParamConstrants.APP_GRP_ID, so the value may come from either source under
     * one name.
     */
    public static final String KEY_APP_GRP_ID = "app.grp.id";
    
    /*ID타겟 제외 수신거부*/
	public static final String KEY_ANDROID_ID = "android.id";
	public static final String KEY_IOS_ID = "ios.id";
    
    /* session_id가 map 구조로(Map<String, Map<String, String>>) 전달된경우 */
    public static final String KEY_SESSION_START_DATE = "s.date";
    /**
     * Start and end of the session date range used with the session map.
     */
    public static final String KEY_SESSION_END_DATE = "e.date";
    public static final String KEY_UQ_SESS = "usr.uq_sess";
    public static final String KEY_RT_SESS = "usr.rt_sess";
    public static final String KEY_NEW_SESS = "usr.new_sess";
    
    
    /* 조건 타겟의 타겟대상자 조회 쿼리 정보*/
    public static final String KEY_SELECT_CLAUSE = "s.clause";
    /**
     * Pieces of the condition target query, put together into one statement by the code that uses
     * them.
     */
    public static final String KEY_FROM_CLAUSE = "f.clause";
    public static final String KEY_WHERE_CLAUSE = "w.clause";
    public static final String KEY_SORT_KEY = "s.key";
    
    
	/*유저 디바이스 테이블 /인구 통계 테이블 대상자 카운트*/
    public static final String KEY_TOT_COUNT = "tot.cnt";
    
    //export 할 1st 채널
    public static final String KEY_FIRST_CHANNEL_TYPE = "1st.chn.type";
    
    
    
    //앱 그룹 정보
    public static final String KEY_APP_GRP_KEY	= "app.grp.key";
    
    //Generate Queue Target Max/Min ID
    public static final String KEY_MAX_ID = "max.id";
    /**
     * Bounds of the ID range used when the queue target is generated.
     */
    public static final String KEY_MIN_ID = "min.id";
    
    //인구통계 테이블의 비밀번호 암호화 여부 정보
    public static final String KEY_ENCRYPT_YN = "encrypt.yn";
    
    //Server간 연동 API연동 정보
    public static final String KEY_MKT_YN = "mkt.yn";
    
    //고객 피로도 예외 타겟 건수
    public static final String KEY_FATIGUE_FILTER_CNT = "fatigue.filter.cnt";
    
    //고객 피로도 예외타겟 추출하는  Prepare pst
    public static final String KEY_FATIGUE_SEND_LIST_SQL = "fatigue.send.list.sql";
    
    //고객 피로도 예외타켓 추출하기 위한 parameter
    public static final String KEY_FATIGUE_SEND_LIST_PARAMETERS = "fatigue.send.list.parameters";
    
    //메시지 타입 정보
    public static final String TAGET_USER_TYPE="taget.user.type";
    
	//단말기 통계 테이블 만들기 위한 Queary 부분
    public static final String TAGET_ALL_DEVICE_STEP1="taget.all.device.step1";
    /**
     * The two query parts used to build the device statistics table, run as step 1 then step 2.
     */
    public static final String TAGET_ALL_DEVICE_STEP2="taget.all.device.step2";
    
    /* 캠페인 테이블 중복제거 정보 */
    public static final String KEY_DEDUPLICATION_YN = "deduplication.yn";
    /**
     * Used together with deduplication.yn for campaign deduplication.
     */
    public static final String KEY_SEQNO = "seq.no";

    /* amc 연동 정보 */
    public static final String KEY_AMC_SITE_KEY 		= "amc.site.key";
    /**
     * These keys keep the "amc." prefix in their values.
     */
    public static final String KEY_AMC_WEB_KEY 			= "amc.web.key";
    public static final String KEY_AMC_AUDIENCE_SEQ 	= "amc.audience.seq";
    
}
