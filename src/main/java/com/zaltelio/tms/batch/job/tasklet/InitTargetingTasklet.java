/*
 * Prepares the targeting step of a send job. It loads the targeting row for the job's msgId and
 * picks a recipient source by target type: uploaded file, external DB query, condition, related
 * query or AMC audience. It then counts the recipients and writes into the job execution context
 * everything later steps read. beforeStep must run before execute, because execute reads job
 * parameters through the StepExecution that beforeStep saves. After counting, removePrevTargetData
 * deletes earlier send-list rows and stores the new count, unless the context already marks the
 * all-device first pass as "pass".
 */
package com.zaltelio.tms.batch.job.tasklet;

import com.zaltelio.amc.client.AmcClient;
import com.zaltelio.amc.client.model.request.ContactRequest;
import com.zaltelio.tms.batch.job.constrants.JobExecutionContextConstrants;
import com.zaltelio.tms.batch.job.constrants.JobParamConstrants;
import com.zaltelio.tms.batch.service.ComposeTargetSqlService;
import com.zaltelio.tms.batch.service.PostIdDevideService;
import com.zaltelio.tms.batch.service.TargetServerService;
import com.zaltelio.tms.common.model.target.TargetCondInfo;
import com.zaltelio.tms.common.model.target.TargetDbInfo;
import com.zaltelio.tms.common.model.target.TargetFileInfo;
import com.zaltelio.tms.common.model.target.TargetInfo;
import com.zaltelio.tms.common.security.ZaltelioDecryptor;
import com.zaltelio.tms.common.security.ZaltelioEncryptor;
import com.zaltelio.tms.constrants.ChannelType;
import com.zaltelio.tms.constrants.TargetType;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Implements both Tasklet and StepExecutionListener, so it must also be registered as a listener
 * of its own step; beforeStep then fills stepExecution for execute on the same instance.
 */
public class InitTargetingTasklet implements Tasklet, StepExecutionListener {

	private static final Logger log = LoggerFactory.getLogger(InitTargetingTasklet.class);

	/**
	 * Set only by beforeStep; execute dereferences it without a null check, so calling execute
	 * first fails.
	 */
	private StepExecution stepExecution;
	
	/**
	 * SQL text injected through the setters below. selectTargetInfo takes the msgId as its only
	 * parameter, and updateTargetInfo takes the target count followed by the msgId.
	 */
	private String selectTargetInfo;
	private String updateTargetInfo;
	private String updateTargetTotalInfo;

	/**
	 * deleteSendList is bound to one post ID and deleteAmcTargetList to the msgId;
	 * removePrevTargetData reruns each until it affects no rows.
	 */
	private String deleteSendList;
	private String deleteAmcTargetList;
	private String deleteTargetData;
	/**
	 * Column header lines for file targets; execute copies the one matching the channel into
	 * KEY_HEADER, and a channel with no match leaves KEY_HEADER unset.
	 */
	private String emailMappingHeader;
	private String smsMappingHeader;
	private String kakaoMappingHeader;
	private String pushMappingHeader;
	private String totalMappingHeader;
	private String amcMappingHeader;
	/**
	 * Bound to the site ID; queryForMap needs exactly one result row, and execute reads
	 * AMC_SITE_KEY and AMC_WEB_KEY from it.
	 */
	private String selectAmcSiteKeyInfo;
	/**
	 * When this stays null, execute builds the AMC client with a built-in base URI instead.
	 */
	private String amcBaseUrl; 

	/**
	 * Directory that is joined with File.separator and the stored file name to open a file target.
	 */
	@Value("#{config['target.file.upload.path']}")
	private String fileUploadPath;

	/**
	 * Key used both to decrypt DB_PWD from the targeting row and to encrypt the password put into
	 * the execution context.
	 */
	@Value("#{config['tms.db.enc.key']}")
	private String encKey;

	@Autowired
	TargetServerService targetServerService;

    @Autowired
    PostIdDevideService postIdDevideService;

	@Autowired
	ComposeTargetSqlService composeTargetSqlService;
	
	@Autowired
	private JdbcTemplate jdbcTemplate;

    /**
     * Rebuilt on every AMC execution; only the AMC branch of execute uses it.
     */
    private AmcClient client;


	protected final static String XLS = "xls";
    protected final static String XLSX = "xlsx";
	/**
	 * Compared with the USE_LOGIN column; the COND branch switches A to L for one count and then
	 * restores A.
	 */
	protected final static String ALL_DEVICE = "A";
	protected final static String LOGIN_DEVICE = "L";

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		
		// Every value comes from job parameters; msgId selects the targeting row, and postId is
		// the post whose send list is cleared.
		String postId = stepExecution.getJobParameters().getString(JobParamConstrants.POST_ID);
		String msgId = stepExecution.getJobParameters().getString(JobParamConstrants.MSG_ID);
		String targetType = stepExecution.getJobParameters().getString(JobParamConstrants.TARGET_TYPE);			
		String channelType = stepExecution.getJobParameters().getString(JobParamConstrants.CHN_TYPE);
        String listTable = stepExecution.getJobParameters().getString(JobParamConstrants.SEND_LIST_TABLE);
		String deduplicationYn = stepExecution.getJobParameters().getString(JobParamConstrants.DEDUPLICATION_YN);

		log.info("InitTargetingTasklet start [channel:{}, postId:{}, targetType:{}, deduplicationYn:{}]", new Object[]{channelType, postId, targetType, deduplicationYn});

		// JdbcTemplate.queryForObject requires exactly one row, so a msgId with no targeting row
		// or with several rows makes the step fail here.
		TargetInfo targetInfo = getTargetInfo(targetType, channelType, msgId);
        targetInfo.setTargetType(targetType).setPostId(postId);

        // Entries put in the job execution context are visible to later steps of the same job; the
        // AMC push path overwrites KEY_CHN_TYPE with PUSH.
        stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_CHN_TYPE, channelType);
        stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_SEND_LIST_TABLE, listTable);
        stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_ADD_SITE_USER_YN, targetInfo.getAddSiteUserYn());

        int targetCnt = 0;
        stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_APP_GRP_ID, targetInfo.getAppGrpId());

		// A file target is counted by reading the uploaded file's lines and adding the TARGET_CNT
		// already stored on the targeting row.
		if (TargetType.FILE.getCode().equals(targetInfo.getTargetType())) {
			int lineToSkipCount = 0;
			String targetFileName = targetInfo.getTargetFileInfo().getFileName();
			String fileCharSet = targetInfo.getTargetFileInfo().getFileCharSet();
			String fileIdx = targetInfo.getTargetFileInfo().getFileIdx();
			stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_CHARSET, fileCharSet);
			stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_ID_TARGET_YN, targetInfo.getIdTargetYn());
			stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_FILE_NAME, targetFileName);
			stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_FILE_IDX, fileIdx);
			stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_CHARSET, targetInfo.getTargetFileInfo().getFileCharSet());
			
			// A header flag of exactly Y makes both the later reader and the line count skip one
			// line; any other value, including null, skips none.
			if ("Y".equals(targetInfo.getTargetFileInfo().getTargetFileHeadFlag()))
				lineToSkipCount=1;
			// The delimiter and the skip count are passed to later steps as context values, and
			// the skip count is stored as a String.
			stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_DELIMITER, targetInfo.getTargetFileInfo().getFileDelim());

			if (ChannelType.EMAIL.getCode().equals(channelType)) {
				stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_HEADER, emailMappingHeader);
			} else if (ChannelType.SMS.getCode().equals(channelType)) {
				stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_HEADER, smsMappingHeader);
			} else if (ChannelType.PUSH.getCode().equals(channelType)) {
				stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_HEADER, pushMappingHeader);
			} else if (ChannelType.TOTAL.getCode().equals(channelType)) {
				stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_HEADER, totalMappingHeader);
			} else if (ChannelType.KAKAO.getCode().equals(channelType)) {
				stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_HEADER, kakaoMappingHeader);
			}

			stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_LINES_TO_SKIP, String.valueOf(lineToSkipCount));

			// The count opens the file under fileUploadPath, so a missing file raises an
			// IOException and fails the step.
			targetCnt = getTargetFileLineCount(targetInfo.getTargetFileInfo().getFileName(), targetInfo.getTargetCnt(), lineToSkipCount);

        } else if (TargetType.DB.getCode().equals(targetInfo.getTargetType())) {
                
	        // The stored query becomes the reader SQL that later steps run against the external
	        // database.
	        stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_SQL, targetInfo.getTargetQuery());
	        if(targetInfo.getTargetDbInfo() != null){
	        	stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_JDBC_TYPE, targetInfo.getTargetDbInfo().getDbType());
	        	stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_JDBC_DRIVER, targetInfo.getTargetDbInfo().getDbDriver());
	        	stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_JDBC_URL, targetInfo.getTargetDbInfo().getDbUrl());
	        	stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_JDBC_USER, targetInfo.getTargetDbInfo().getDbUser());
	        	// 배치 저장소에 남는 값이므로 암호화해 두고, reader 에서 복호화한다.
	        	stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_JDBC_PASSWORD, ZaltelioEncryptor.encrypt(targetInfo.getTargetDbInfo().getDbPassword(), encKey, false));
	        }

	        // The count uses the decrypted password from TargetDbInfo, not the encrypted copy
	        // stored in the context.
	        targetCnt = getTargetDBTargetCnt(targetInfo);

        } else if (TargetType.COND.getCode().equals(targetInfo.getTargetType())) {
        	// Condition-based targeting passes the app IDs and session date range to later steps
        	// before counting.
        	stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_ANDROID_ID, targetInfo.getTargetCondInfo().getAndroidAppId());
        	stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_IOS_ID, targetInfo.getTargetCondInfo().getIOsAppId());
        	stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_SESSION_START_DATE, targetInfo.getTargetCondInfo().getSessionStartDate());
        	stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_SESSION_END_DATE, targetInfo.getTargetCondInfo().getSessionEndDate());

            //회원기반 우선 타켓팅인 경우 비회원 타켓팅 대기
            if( (ALL_DEVICE.equals(targetInfo.getUseLogin())) &&
                    "unpass".equalsIgnoreCase( stepExecution.getJobExecution().getExecutionContext().getString(JobExecutionContextConstrants.TAGET_ALL_DEVICE_STEP1, "unpass")) ) {
                //그러므로 회원기반 타겟팅만 카운트 체크 한다.
                targetInfo.setUseLogin(LOGIN_DEVICE);
                // The count runs with USE_LOGIN forced to L, then A is restored, so the count
                // below runs with the original setting and both results are added. For example,
                // 120 from this call plus 300 from the next gives 420.
                targetCnt += composeTargetSqlService.getCondTargetCount(msgId, channelType, targetInfo, stepExecution.getJobExecution().getExecutionContext());
                targetInfo.setUseLogin(ALL_DEVICE);
            }

          	// Runs for every COND target; when the block above ran, this result is added to its
          	// count.
          	targetCnt += composeTargetSqlService.getCondTargetCount(msgId, channelType, targetInfo, stepExecution.getJobExecution().getExecutionContext());

        } else if (TargetType.REL.getCode().equals(targetInfo.getTargetType())) {
            
        		// A related-query target uses the batch's own jdbcTemplate for both the reader SQL
        		// and the count, unlike DB targets, which connect to the external database.
        		stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_SQL, targetInfo.getTargetQuery());
    	        // 대상자 카운트를 체크 한다.	
    	        String query = "select count(*) from (" + targetInfo.getTargetQuery() + ") tmp";
    	        // The stored query is wrapped as a derived table, so it must be a single select
    	        // without a trailing semicolon.
    	        targetCnt = jdbcTemplate.queryForObject(query, Integer.class);
        } else if (TargetType.AMC.getCode().equals(targetInfo.getTargetType())) {
            /**
             * is Site Key( web site key, app site key )
             */
            Map<String, Object> keyInfo = jdbcTemplate.queryForMap(selectAmcSiteKeyInfo, new Object[] {targetInfo.getSiteId()});

            // Push sends, or AMC targets whose first channel is push, reuse the condition-based
            // setup; getTargetInfo fills targetCondInfo only in this same case.
            if(ChannelType.PUSH.getCode().equals(channelType) || ChannelType.PUSH.getCode().equals(targetInfo.getFirstChannelType()) ) {
                stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_ANDROID_ID, targetInfo.getTargetCondInfo().getAndroidAppId());
                stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_IOS_ID, targetInfo.getTargetCondInfo().getIOsAppId());
                stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_SESSION_START_DATE, targetInfo.getTargetCondInfo().getSessionStartDate());
                stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_SESSION_END_DATE, targetInfo.getTargetCondInfo().getSessionEndDate());

                // Its return value is not kept here; the target count for AMC comes from the
                // contact query further down.
                composeTargetSqlService.getCondTargetCount(msgId, channelType, targetInfo, stepExecution.getJobExecution().getExecutionContext());
                // Overwrites the channel stored at the start of execute, so later steps treat this
                // run as a push send.
                stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_CHN_TYPE, ChannelType.PUSH.getCode());

            } else {
                //TODO  AMT - SMT SELECT 형태를 선택 하여 WHERE 문으로 변경 하여 사용 필요
                String query  = "select ATUL.CUST_ID TMS_M_ID, CUST_NAME TMS_M_NAME, CUST_EMAIL TMS_M_EMAIL, CUST_PHONE TMS_M_PHONE " +
                                "FROM TMS_AMC_TARGETING_USER_LIST ATUL " +
                                " LEFT JOIN  TMS_SITE_USER_LIST SUL ON ( ATUL.CUST_ID = SUL.CUST_ID AND SITE_ID = " + targetInfo.getSiteId() + ") " +
                                " WHERE MSG_ID = " + Long.parseLong(msgId.trim());
                // Other channels read the AMC targeting user list for this msgId, left-joined to
                // the site user list on customer ID and site. msgId must parse as a long after
                // trimming, or a NumberFormatException ends the step.
                stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_SQL, query);
            }

            // The audience sequence and both site keys are stored for every AMC target, whichever
            // branch ran above.
            stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_AMC_AUDIENCE_SEQ, targetInfo.getAudienceSeq());
            stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_AMC_SITE_KEY, keyInfo.get("AMC_SITE_KEY"));
            stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_AMC_WEB_KEY, keyInfo.get("AMC_WEB_KEY"));

            // A configured amcBaseUrl takes precedence over the built-in base URI.
            if( amcBaseUrl != null) {
                client = new AmcClient.Builder().setBaseUri(amcBaseUrl).build();
            } else {
                client = new AmcClient.Builder().setBaseUri("http://203.0.113.10:7082/api").build();
            }

            // The request asks for one contact of the audience, and only the total count in the
            // response is used, as the target count.
            ContactRequest req = new ContactRequest();
            req.setSize(1);
            req.setAudienceSeq(String.valueOf(targetInfo.getAudienceSeq()));
            req.setTimeout(20000);
            targetCnt = client.contact.get(req).get().getTotalCount();

        }

		// The default value unpass means removal runs unless an earlier step stored pass under
		// TAGET_ALL_DEVICE_STEP1. It runs after counting, so updateTargetInfo stores the count
		// just computed.
		if (!"pass".equalsIgnoreCase(stepExecution.getJobExecution().getExecutionContext().getString(JobExecutionContextConstrants.TAGET_ALL_DEVICE_STEP1, "unpass"))) {
			removePrevTargetData(msgId, targetInfo, channelType, targetCnt);
		}

		// These entries are written for every target type, after the type-specific ones above.
		stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_ENCRYPT_YN, targetInfo.getEncryptYn());
		stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_SITE_ID, targetInfo.getSiteId());
		// Holds the summed count from whichever branch ran, or 0 when targetType matched no
		// branch.
		stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_TOT_COUNT, targetCnt);
		stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_FIRST_CHANNEL_TYPE, targetInfo.getFirstChannelType());
		stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_MKT_YN, targetInfo.getMktYn());
		stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_DEDUPLICATION_YN, targetInfo.getDeduplicationYn());
		stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_SEQNO, targetInfo.getSeqNo());

		// 로그에는 DB 비밀번호를 가린다.
		Map<String, Object> loggedContext = new HashMap<String, Object>();
		// The entries are copied, so masking touches only the logged map, and the real context
		// keeps the encrypted password for the reader.
		for (Map.Entry<String, Object> entry : stepExecution.getJobExecution().getExecutionContext().entrySet()) {
			loggedContext.put(entry.getKey(), entry.getValue());
		}
		if (loggedContext.containsKey(JobExecutionContextConstrants.KEY_JDBC_PASSWORD)) {
			loggedContext.put(JobExecutionContextConstrants.KEY_JDBC_PASSWORD, "****");
		}
		log.info("jobExecutionContext [{}]", loggedContext.toString());
		// FINISHED tells Spring Batch not to call execute again for this step.
		return RepeatStatus.FINISHED;
	}

	/**
	 * Opens a fresh c3p0 pool on the external database described by TargetDbInfo and runs the
	 * wrapped count query. The finally block closes the pool whether or not the query succeeds.
	 */
	private int getTargetDBTargetCnt(TargetInfo targetInfo) throws PropertyVetoException {
		int targetCnt = 0;

		ComboPooledDataSource dataSource = new ComboPooledDataSource();
		try {
			// setDriverClass can throw PropertyVetoException, which is why the method declares it.
			dataSource.setDriverClass(targetInfo.getTargetDbInfo().getDbDriver());
			dataSource.setJdbcUrl(targetInfo.getTargetDbInfo().getDbUrl());
			dataSource.setUser(targetInfo.getTargetDbInfo().getDbUser());
			dataSource.setPassword(targetInfo.getTargetDbInfo().getDbPassword());

			JdbcTemplate targetJdbcTemplate = new JdbcTemplate(dataSource);
			
			// 대상자 카운트를 체크 한다.
	        String query = "select count(*) from (" + targetInfo.getTargetQuery() + ") tmp";
	        // The stored query is counted as a derived table. For example, select id from member
	        // becomes select count(*) from (select id from member) tmp.
	        targetCnt = targetJdbcTemplate.queryForObject(query, Integer.class);
		} catch (Exception e) {
			// The error is logged and rethrown, so the step fails rather than continuing with a
			// count of zero.
			log.error("getTargetDBTargetCnt select targetCnt  Error : {}", e.toString());
			throw e;
		} finally {
			dataSource.close();
		}

		return targetCnt;
	}

	/**
	 * Returns prevTargetCount plus the number of lines in the file, minus the skipped header
	 * lines.
	 */
	private int getTargetFileLineCount(String fileName, int prevTargetCount, int lineToSkipCount) throws IOException {
		LineNumberReader lnr = null;
		int targetCnt = 0;
		try {
			lnr = new LineNumberReader(new FileReader(new File(fileUploadPath.concat(File.separator).concat(fileName))));
			// Skipping Long.MAX_VALUE characters reads to end of file, and LineNumberReader counts
			// every line terminator it passes, so a last line without a terminator is not counted.
			lnr.skip(Long.MAX_VALUE);

			log.info("lineNumber:{}, lineToSkipCount:{}", lnr.getLineNumber(), lineToSkipCount);
			
			// For example, with prevTargetCount 0 and a header line plus three data lines each
			// ending in a newline, getLineNumber is 4 and the result is 0 + 4 - 1 = 3.
			targetCnt = prevTargetCount + lnr.getLineNumber() - lineToSkipCount;

		} catch (Exception e) {
			log.error("file lineNumberReader error", e);
			throw e;
		} finally {
			// lnr stays null if opening the file failed, so close is only attempted on a reader
			// that was created.
			if (lnr != null) {
				lnr.close();
			}
		}

		return targetCnt;
	}

	/**
	 * Deletes and the count update run only when NEXT_TARGET_YN is exactly N; for any other value,
	 * including null, nothing is removed and the stored count is left as it was.
	 */
	private void removePrevTargetData(String msgId, TargetInfo targetInfo, String channelType, int targetCnt) {

		if ("N".equals(targetInfo.getNextTarget())) {

			List<String> postIdList = new ArrayList<String>();
			// With AB_TEST_YN set to Y, the send lists of every POST_ID that getAbTestPostIds
			// returns for this message and post are cleared; otherwise only the job's own post is
			// cleared.
			if ("Y".equals(targetInfo.getAbTestFileYn())) {
				List<Properties> list = postIdDevideService.getAbTestPostIds(msgId, targetInfo.getPostId());
				for (Properties prop : list) {
					postIdList.add(prop.getProperty("POST_ID"));
				}
			} else {
				postIdList.add(targetInfo.getPostId());
			}

			int count = 0;
			int totalDeleteCount = 0;

			for (String postId : postIdList) {
				// Called once for each post, before that post's send-list rows are deleted.
				targetServerService.initTargetServerInfo(postId);
                // Both counters restart for each post, so the log shows a running total per post.
                count = 0;
				totalDeleteCount = 0;
				// The delete repeats until a pass reports zero affected rows, adding each pass to
				// the logged total.
				do {
					count = jdbcTemplate.update(deleteSendList, new Object[] {postId});
					totalDeleteCount += count;
					
					log.info("prev target date remove...[postId:{}, count:{}]", postId, totalDeleteCount);
				} while (count > 0);
			}

            count = 0;
            totalDeleteCount = 0;

            // Only AMC targets also clear the AMC targeting user list for this msgId, which feeds
            // the reader SQL built in execute.
            if(TargetType.AMC.getCode().equals(targetInfo.getTargetType())) {
                do {
                    count = jdbcTemplate.update(deleteAmcTargetList, new Object[]{msgId});
                    totalDeleteCount += count;

                    log.info("prev amc target date remove...[msgId:{}, count:{}]", msgId, totalDeleteCount);
                } while (count > 0);
            }

			// Stores the new count for msgId after all deletes have finished.
			jdbcTemplate.update(updateTargetInfo, new Object[] { targetCnt, msgId });

		}
	}


	/**
	 * 타겟팅 정보 조회
	 */
	private TargetInfo getTargetInfo(final String targetType, final String channelType, String msgId) {
		// Maps the single targeting row for msgId. Which columns are read depends on targetType,
		// so selectTargetInfo must return the columns of that type plus the common columns read at
		// the end.
		return jdbcTemplate.queryForObject(selectTargetInfo, new RowMapper<TargetInfo>() {

			@Override
			public TargetInfo mapRow(ResultSet rs, int rowNum) throws SQLException {

                TargetInfo targetInfo = new TargetInfo();
                targetInfo.setTargetType(targetType);

				if (TargetType.DB.getCode().equals(targetType)) {
					
					// If decryption throws, dbPwd keeps the raw DB_PWD value and the error is only
					// logged, so the later count connects with that value.
					String dbPwd = rs.getString("DB_PWD");
					try {
						dbPwd = ZaltelioDecryptor.decrypt(rs.getString("DB_PWD"), encKey);
					} catch (Exception e) {
						log.info("Decrypt Error :{}", e.toString());
					}
					
					TargetDbInfo targetDbInfo = new TargetDbInfo();
					targetDbInfo.setDbDriver(rs.getString("DB_DRV"))
						.setDbType(rs.getString("DB_TYPE"))
						.setDbUrl(rs.getString("DB_URL"))
						.setDbUser(rs.getString("DB_USR"))
						.setDbPassword(dbPwd);

					targetInfo.setTargetDbInfo(targetDbInfo);

					targetInfo.setTargetQuery(rs.getString("TARGET_DB_QUERY"));
				} else if (TargetType.FILE.getCode().equals(targetType)) {
					TargetFileInfo targetFileInfo = new TargetFileInfo();
					targetFileInfo.setFileName(rs.getString("TARGET_FILE_NAME"))
						.setFileDelim(rs.getString("TARGET_FILE_DELIM"))
                        .setFileIdx(rs.getString("TARGET_FILE_IDX"))
						.setTargetFileHeadFlag(rs.getString("TARGET_FILE_HEAD_FLAG"))
						.setFileCharSet(rs.getString("TARGET_FILE_ENCODING"));
					targetInfo.setTargetFileInfo(targetFileInfo)
						.setIdTargetYn(rs.getString("ID_TARGET_YN"));
				} else if (TargetType.COND.getCode().equals(targetType)) {
					TargetCondInfo targetCondInfo = new TargetCondInfo();
					// The app and group IDs are read with getInt, which returns 0 for SQL NULL.
					targetCondInfo.setAndroidAppId(rs.getInt("ANDROID_APP_ID"));
					targetCondInfo.setIOsAppId(rs.getInt("IOS_APP_ID"));
					targetCondInfo.setAppGrpId(rs.getInt("APP_GRP_ID"));
					targetCondInfo.setSessionStartDate(rs.getString("APP_SESS_START"));
					targetCondInfo.setSessionEndDate(rs.getString("APP_SESS_END"));
					targetInfo.setUsePlatform(rs.getString("USE_PLATFORM"));
					targetInfo.setUseCondition(rs.getString("USE_CONDITION"));
					targetInfo.setTargetCondInfo(targetCondInfo);
				} else if (TargetType.REL.getCode().equals(targetType)) {
					targetInfo.setTargetQuery(rs.getString("TARGET_DB_QUERY"));
				}

                // A separate check outside the chain above; for AMC push sends it fills the same
                // condition fields as the COND branch.
                if (TargetType.AMC.getCode().equals(targetType)) {
                    if (ChannelType.PUSH.getCode().equals(channelType) || ChannelType.PUSH.getCode().equals(rs.getString("FIRST_CHANNEL_TYPE"))) {
                        TargetCondInfo targetCondInfo = new TargetCondInfo();
                        targetCondInfo.setAndroidAppId(rs.getInt("ANDROID_APP_ID"));
                        targetCondInfo.setIOsAppId(rs.getInt("IOS_APP_ID"));
                        targetCondInfo.setAppGrpId(rs.getInt("APP_GRP_ID"));
                        targetCondInfo.setSessionStartDate(rs.getString("APP_SESS_START"));
                        targetCondInfo.setSessionEndDate(rs.getString("APP_SESS_END"));
                        targetInfo.setUsePlatform(rs.getString("USE_PLATFORM"));
                        targetInfo.setUseCondition(rs.getString("USE_CONDITION"));
                        targetInfo.setTargetCondInfo(targetCondInfo);
                    }

                    // AUDIENCE_SEQ is the value sent to the AMC contact query and stored in the
                    // context.
                    targetInfo.setAudienceSeq(rs.getInt("AUDIENCE_SEQ"));
                }
			
				// These columns are read for every target type, so the row must contain them
				// whatever the type.
				targetInfo.setUseLogin(rs.getString("USE_LOGIN"));
				targetInfo.setMktYn(rs.getString("MKT_YN"));
				targetInfo.setEncryptYn(rs.getString("ENCRYPT_YN"));
				targetInfo.setSiteId(rs.getInt("SITE_ID"));
				targetInfo.setTargetCnt(rs.getInt("TARGET_CNT"));
				targetInfo.setAppGrpId(rs.getInt("APP_GRP_ID"));
				// NEXT_TARGET_YN and AB_TEST_YN decide what removePrevTargetData deletes, and
				// FIRST_CHANNEL_TYPE can route AMC targets onto the push path.
				targetInfo.setWhereInfo(rs.getString("WHERE_INFO")).setNextTarget(rs.getString("NEXT_TARGET_YN")).setAbTestFileYn(rs.getString("AB_TEST_YN")).setAddSiteUserYn(rs.getString("ADD_SITE_USER_YN"))
					.setFirstChannelType(rs.getString("FIRST_CHANNEL_TYPE"));
				targetInfo.setSeqNo(rs.getString("SEQNO"));
				return targetInfo;
			}
		}, msgId);
	}

	/**
	 * Step 실행전 실행
	 */
	@Override
	public void beforeStep(StepExecution stepExecution) {
		// Kept for execute, which reads job parameters and the job execution context through it.
		this.stepExecution = stepExecution;
	}

	/**
	 * Step 실행후 실행
	 */
	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		// Returns the step's existing exit status unchanged.
		return stepExecution.getExitStatus();
	}

	/**
	 * The SQL statements, header lines and AMC settings are supplied only through these setters;
	 * none of them has a default in this class.
	 */
	public void setSelectTargetInfo(String selectTargetInfo) {
		this.selectTargetInfo = selectTargetInfo;
	}

	public void setUpdateTargetInfo(String updateTargetInfo) {
		this.updateTargetInfo = updateTargetInfo;
	}

	public void setUpdateTargetTotalInfo(String updateTargetTotalInfo) {
		this.updateTargetTotalInfo = updateTargetTotalInfo;
	}

	public void setDeleteSendList(String deleteSendList) {
		this.deleteSendList = deleteSendList;
	}

    public void setDeleteAmcTargetList(String deleteAmcTargetList) {
        this.deleteAmcTargetList = deleteAmcTargetList;
    }

	public void setDeleteTargetData(String deleteTargetData) {
		this.deleteTargetData = deleteTargetData;
	}

	public void setEmailMappingHeader(String emailMappingHeader) {
		this.emailMappingHeader = emailMappingHeader;
	}

	public void setSmsMappingHeader(String smsMappingHeader) {
		this.smsMappingHeader = smsMappingHeader;
	}

	public void setKakaoMappingHeader(String kakaoMappingHeader) {
		this.kakaoMappingHeader = kakaoMappingHeader;
	}

	public void setPushMappingHeader(String pushMappingHeader) {
		this.pushMappingHeader = pushMappingHeader;
	}
	
	public void setTotalMappingHeader(String totalMappingHeader) {
		this.totalMappingHeader = totalMappingHeader;
	}

    public void setAmcMappingHeader(String amcMappingHeader) {
        this.amcMappingHeader = amcMappingHeader;
    }
    
    public void setSelectAmcSiteKeyInfo(String selectAmcSiteKeyInfo) {
        this.selectAmcSiteKeyInfo = selectAmcSiteKeyInfo;
    }


    /**
     * If this is never called, amcBaseUrl stays null and execute uses the built-in address.
     */
    public void setAmcBaseUrl(String amcBaseUrl) { this.amcBaseUrl = amcBaseUrl; }

}
