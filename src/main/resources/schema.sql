-- Schema of the program: Spring Batch's metadata tables (from spring-batch-core's schema-mysql.sql), then
-- the program's own tables. Loading it again leaves existing tables and rows as they are.

CREATE TABLE IF NOT EXISTS BATCH_JOB_INSTANCE  (
	JOB_INSTANCE_ID BIGINT  NOT NULL PRIMARY KEY ,
	VERSION BIGINT ,
	JOB_NAME VARCHAR(100) NOT NULL,
	JOB_KEY VARCHAR(32) NOT NULL,
	constraint JOB_INST_UN unique (JOB_NAME, JOB_KEY)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS BATCH_JOB_EXECUTION  (
	JOB_EXECUTION_ID BIGINT  NOT NULL PRIMARY KEY ,
	VERSION BIGINT  ,
	JOB_INSTANCE_ID BIGINT NOT NULL,
	CREATE_TIME DATETIME(6) NOT NULL,
	START_TIME DATETIME(6) DEFAULT NULL ,
	END_TIME DATETIME(6) DEFAULT NULL ,
	STATUS VARCHAR(10) ,
	EXIT_CODE VARCHAR(2500) ,
	EXIT_MESSAGE VARCHAR(2500) ,
	LAST_UPDATED DATETIME(6),
	JOB_CONFIGURATION_LOCATION VARCHAR(2500) NULL,
	constraint JOB_INST_EXEC_FK foreign key (JOB_INSTANCE_ID)
	references BATCH_JOB_INSTANCE(JOB_INSTANCE_ID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS BATCH_JOB_EXECUTION_PARAMS  (
	JOB_EXECUTION_ID BIGINT NOT NULL ,
	TYPE_CD VARCHAR(6) NOT NULL ,
	KEY_NAME VARCHAR(100) NOT NULL ,
	STRING_VAL VARCHAR(250) ,
	DATE_VAL DATETIME(6) DEFAULT NULL ,
	LONG_VAL BIGINT ,
	DOUBLE_VAL DOUBLE PRECISION ,
	IDENTIFYING CHAR(1) NOT NULL ,
	constraint JOB_EXEC_PARAMS_FK foreign key (JOB_EXECUTION_ID)
	references BATCH_JOB_EXECUTION(JOB_EXECUTION_ID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS BATCH_STEP_EXECUTION  (
	STEP_EXECUTION_ID BIGINT  NOT NULL PRIMARY KEY ,
	VERSION BIGINT NOT NULL,
	STEP_NAME VARCHAR(100) NOT NULL,
	JOB_EXECUTION_ID BIGINT NOT NULL,
	START_TIME DATETIME(6) NOT NULL ,
	END_TIME DATETIME(6) DEFAULT NULL ,
	STATUS VARCHAR(10) ,
	COMMIT_COUNT BIGINT ,
	READ_COUNT BIGINT ,
	FILTER_COUNT BIGINT ,
	WRITE_COUNT BIGINT ,
	READ_SKIP_COUNT BIGINT ,
	WRITE_SKIP_COUNT BIGINT ,
	PROCESS_SKIP_COUNT BIGINT ,
	ROLLBACK_COUNT BIGINT ,
	EXIT_CODE VARCHAR(2500) ,
	EXIT_MESSAGE VARCHAR(2500) ,
	LAST_UPDATED DATETIME(6),
	constraint JOB_EXEC_STEP_FK foreign key (JOB_EXECUTION_ID)
	references BATCH_JOB_EXECUTION(JOB_EXECUTION_ID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS BATCH_STEP_EXECUTION_CONTEXT  (
	STEP_EXECUTION_ID BIGINT NOT NULL PRIMARY KEY,
	SHORT_CONTEXT VARCHAR(2500) NOT NULL,
	SERIALIZED_CONTEXT TEXT ,
	constraint STEP_EXEC_CTX_FK foreign key (STEP_EXECUTION_ID)
	references BATCH_STEP_EXECUTION(STEP_EXECUTION_ID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS BATCH_JOB_EXECUTION_CONTEXT  (
	JOB_EXECUTION_ID BIGINT NOT NULL PRIMARY KEY,
	SHORT_CONTEXT VARCHAR(2500) NOT NULL,
	SERIALIZED_CONTEXT TEXT ,
	constraint JOB_EXEC_CTX_FK foreign key (JOB_EXECUTION_ID)
	references BATCH_JOB_EXECUTION(JOB_EXECUTION_ID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS BATCH_STEP_EXECUTION_SEQ (
	ID BIGINT NOT NULL,
	UNIQUE_KEY CHAR(1) NOT NULL,
	constraint UNIQUE_KEY_UN unique (UNIQUE_KEY)
) ENGINE=InnoDB;

INSERT INTO BATCH_STEP_EXECUTION_SEQ (ID, UNIQUE_KEY) select * from (select 0 as ID, '0' as UNIQUE_KEY) as tmp where not exists(select * from BATCH_STEP_EXECUTION_SEQ);

CREATE TABLE IF NOT EXISTS BATCH_JOB_EXECUTION_SEQ (
	ID BIGINT NOT NULL,
	UNIQUE_KEY CHAR(1) NOT NULL,
	constraint UNIQUE_KEY_UN unique (UNIQUE_KEY)
) ENGINE=InnoDB;

INSERT INTO BATCH_JOB_EXECUTION_SEQ (ID, UNIQUE_KEY) select * from (select 0 as ID, '0' as UNIQUE_KEY) as tmp where not exists(select * from BATCH_JOB_EXECUTION_SEQ);

CREATE TABLE IF NOT EXISTS BATCH_JOB_SEQ (
	ID BIGINT NOT NULL,
	UNIQUE_KEY CHAR(1) NOT NULL,
	constraint UNIQUE_KEY_UN unique (UNIQUE_KEY)
) ENGINE=InnoDB;

INSERT INTO BATCH_JOB_SEQ (ID, UNIQUE_KEY) select * from (select 0 as ID, '0' as UNIQUE_KEY) as tmp where not exists(select * from BATCH_JOB_SEQ);

-- ============================================================================================================
-- Shared by several jobs
-- ============================================================================================================

-- app devices: targeting reads them, push sends to them, feedback and result jobs update them
CREATE TABLE IF NOT EXISTS TMS_APP_DEVICE_LIST (
    DEVICE_ID   BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    SITE_ID     INT NOT NULL,
    APP_GRP_ID  INT NOT NULL,
    APP_ID      INT NOT NULL,
    CUST_ID     VARCHAR(100),
    UUID        VARCHAR(200),
    TOKEN       VARCHAR(512),
    NOTI_FLAG   CHAR(1) DEFAULT 'Y',
    BMKT_FLAG   CHAR(1) DEFAULT 'Y',
    OS          CHAR(1),
    DEL_YN      CHAR(1) DEFAULT 'N',
    REG_DATE    DATETIME
) ENGINE=InnoDB;


-- ============================================================================================================
-- Targeting and housekeeping
-- ============================================================================================================
-- a message's targeting: schedule (TARGET_STATUS: WA waiting, RU running, ER error, CC cancelled, CO complete;
-- TARGET_TYPE: FILE, DB, COND, REL, AMC; channel codes EM, SM, LM, KA, PU, TO), target definition and counts
CREATE TABLE IF NOT EXISTS TMS_MSG_TARGET_INFO (
    MSG_ID                BIGINT NOT NULL PRIMARY KEY,
    POST_ID               VARCHAR(20) NOT NULL,
    SEQNO                 VARCHAR(20),
    SITE_ID               INT NOT NULL,
    APP_GRP_ID            INT,
    CHN_TYPE              CHAR(2) NOT NULL,
    FIRST_CHANNEL_TYPE    CHAR(2) NOT NULL,
    TARGET_TYPE           VARCHAR(4) NOT NULL,
    TARGET_STATUS         CHAR(2) NOT NULL DEFAULT 'WA',
    CANCEL_YN             CHAR(1) NOT NULL DEFAULT 'N',
    DEDUPLICATION_YN      CHAR(1),
    NEXT_TARGET_YN        CHAR(1) DEFAULT 'N',
    AB_TEST_YN            CHAR(1) DEFAULT 'N',
    ADD_SITE_USER_YN      CHAR(1) DEFAULT 'N',
    MKT_YN                CHAR(1) DEFAULT 'N',
    ENCRYPT_YN            CHAR(1) DEFAULT 'N',
    USE_LOGIN             CHAR(1),
    WHERE_INFO            VARCHAR(1000),
    TARGET_FILE_NAME      VARCHAR(200),
    TARGET_FILE_DELIM     VARCHAR(5) DEFAULT ',',
    TARGET_FILE_IDX       VARCHAR(10),
    TARGET_FILE_HEAD_FLAG CHAR(1),
    TARGET_FILE_ENCODING  VARCHAR(20) DEFAULT 'UTF-8',
    ID_TARGET_YN          CHAR(1),
    DB_TYPE               VARCHAR(20),
    DB_DRV                VARCHAR(100),
    DB_URL                VARCHAR(300),
    DB_USR                VARCHAR(100),
    DB_PWD                VARCHAR(300),
    TARGET_DB_QUERY       TEXT,
    ANDROID_APP_ID        INT,
    IOS_APP_ID            INT,
    APP_SESS_START        CHAR(8),
    APP_SESS_END          CHAR(8),
    USE_PLATFORM          CHAR(1),
    USE_CONDITION         CHAR(1),
    AUDIENCE_SEQ          INT,
    TARGET_CNT            INT NOT NULL DEFAULT 0,
    INSERT_CNT            INT NOT NULL DEFAULT 0,
    FILTER_CNT            INT NOT NULL DEFAULT 0,
    ERROR_CNT             INT NOT NULL DEFAULT 0,
    DUP_CNT               INT NOT NULL DEFAULT 0
) ENGINE=InnoDB;
-- the channels of a message
CREATE TABLE IF NOT EXISTS TMS_MSG_CHANNEL_LIST (
    MSG_ID   BIGINT NOT NULL,
    CHN_TYPE CHAR(2) NOT NULL,
    PRIMARY KEY (MSG_ID, CHN_TYPE)
) ENGINE=InnoDB;
-- app-usage conditions of a COND message (TARGET_CLASS: DEVICE, APP_VER, OS_VER, USER; USER conditions name a column
-- of TMS_USER_SESS_RAW as usr.<column>)
CREATE TABLE IF NOT EXISTS TMS_MSG_TARGET_COND (
    MSG_ID        BIGINT NOT NULL,
    APP_ID        INT,
    TARGET_CLASS  VARCHAR(10) NOT NULL,
    TARGET_COLUMN VARCHAR(50) NOT NULL,
    OPERATOR      VARCHAR(10),
    VALUE         VARCHAR(100) NOT NULL,
    KEY IDX_MSG_TARGET_COND_01 (MSG_ID)
) ENGINE=InnoDB;
-- A/B test posts of a message and their share of the targets (percent)
CREATE TABLE IF NOT EXISTS TMS_AB_TEST_POST (
    MSG_ID       BIGINT NOT NULL,
    POST_ID      VARCHAR(20) NOT NULL,
    AB_TEST_RATE DECIMAL(5,2) NOT NULL,
    PRIMARY KEY (MSG_ID, POST_ID)
) ENGINE=InnoDB;
-- sender servers of a post: participation rate (percent) and the targets given to each
CREATE TABLE IF NOT EXISTS TMS_TARGET_SERVER (
    POST_ID            VARCHAR(20) NOT NULL,
    SERVER_ID          VARCHAR(10) NOT NULL,
    PARTICIPATION_RATE DECIMAL(5,2) NOT NULL,
    TARGET_CNT         INT NOT NULL DEFAULT 0,
    PRIMARY KEY (POST_ID, SERVER_ID)
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS TMS_SITE (
    SITE_ID      INT NOT NULL PRIMARY KEY,
    AMC_SITE_KEY VARCHAR(100),
    AMC_WEB_KEY  VARCHAR(100)
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS TMS_SITE_USER_LIST (
    SITE_ID    INT NOT NULL,
    CUST_ID    VARCHAR(100) NOT NULL,
    CUST_NAME  VARCHAR(100),
    CUST_EMAIL VARCHAR(256),
    CUST_PHONE VARCHAR(100),
    MKT_YN     CHAR(1),
    PRIMARY KEY (SITE_ID, CUST_ID)
) ENGINE=InnoDB;
-- app usage per device and day (SESS_DATE yyyyMMdd)
CREATE TABLE IF NOT EXISTS TMS_USER_SESS_RAW (
    DEVICE_ID        BIGINT NOT NULL,
    SESS_DATE        CHAR(8) NOT NULL,
    DEVICE_ANALY_ID  INT,
    APP_VER_ANALY_ID INT,
    OS_VER_ANALY_ID  INT,
    UQ_SESS          INT NOT NULL DEFAULT 0,
    RT_SESS          INT NOT NULL DEFAULT 0,
    NEW_SESS         INT NOT NULL DEFAULT 0,
    KEY IDX_USER_SESS_RAW_01 (DEVICE_ID, SESS_DATE)
) ENGINE=InnoDB;
-- the members of an AMC message's audience
CREATE TABLE IF NOT EXISTS TMS_AMC_TARGETING_USER_LIST (
    MSG_ID  BIGINT NOT NULL,
    CUST_ID VARCHAR(100) NOT NULL,
    KEY IDX_AMC_TARGETING_USER_LIST_01 (MSG_ID)
) ENGINE=InnoDB;
-- temporary de-duplication list of a message being targeted
CREATE TABLE IF NOT EXISTS TMS_SEND_TEMP_LIST (
    ID            BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    MSG_ID        BIGINT NOT NULL,
    DUPLICATE_KEY VARCHAR(256) NOT NULL,
    UNIQUE KEY UK_SEND_TEMP_LIST (MSG_ID, DUPLICATE_KEY)
) ENGINE=InnoDB;
-- targets left out (ERROR_CODE: IE invalid or opted out, DE duplicate, OE not inserted); with use.db.partition=true the
-- database keeps it in monthly partitions P_TARGET_ERROR_yyyyMM (RANGE on REG_DATE), whose last month the clean-up truncates
CREATE TABLE IF NOT EXISTS TMS_TARGET_ERROR_LIST (
    CHN_TYPE    CHAR(2),
    MSG_ID      BIGINT NOT NULL,
    SEQNO       VARCHAR(20),
    TMS_M_ID    VARCHAR(100),
    ERROR_VALUE VARCHAR(512),
    ERROR_CODE  CHAR(2) NOT NULL,
    REG_DATE    DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY IDX_TARGET_ERROR_LIST_01 (MSG_ID)
) ENGINE=InnoDB;
-- send lists, one a month (StringUtils.getSendListTable: the month of the post id); ERROR_CODE and DELIVER_TIME are
-- set by the result jobs
CREATE TABLE IF NOT EXISTS TMS_SEND_LIST_01 (
    ID           BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CHN_TYPE     CHAR(2) NOT NULL,
    POST_ID      VARCHAR(20) NOT NULL,
    CHUNK_ID     VARCHAR(10),
    SERVER_ID    VARCHAR(10) NOT NULL,
    TMS_M_ID     VARCHAR(100) NOT NULL,
    TMS_M_NAME   VARCHAR(100),
    TMS_M_EMAIL  VARCHAR(256),
    DOMAIN       VARCHAR(100),
    TMS_M_TOKEN  VARCHAR(512),
    DEVICE_ID    BIGINT,
    TMS_M_PHONE  VARCHAR(100),
    TEL_CODE     VARCHAR(10),
    FIELD1       VARCHAR(200),
    FIELD2       VARCHAR(200),
    FIELD3       VARCHAR(200),
    FIELD4       VARCHAR(200),
    FIELD5       VARCHAR(200),
    FIELD6       VARCHAR(200),
    FIELD7       VARCHAR(200),
    FIELD8       VARCHAR(200),
    ERROR_CODE   VARCHAR(10),
    DELIVER_TIME VARCHAR(14),
    UNIQUE KEY UK_SEND_LIST (POST_ID, TMS_M_ID)
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS TMS_SEND_LIST_02 LIKE TMS_SEND_LIST_01;
CREATE TABLE IF NOT EXISTS TMS_SEND_LIST_03 LIKE TMS_SEND_LIST_01;
CREATE TABLE IF NOT EXISTS TMS_SEND_LIST_04 LIKE TMS_SEND_LIST_01;
CREATE TABLE IF NOT EXISTS TMS_SEND_LIST_05 LIKE TMS_SEND_LIST_01;
CREATE TABLE IF NOT EXISTS TMS_SEND_LIST_06 LIKE TMS_SEND_LIST_01;
CREATE TABLE IF NOT EXISTS TMS_SEND_LIST_07 LIKE TMS_SEND_LIST_01;
CREATE TABLE IF NOT EXISTS TMS_SEND_LIST_08 LIKE TMS_SEND_LIST_01;
CREATE TABLE IF NOT EXISTS TMS_SEND_LIST_09 LIKE TMS_SEND_LIST_01;
CREATE TABLE IF NOT EXISTS TMS_SEND_LIST_10 LIKE TMS_SEND_LIST_01;
CREATE TABLE IF NOT EXISTS TMS_SEND_LIST_11 LIKE TMS_SEND_LIST_01;
CREATE TABLE IF NOT EXISTS TMS_SEND_LIST_12 LIKE TMS_SEND_LIST_01;
-- app user ids (the benchmark job advances it before it adds dummy devices)
CREATE SEQUENCE IF NOT EXISTS TMS_APP_USER_SEQ;



-- ============================================================================================================
-- Optimisation
-- ============================================================================================================
-- manual channel optimisation schedules: a follow-up send (post POST_ID of message MSG_ID on channel CHN_TYPE) to the
-- members of the parent post P_POST_ID whose result matches TARGET_TYPE (S success, F fail, O open, NO not open,
-- C click, NC not click); JOB_STATUS: 10 waiting, 30 sending, 40 complete, 90 error; the follow-up's counts
CREATE TABLE IF NOT EXISTS TMS_OPTMZ_SCHEDULE (
    POST_ID              VARCHAR(20) NOT NULL PRIMARY KEY,
    P_POST_ID            VARCHAR(20) NOT NULL,
    MSG_ID               BIGINT NOT NULL,
    SITE_ID              INT,
    APP_GRP_ID           INT,
    CHN_TYPE             CHAR(2) NOT NULL,
    TARGET_TYPE          VARCHAR(2),
    STEP_APPROVAL_USE_YN CHAR(1),
    DEDUPLICATION_YN     CHAR(1),
    JOB_STATUS           CHAR(2) NOT NULL DEFAULT '10',
    TARGET_CNT           INT NOT NULL DEFAULT 0,
    DUP_CNT              INT NOT NULL DEFAULT 0,
    KEY IDX_OPTMZ_SCHEDULE_01 (MSG_ID)
) ENGINE=InnoDB;
-- the members of a post who opened it, and who clicked in it (written by the result jobs)
CREATE TABLE IF NOT EXISTS TMS_OPEN_LIST (
    POST_ID  VARCHAR(20) NOT NULL,
    TMS_M_ID VARCHAR(100) NOT NULL,
    KEY IDX_OPEN_LIST_01 (POST_ID, TMS_M_ID)
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS TMS_CLICK_LIST (
    POST_ID  VARCHAR(20) NOT NULL,
    TMS_M_ID VARCHAR(100) NOT NULL,
    KEY IDX_CLICK_LIST_01 (POST_ID, TMS_M_ID)
) ENGINE=InnoDB;
-- the sender servers of each channel and their participation rate (percent): the servers of a follow-up send
CREATE TABLE IF NOT EXISTS TMS_CHANNEL_SERVER (
    CHN_TYPE           CHAR(2) NOT NULL,
    SERVER_ID          VARCHAR(10) NOT NULL,
    PARTICIPATION_RATE DECIMAL(5,2) NOT NULL,
    PRIMARY KEY (CHN_TYPE, SERVER_ID)
) ENGINE=InnoDB;
-- campaign send schedules, one a post and sender server (JOB_STATUS 10 waiting); FILTER_CNT: members the fatigue
-- job left out
-- (SW_FAIL_CNT, SW_PUSHED_CNT: the SMS and Kakao sends that replaced failed pushes, kept on the post's first
-- server row)
CREATE TABLE IF NOT EXISTS TMS_CAMP_SCHEDULE (
    POST_ID              VARCHAR(20) NOT NULL,
    SERVER_ID            VARCHAR(10) NOT NULL,
    MSG_ID               BIGINT,
    CHN_TYPE             CHAR(2),
    STEP_APPROVAL_USE_YN CHAR(1),
    JOB_STATUS           CHAR(2) NOT NULL DEFAULT '10',
    FILTER_CNT           INT NOT NULL DEFAULT 0,
    SW_FAIL_CNT          INT NOT NULL DEFAULT 0,
    SW_PUSHED_CNT        INT NOT NULL DEFAULT 0,
    PRIMARY KEY (POST_ID, SERVER_ID)
) ENGINE=InnoDB;


-- ============================================================================================================
-- Fatigue
-- ============================================================================================================
-- a site's fatigue limits: the messages a member may get a day and a month
CREATE TABLE IF NOT EXISTS TMS_SITE_FATIGUE_SETTING (
    SITE_ID             INT NOT NULL PRIMARY KEY,
    FATIGUE_DAY_LIMIT   INT NOT NULL,
    FATIGUE_MONTH_LIMIT INT NOT NULL
) ENGINE=InnoDB;
-- the messages a member got on a channel: DAY_SENT_CNT on WORKDAY (yyyyMMdd, the last day counted), MONTH_SENT_CNT in
-- WORKDAY's month
CREATE TABLE IF NOT EXISTS TMS_FATIGUE_INFO (
    SITE_ID        INT NOT NULL,
    CHANNEL_TYPE   CHAR(2) NOT NULL,
    MEMBER_ID      VARCHAR(100) NOT NULL,
    WORKDAY        CHAR(8) NOT NULL,
    DAY_SENT_CNT   INT NOT NULL DEFAULT 0,
    MONTH_SENT_CNT INT NOT NULL DEFAULT 0,
    PRIMARY KEY (SITE_ID, CHANNEL_TYPE, MEMBER_ID)
) ENGINE=InnoDB;
-- the send list of automatic (non-MASS) sends, whose post id is WORKDAY_SEQNO; ERROR_CODE FT: left out by the fatigue
-- job
CREATE TABLE IF NOT EXISTS TMS_AUTO_SEND_LIST (
    WORKDAY    CHAR(8) NOT NULL,
    SEQNO      INT NOT NULL,
    SERVER_ID  VARCHAR(10) NOT NULL,
    CHN_TYPE   CHAR(2) NOT NULL,
    TMS_M_ID   VARCHAR(100) NOT NULL,
    ERROR_CODE VARCHAR(10),
    DELIVER_TIME VARCHAR(14),
    PRIMARY KEY (WORKDAY, SEQNO, TMS_M_ID)
) ENGINE=InnoDB;
-- automatic send schedules, one a send (WORKDAY, SEQNO) and sender server; FILTER_CNT: members the fatigue job left out
-- (SW_FAIL_CNT, SW_PUSHED_CNT as in TMS_CAMP_SCHEDULE)
CREATE TABLE IF NOT EXISTS TMS_AUTO_SCHEDULE (
    WORKDAY    CHAR(8) NOT NULL,
    SEQNO      INT NOT NULL,
    SERVER_ID  VARCHAR(10) NOT NULL,
    FILTER_CNT INT NOT NULL DEFAULT 0,
    SW_FAIL_CNT   INT NOT NULL DEFAULT 0,
    SW_PUSHED_CNT INT NOT NULL DEFAULT 0,
    PRIMARY KEY (WORKDAY, SEQNO, SERVER_ID)
) ENGINE=InnoDB;


-- ============================================================================================================
-- Push send
-- ============================================================================================================

-- app groups; AUTO_BLOCK_START/END: the hours in which ads (REQ_UID "CC...") are not pushed
CREATE TABLE IF NOT EXISTS TMS_APP_GRP (
    APP_GRP_ID       INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    APP_GRP_KEY      VARCHAR(50) NOT NULL UNIQUE,
    AUTO_BLOCK_START INT NOT NULL DEFAULT 0,
    AUTO_BLOCK_END   INT NOT NULL DEFAULT 0
) ENGINE=InnoDB;

-- apps of a group, one per OS (I iOS, A Android), with their push certificate (iOS: the .p12 file under
-- ios.cert.path and its password encrypted with tms.db.enc.key) or GCM key and sender id (Android)
CREATE TABLE IF NOT EXISTS TMS_APP (
    APP_ID          INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    APP_GRP_ID      INT NOT NULL,
    APP_KEY         VARCHAR(50) NOT NULL UNIQUE,
    OS              CHAR(1) NOT NULL,
    PRV_FLAG        CHAR(1),
    PUSH_SOUND      VARCHAR(50),
    PUSH_CERT       VARCHAR(200),
    ENC_2_PA        VARCHAR(200),
    GCM_API_KEY1    VARCHAR(200),
    GCM_PROJECT_NUM BIGINT,
    DENY_APP_VER    VARCHAR(200)
) ENGINE=InnoDB;

-- push messages; MSG_TYPE H html, T text, A attachment, L link
CREATE TABLE IF NOT EXISTS TMS_PUSH_MSG (
    MSG_UID            BIGINT NOT NULL PRIMARY KEY,
    PUSH_TITLE         VARCHAR(200),
    PUSH_MSG           VARCHAR(2000) NOT NULL,
    MSG_TYPE           CHAR(1),
    INAPP_CONTENT      TEXT,
    POPUP_CONTENT      TEXT,
    PUSH_IMG           VARCHAR(1000),
    PUSH_KEY           VARCHAR(100),
    PUSH_VALUE         VARCHAR(1000),
    ETC1               VARCHAR(200),
    ETC2               VARCHAR(200),
    ETC3               VARCHAR(200),
    ETC4               VARCHAR(200),
    ETC5               VARCHAR(200),
    ETC6               VARCHAR(200),
    SPECIAL_PUSH_TYPE  VARCHAR(50),
    SPECIAL_PUSH_PARAM VARCHAR(1000),
    FRAME_CYCLE        VARCHAR(20),
    EXPIRE_DATE        VARCHAR(14)
) ENGINE=InnoDB;

-- push queue: one row per device and message. PUSH_TYPE OP push only, OM inbox only, other: push and inbox.
-- SEND_STATUS 10 waiting, 30 on the private server, 31 handed to MGS, 32 sent over XMPP, 35 to resend;
-- ERROR_CODE the result code. A final result moves the row into TMS_PUSH_QUEUE_LOG.
-- RESEND_CNT: the resends over GCM; UPD_DATE: the last change (a row on the private server waits from then).
CREATE TABLE IF NOT EXISTS TMS_PUSH_QUEUE (
    PUSH_ID              BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    APP_GRP_ID           INT NOT NULL,
    APP_ID               INT NOT NULL,
    DEVICE_ID            BIGINT NOT NULL,
    MSG_UID              BIGINT NOT NULL,
    REQ_UID              VARCHAR(100) NOT NULL,
    CUST_ID              VARCHAR(100),
    PUSH_TYPE            VARCHAR(2) NOT NULL,
    RCV_NAME             VARCHAR(100),
    RCV_PHONE            VARCHAR(50),
    SEND_STATUS          VARCHAR(2) NOT NULL DEFAULT '10',
    ERROR_CODE           VARCHAR(4),
    RESEND_TYPE          VARCHAR(2),
    RESEND_CONTENT       VARCHAR(4000),
    RESEND_TO_NUMBER     VARCHAR(100),
    RESEND_FROM_NUMBER   VARCHAR(50),
    RESEND_SUBJECT       VARCHAR(200),
    RESEND_SENDER_KEY    VARCHAR(100),
    RESEND_TEMPLATE_CODE VARCHAR(100),
    MKT_USE_YN           CHAR(1),
    SITE_ID              INT,
    SERVER_ID            VARCHAR(50),
    RESEND_CNT           INT NOT NULL DEFAULT 0,
    UPD_DATE             DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    KEY IDX_PUSH_QUEUE_01 (APP_GRP_ID, SEND_STATUS)
) ENGINE=InnoDB;

-- push results: RTN_TYPE S sent (ERROR_CODE the result code), D delivered (RES_DATE yyyyMMddHHmmss)
-- (the platform adds R opened and C clicked, DATA clickId^^clickUrl, TYPE where it was opened; CHECK_FLAG Y once
-- the push result job applied the row)
CREATE TABLE IF NOT EXISTS TMS_PUSH_QUEUE_LOG (
    ID                   BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    PUSH_ID              BIGINT NOT NULL,
    APP_GRP_ID           INT NOT NULL,
    DEVICE_ID            BIGINT NOT NULL,
    REQ_UID              VARCHAR(100),
    CUST_ID              VARCHAR(100),
    OS                   CHAR(1),
    RTN_TYPE             CHAR(1) NOT NULL,
    ERROR_CODE           VARCHAR(4) NOT NULL,
    RES_DATE             VARCHAR(14),
    RECV_TIME            VARCHAR(14),
    SERVER_ID            VARCHAR(50),
    RESEND_TYPE          VARCHAR(2),
    RESEND_CONTENT       VARCHAR(4000),
    RESEND_TO_NUMBER     VARCHAR(100),
    RESEND_FROM_NUMBER   VARCHAR(50),
    RESEND_SUBJECT       VARCHAR(200),
    RESEND_SENDER_KEY    VARCHAR(100),
    RESEND_TEMPLATE_CODE VARCHAR(100),
    MKT_USE_YN           CHAR(1),
    SITE_ID              INT,
    REG_DATE             DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    DATA                 VARCHAR(2000),
    TYPE                 VARCHAR(2),
    CHECK_FLAG           CHAR(1) NOT NULL DEFAULT 'N',
    KEY IDX_PUSH_QUEUE_LOG_01 (CHECK_FLAG)
) ENGINE=InnoDB;

-- inbox: the in-app copy of each push that is not push-only
CREATE TABLE IF NOT EXISTS TMS_USER_MSG (
    USER_MSG_ID   BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    EXPIRE_DATE   VARCHAR(14),
    APP_GRP_ID    INT NOT NULL,
    DEVICE_ID     BIGINT NOT NULL,
    CUST_ID       VARCHAR(100),
    REQ_UID       VARCHAR(100),
    MSG_UID       BIGINT NOT NULL,
    PUSH_TYPE     VARCHAR(2),
    PUSH_TITLE    VARCHAR(200),
    PUSH_MSG      VARCHAR(2000),
    PUSH_VALUE    VARCHAR(1000),
    PUSH_KEY      VARCHAR(100),
    MSG_TYPE      CHAR(1),
    INAPP_CONTENT TEXT,
    PUSH_IMG      VARCHAR(1000),
    ETC1          VARCHAR(200),
    ETC2          VARCHAR(200),
    ETC3          VARCHAR(200),
    ETC4          VARCHAR(200),
    ETC5          VARCHAR(200),
    ETC6          VARCHAR(200),
    REG_DATE      DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB;

-- devices whose GCM token is not registered (2006), to remove later (not.registed.android.immediately.update=false)
CREATE TABLE IF NOT EXISTS TMS_APP_DELETE_DEVICE_LIST (
    ID        BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    DEVICE_ID BIGINT NOT NULL,
    REG_DATE  DATETIME NOT NULL
) ENGINE=InnoDB;



-- ============================================================================================================
-- Push result
-- ============================================================================================================
-- the send a push request (REQ_UID of the queue and its log) belongs to: CHANNEL_SEND_TYPE CAMP (POST_ID, its
-- TMS_SEND_LIST_MM) or AUTO (POST_ID WORKDAY_SEQNO, TMS_AUTO_SEND_LIST)
CREATE TABLE IF NOT EXISTS TMS_PUSH_SEND_INFO (
    REQ_UID           VARCHAR(100) NOT NULL PRIMARY KEY,
    CHANNEL_SEND_TYPE VARCHAR(7) NOT NULL,
    POST_ID           VARCHAR(20) NOT NULL,
    LIST_TABLE        VARCHAR(30) NOT NULL
) ENGINE=InnoDB;
-- hourly push statistics of a campaign post and of an auto send (MMDD, HH24 of the result)
CREATE TABLE IF NOT EXISTS TMS_CAMP_HOUR_STAT (
    POST_ID           VARCHAR(20) NOT NULL,
    MMDD              CHAR(4) NOT NULL,
    HH24              CHAR(2) NOT NULL,
    FAIL_CNT          INT NOT NULL DEFAULT 0,
    PUSHED_CNT        INT NOT NULL DEFAULT 0,
    OPEN_CNT          INT NOT NULL DEFAULT 0,
    OPEN_CNT_ANDROID  INT NOT NULL DEFAULT 0,
    OPEN_CNT_IOS      INT NOT NULL DEFAULT 0,
    CLICK_CNT         INT NOT NULL DEFAULT 0,
    CLICK_CNT_ANDROID INT NOT NULL DEFAULT 0,
    CLICK_CNT_IOS     INT NOT NULL DEFAULT 0,
    PRIMARY KEY (POST_ID, MMDD, HH24)
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS TMS_AUTO_HOUR_STAT (
    WORKDAY           CHAR(8) NOT NULL,
    SEQNO             INT NOT NULL,
    MMDD              CHAR(4) NOT NULL,
    HH24              CHAR(2) NOT NULL,
    FAIL_CNT          INT NOT NULL DEFAULT 0,
    PUSHED_CNT        INT NOT NULL DEFAULT 0,
    OPEN_CNT          INT NOT NULL DEFAULT 0,
    OPEN_CNT_ANDROID  INT NOT NULL DEFAULT 0,
    OPEN_CNT_IOS      INT NOT NULL DEFAULT 0,
    CLICK_CNT         INT NOT NULL DEFAULT 0,
    CLICK_CNT_ANDROID INT NOT NULL DEFAULT 0,
    CLICK_CNT_IOS     INT NOT NULL DEFAULT 0,
    PRIMARY KEY (WORKDAY, SEQNO, MMDD, HH24)
) ENGINE=InnoDB;
-- clicks per link of a post (campaign post id, or WORKDAY_SEQNO)
CREATE TABLE IF NOT EXISTS TMS_CLICK_LINK_STAT (
    POST_ID   VARCHAR(20) NOT NULL,
    CLICK_ID  VARCHAR(50) NOT NULL,
    CLICK_URL VARCHAR(1000),
    CLICK_CNT INT NOT NULL DEFAULT 0,
    PRIMARY KEY (POST_ID, CLICK_ID)
) ENGINE=InnoDB;
-- the SMS agent's send table (MSG_TYPE SMS or LMS) and the Kakao agent's AlimTalk send table; a failed push switched to
-- SMS, LMS or Kakao carries its push request (REQUEST_UID) and send: ETC1 post id, ETC2 list table, ETC3 member id,
-- ETC4 CAMP or AUTO
CREATE TABLE IF NOT EXISTS IMC_SMS_MSG (
    ID              BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    MSG_TYPE        VARCHAR(3) NOT NULL,
    PHONE_NUMBER    VARCHAR(100) NOT NULL,
    CALLBACK_NUMBER VARCHAR(50),
    SUBJECT         VARCHAR(200),
    MESSAGE         VARCHAR(4000),
    REQUEST_UID     VARCHAR(100),
    REQUEST_DATE    VARCHAR(14),
    ETC1            VARCHAR(100),
    ETC2            VARCHAR(100),
    ETC3            VARCHAR(100),
    ETC4            VARCHAR(100)
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS IMC_AT_BIZ_MSG (
    ID             BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    SENDER_KEY     VARCHAR(100),
    PHONE_NUMBER   VARCHAR(100) NOT NULL,
    TEMPLATE_CODE  VARCHAR(100),
    MESSAGE        VARCHAR(4000),
    RESEND_MT_TYPE VARCHAR(2),
    REQUEST_UID    VARCHAR(100),
    REQUEST_DATE   VARCHAR(14),
    ETC1           VARCHAR(100),
    ETC2           VARCHAR(100),
    ETC3           VARCHAR(100),
    ETC4           VARCHAR(100)
) ENGINE=InnoDB;



-- ============================================================================================================
-- Resend
-- ============================================================================================================
-- MQ-requested pushes the private push server took (PushResultServiceImpl.batchInsertSendingStatus), one a request
-- (REQ_UID), parked for a resend over GCM once their TTL (PUSH_TTL seconds after REG_DATE) has passed;
-- SEND_STATUS 10 parked, 32 resent over XMPP (waiting for the CCS ack)
CREATE TABLE IF NOT EXISTS TMS_PUSH_MQ_RESEND_LIST (
    REQ_UID       VARCHAR(100) NOT NULL,
    APP_GRP_KEY   VARCHAR(50) NOT NULL,
    CUST_ID       VARCHAR(100),
    DEVICE_ID     BIGINT NOT NULL,
    PUSH_TOKEN    VARCHAR(512),
    MSG_UID       VARCHAR(20),
    PUSH_TITLE    VARCHAR(200),
    PUSH_MSG      VARCHAR(2000),
    MSG_TYPE      CHAR(1),
    POPUP_CONTENT TEXT,
    PUSH_IMG      VARCHAR(1000),
    PUSH_KEY      VARCHAR(100),
    PUSH_VALUE    VARCHAR(1000),
    SERVER_ID     VARCHAR(50),
    PUSH_TTL      INT NOT NULL DEFAULT 0,
    SEND_STATUS   VARCHAR(2) NOT NULL DEFAULT '10',
    ERROR_CODE    VARCHAR(4),
    REG_DATE      DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY IDX_PUSH_MQ_RESEND_LIST_01 (REQ_UID)
) ENGINE=InnoDB;



-- ============================================================================================================
-- Feedback
-- ============================================================================================================



-- ============================================================================================================
-- Push-switch results and the agents' result jobs
-- ============================================================================================================
-- the Kakao agent's FriendTalk send table
CREATE TABLE IF NOT EXISTS IMC_FT_BIZ_MSG (
    ID           BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    SENDER_KEY   VARCHAR(100),
    PHONE_NUMBER VARCHAR(100) NOT NULL,
    MESSAGE      VARCHAR(4000),
    REQUEST_UID  VARCHAR(100),
    REQUEST_DATE VARCHAR(14),
    ETC1         VARCHAR(100)
) ENGINE=InnoDB;
-- the agents' results, one row per sent row (same ID): REPORT_CODE 0000 delivered (SMS: else 9999; Kakao: 2004, or 3006
-- with RESEND_REPORT_CODE of the agent's SMS resend); CHECK_FLAG Y once a push-switch update job applied the row
CREATE TABLE IF NOT EXISTS IMC_SMS_MSG_LOG (
    ID              BIGINT NOT NULL PRIMARY KEY,
    MSG_TYPE        VARCHAR(3) NOT NULL,
    PHONE_NUMBER    VARCHAR(100) NOT NULL,
    CALLBACK_NUMBER VARCHAR(50),
    SUBJECT         VARCHAR(200),
    MESSAGE         VARCHAR(4000),
    REQUEST_UID     VARCHAR(100),
    REQUEST_DATE    VARCHAR(14),
    REPORT_CODE     VARCHAR(4),
    REPORT_DATE     VARCHAR(14),
    ETC1            VARCHAR(100),
    ETC2            VARCHAR(100),
    ETC3            VARCHAR(100),
    ETC4            VARCHAR(100),
    CHECK_FLAG      CHAR(1) NOT NULL DEFAULT 'N',
    KEY IDX_SMS_MSG_LOG_01 (CHECK_FLAG)
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS IMC_AT_BIZ_MSG_LOG (
    ID                 BIGINT NOT NULL PRIMARY KEY,
    SENDER_KEY         VARCHAR(100),
    PHONE_NUMBER       VARCHAR(100) NOT NULL,
    TEMPLATE_CODE      VARCHAR(100),
    MESSAGE            VARCHAR(4000),
    RESEND_MT_TYPE     VARCHAR(2),
    REQUEST_UID        VARCHAR(100),
    REQUEST_DATE       VARCHAR(14),
    REPORT_CODE        VARCHAR(4),
    REPORT_DATE        VARCHAR(14),
    RESEND_REPORT_CODE VARCHAR(4),
    ETC1               VARCHAR(100),
    ETC2               VARCHAR(100),
    ETC3               VARCHAR(100),
    ETC4               VARCHAR(100),
    CHECK_FLAG         CHAR(1) NOT NULL DEFAULT 'N',
    KEY IDX_AT_BIZ_MSG_LOG_01 (CHECK_FLAG)
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS IMC_FT_BIZ_MSG_LOG (
    ID           BIGINT NOT NULL PRIMARY KEY,
    SENDER_KEY   VARCHAR(100),
    PHONE_NUMBER VARCHAR(100) NOT NULL,
    MESSAGE      VARCHAR(4000),
    REQUEST_UID  VARCHAR(100),
    REQUEST_DATE VARCHAR(14),
    REPORT_CODE  VARCHAR(4),
    REPORT_DATE  VARCHAR(14),
    ETC1         VARCHAR(100)
) ENGINE=InnoDB;

