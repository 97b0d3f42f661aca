/*
 * Builds the SELECT, FROM and WHERE fragments of a target-extraction query from injected SQL
 * clause strings and a TargetInfo, and stores them in the Spring Batch ExecutionContext for later
 * steps. It then counts the rows that query would return and gives back that count. The clause
 * strings come in through setters and must be set before getCondTargetCount runs. That method
 * picks the AMC clauses or, for push, the logout or login clause set, then adds platform app-id
 * clauses and optional user, device, app-version and OS-version conditions read with the
 * selectTargetCondition query. On Oracle, hint markers are replaced by hint constants chosen by
 * condition use and login targeting, separately for the stored query and the count query.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.job.constrants.CondTargetOracleHintConstrants;
import com.zaltelio.tms.batch.job.constrants.JobExecutionContextConstrants;
import com.zaltelio.tms.batch.service.ComposeTargetSqlService;
import com.zaltelio.tms.common.model.target.TargetInfo;
import com.zaltelio.tms.constrants.ChannelType;
import com.zaltelio.tms.constrants.TargetType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * 
 * description : 대상자 생성을 위한 SQL 조립을 위한 서비스 구현
 */
public class ComposeTargetSqlServiceImpl implements ComposeTargetSqlService {
	private static final Logger log = LoggerFactory.getLogger(ComposeTargetSqlServiceImpl.class);

	protected static final int NOT_EXIST = 0;
	protected static final int EXIST = 1;

	/**
	 * Keys read from each row returned by selectTargetCondition: VALUE holds the condition value,
	 * TARGET_CLASS its class (USER or a grouped class), TARGET_COLUMN the session column name and
	 * OPERATOR the SQL comparison operator.
	 */
	protected static final String VALUE = "VALUE"; 
	protected static final String CLASS = "TARGET_CLASS";
	protected static final String USER = "USER"; 
	protected static final String OPERATOR = "OPERATOR"; 
	protected static final String COLUMN_NAME = "TARGET_COLUMN"; 
	/**
	 * Class values that key the lists in condListMap; each non-empty list becomes one
	 * parenthesized OR group in the session condition.
	 */
	protected static final String DEVICE = "DEVICE";
	protected static final String APP_VER = "APP_VER";
	protected static final String OS_VER = "OS_VER";
	
	/**
	 * Column names written into those OR groups, e.g. DEVICE_ANALY_ID=12.
	 */
	protected static final String DEVICE_ANALY_ID = "DEVICE_ANALY_ID";
	protected static final String APP_VER_ANALY_ID = "APP_VER_ANALY_ID";
	protected static final String OS_VER_ANALY_ID = "OS_VER_ANALY_ID";
	/**
	 * The three device values are compared with TargetInfo.getUseLogin(), while ANDROID and IOS
	 * are compared with getUsePlatform(), so ALL_DEVICE and ANDROID can share a value without
	 * clashing.
	 */
	protected static final String ALL_DEVICE = "A";
	protected static final String LOGOUT_DEVICE = "U";
	protected static final String LOGIN_DEVICE = "L";
	protected static final String ANDROID = "A";
	protected static final String IOS = "I";
	protected static final String EQUAL = "=";
	protected static final String IN = "IN";
	
	/**
	 * Compared with TargetInfo.getUseCondition() to decide whether stored user conditions are
	 * applied.
	 */
	protected static final String USE = "Y";
	protected static final String IS_EMPTY = " = \'\'";
	protected static final String IS_NOT_EMPTY = " != \'\'";
	protected static final String IS_NULL = " IS NULL";
	protected static final String IS_NOT_NULL = " IS NOT NULL";
	
	/**
	 * DEVICE 조건을 조회 하기 위한 쿼리
	 */
    private String selectTargetCondition;
    
    /**
     * 안드로이드 App 추출쿼리 생성하기 위한 구문 쿼리
     */
    private String androidAppIdClause;
    /**
     * iOS App 추출 쿼리 생성하기 위한 구문 쿼리
     */
    private String iOSAppIdClause;
    /**
     * 사용자 세션상태 쿼리 생성하기 위한 구문 쿼리
     */
    private String userSessRawCond;
    
    /**
     * 이메일 수신 가능한 사용자 추출시 사용될 조건
     */
    private String siteUserMktEmailYn;
    /**
     * 푸시 수신 가능한 사용자 추출시 사용될 조건
     */
    private String siteUserMktPushYn;
    /**
     * SMS 수신 가능한 사용자 추출시 사용될 조건
     */
    private String siteUserMktSmsYn;
    
    /**
     * 로그아웃 상태의 사용자를 추출할 경우 사용될 SELECT SQL 문/*REPLACE_HINT*\/
     */
    private String logoutSelectClause;
    /**
     * 로그아웃 상태의 사용자를 추출할 경우 사용될 From SQL 문
     */
    private String logoutFromClause;
    /**
     * 로그아웃 상태의 사용자를 추출할 경우 사용될 Where SQL 문
     */
    private String logoutWhereClause;
    
    /**
     * 로그인 상태의 사용자를 추출할 경우 사용될 SELECT SQL 문
     */
    private String loginSelectClause;
    /**
     * 로그인 상태의 사용자를 추출할 경우 사용될 From SQL 문
     */
    private String loginFromClause;
    /**
     * 로그인 상태의 사용자를 추출할 경우 사용될 Where SQL 문
     */
    private String loginWhereClause;
    
    /**
     * AMC 대상자 조회시 사용될 SELECT 절
     */
    private String loginSelectClauseForAmcTargeting;
    
    /**
     * AMC 대상자 생성을 위해 배치에서 사용되는 FROM 절
     */
    private String loginFromClauseForAmcTargeting;
    
    /**
     * AMC 대상자 생성을 위해 배치에서 사용되는 Where 절
     */
    private String loginWhereClauseAppendForAmcTargeting;
    
    /**
     * JdbcTemplate
     */
	@Autowired
    private JdbcTemplate jdbcTemplate;
	/**
	 * Runs the final count with named parameters, whereas jdbcTemplate runs the condition lookup
	 * with positional ones.
	 */
	@Autowired
	NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	
	/**
	 * Compared case-insensitively with "mysql", "mariadb" and "ORACLE"; any other value gets
	 * neither the LIMIT clause nor hint replacement.
	 */
	@Value("#{dbConfig['tms.jdbc.type']}")
	protected String dbType;
	
	/**
	 * Assembles the clauses into builders, stores the hinted SELECT and WHERE plus the FROM in the
	 * execution context, then wraps SELECT/FROM/WHERE in "select count(*) from (...) tmp" and
	 * returns the result. The context is written before the count, so later steps see the clauses
	 * even when 0 is returned early because the all-device first step is marked "pass".
	 */
	@Override
	public int getCondTargetCount(String msgId, String channelType, TargetInfo targetInfo
			, ExecutionContext executionContext) {
		
		// Dates stay empty strings when there is no TargetCondInfo; they are still bound as
		// startDate and endDate, but the session raw condition is only placed first when both are
		// non-empty.
		String sessionStartDate = "";
		String sessionEndDate = "";
		if(targetInfo.getTargetCondInfo() != null) {
			sessionStartDate = targetInfo.getTargetCondInfo().getSessionStartDate();
			sessionEndDate   = targetInfo.getTargetCondInfo().getSessionEndDate();
		}
		
		// targetUserType is dereferenced only inside the push branch, so AMC and other channels
		// never read it.
		String targetUserType = targetInfo.getUseLogin();
		String useCondition = targetInfo.getUseCondition();
		String platformType = targetInfo.getUsePlatform();
		
		StringBuilder whereClauseBuilder = new StringBuilder();
		StringBuilder fromClauseBuilder = new StringBuilder();
		StringBuilder selectClauseBuilder = new StringBuilder();
		StringBuilder userSessionCondBuf = new StringBuilder();

		// Set only by the login branch of the push path; AMC and non-push targets keep false and
		// so receive the logout hints on Oracle.
		boolean isLoginTargeting = false;

		boolean isMkt = "Y".equalsIgnoreCase(targetInfo.getMktYn());

		if(log.isDebugEnabled())
			log.debug("useCondition:{}, sessionStartDate:{}, sessionEndDate:{}", new Object[] {useCondition, sessionStartDate, sessionEndDate});
		
		// Collects named values as clauses are built: lower-cased USER condition columns here,
		// then siteId, appGrpId, app ids and dates after the clauses are stored.
		MapSqlParameterSource parameterSource = new MapSqlParameterSource();

		// The AMC check comes before the channel check, so an AMC target uses its own clauses even
		// on push and gets no platform or condition clauses. For any channel other than push, all
		// three builders stay empty.
		if(TargetType.AMC.getCode().equals(targetInfo.getTargetType())) {
			selectClauseBuilder.append(loginSelectClauseForAmcTargeting);
	    	fromClauseBuilder.append(loginFromClauseForAmcTargeting);
	    	whereClauseBuilder.append(loginWhereClauseAppendForAmcTargeting);
		} else if(ChannelType.PUSH.getCode().equals(channelType) || ChannelType.PUSH.getCode().equals(targetInfo.getFirstChannelType())) {

        	String step1 = null;
			String step2 = null;
			// Defaults of -1 when the keys are absent; these ids are used only as positional
			// parameters of selectTargetCondition.
			int forAndroidAppId = executionContext.getInt(JobExecutionContextConstrants.KEY_ANDROID_ID, -1);
			int forIOsAppId = executionContext.getInt(JobExecutionContextConstrants.KEY_IOS_ID, -1);

			// For ALL_DEVICE the step flags default to "unpass" when absent, and the user type is
			// recorded in the context for later steps.
			if(targetUserType.equals(ALL_DEVICE)) {

				step1 = executionContext.getString(JobExecutionContextConstrants.TAGET_ALL_DEVICE_STEP1, "unpass");
				step2 = executionContext.getString(JobExecutionContextConstrants.TAGET_ALL_DEVICE_STEP2, "unpass");
				executionContext.put(JobExecutionContextConstrants.TAGET_USER_TYPE, ALL_DEVICE);
			}
			
			// Example: ALL_DEVICE with no step1 flag reads "unpass" and takes the logout clauses;
			// once step1 holds any other value the login clauses are used instead. LOGIN_DEVICE or
			// any other value always takes the login branch.
			if(targetUserType.equals(LOGOUT_DEVICE) ||
					(targetUserType.equals(ALL_DEVICE) && "unpass".equals(step1))) {
				// 비회원
		    	selectClauseBuilder.append(logoutSelectClause);
		    	fromClauseBuilder.append(logoutFromClause);
		    	whereClauseBuilder.append(logoutWhereClause);
		    	
			} else {
				// 회원
		    	selectClauseBuilder.append(loginSelectClause);
		    	fromClauseBuilder.append(loginFromClause);
		    	whereClauseBuilder.append(loginWhereClause);
		    	// Drives the choice between login and logout hints on Oracle.
		    	isLoginTargeting = true;
			}
			

			// android or ios local 테이블 검색 
			if(ANDROID.equals(platformType)){
				whereClauseBuilder.append(androidAppIdClause);
			} else if(IOS.equals(platformType)){
				whereClauseBuilder.append(iOSAppIdClause);
	        }
			

			// 사용자 조건정보 가져오기
			if(USE.equals(useCondition)) {
				
				// 세션 기간이 모두 있을 때만 세션 조건 사용
				if(!"".equals(sessionStartDate) && !"".equals(sessionEndDate)) {
					userSessionCondBuf.append(userSessRawCond);
				}
				
				// Positional parameters are bound in the order Android app id, iOS app id, msgId,
				// which must match the placeholders in selectTargetCondition.
				List<Map<String, Object>> targetConditionList =
						jdbcTemplate.queryForList(selectTargetCondition,
								new Object[]{
										forAndroidAppId, 
										forIOsAppId, 
										msgId
										});
				String condClass = null;
				String userCondKey = null;
				String userCondValue = null;
				String appendix = null;
				List<String> deviceCond = new ArrayList<String>();
				List<String> osVerCond = new ArrayList<String>();
				List<String> appVerCond = new ArrayList<String>();
				// Groups non-USER values by class so each class yields one OR group; HashMap order
				// decides the order of groups, and since they are joined by AND this does not
				// change the result.
				Map<String,List<String>> condListMap = new HashMap<String,List<String>>();
				condListMap.put(DEVICE, deviceCond);
				condListMap.put(APP_VER, appVerCond);
				condListMap.put(OS_VER, osVerCond);
				for(Map<String, Object> targetConditionMap : targetConditionList) {
					if(log.isDebugEnabled()) {
						log.debug("targetConditionMap :[{}]", targetConditionMap.toString());
					}
					// toString() is called on each of these columns, so every row must carry
					// non-null TARGET_CLASS, TARGET_COLUMN and VALUE.
					condClass = targetConditionMap.get(CLASS).toString();
					userCondKey = targetConditionMap.get(COLUMN_NAME).toString().toLowerCase();
					userCondValue =targetConditionMap.get(VALUE).toString();
					
					// user session RAW table
					if(!USER.equals(condClass)) {
						List<String> cond = condListMap.get(condClass);
						cond.add(userCondValue);
					} else {
						// Example: TARGET_COLUMN "AGE", OPERATOR ">=", VALUE 20 appends " AND age
						// >= :age" and binds age=20. Two USER rows on the same column reuse one
						// parameter name, so the later addValue replaces the earlier value.
						userSessionCondBuf.append(" AND ");
						userSessionCondBuf.append(userCondKey.toLowerCase());
						userSessionCondBuf.append(" ").append(targetConditionMap.get(OPERATOR)).append(" ");
						userSessionCondBuf.append(":"+userCondKey);
						// The context keeps the string form under the lower-cased column name,
						// while the parameter source keeps the original object.
						executionContext.put(userCondKey, targetConditionMap.get(VALUE).toString());
						
						parameterSource.addValue(userCondKey, targetConditionMap.get(VALUE));
					}
				}
				// Example: DEVICE values 3 and 7 append " AND  ( DEVICE_ANALY_ID=3 OR
				// DEVICE_ANALY_ID=7 ) "; empty lists add nothing.
				Iterator<String> keys = condListMap.keySet().iterator();
				while(keys.hasNext()) {
					String key = keys.next();
					if(DEVICE.equals(key)) { 
						List<String> condDetailList = condListMap.get(key);
						if(condDetailList.size() > 0) {
							userSessionCondBuf.append(" AND ");
							
							userSessionCondBuf.append(" ( ");                                                                                                              
							          
							for (int i = 0; i < condDetailList.size(); i++) 
							{ 
								userSessionCondBuf.append(DEVICE_ANALY_ID).append(EQUAL).append(condDetailList.get(i));                                                                                                        
								// Leaves out the separator after the last element so the group
								// ends cleanly before ")".
								if (i != condDetailList.size() - 1) {                                                                                           
									userSessionCondBuf.append(" OR ");                                                                            
								}                                                                                                        
							}                                                                                                                      
							userSessionCondBuf.append(" ) "); 
						}
					} else if(APP_VER.equals(key)) {
						List<String> condDetailList = condListMap.get(key);
						if(condDetailList.size() > 0) {
							userSessionCondBuf.append(" AND ");
							
							userSessionCondBuf.append(" ( ");                                                                                                              
							          
							for (int i = 0; i < condDetailList.size(); i++) 
							{ 
								userSessionCondBuf.append(APP_VER_ANALY_ID).append(EQUAL).append(condDetailList.get(i));                                                                                                  
								if (i != condDetailList.size() - 1) {                                                                                           
									userSessionCondBuf.append(" OR ");                                                                            
								}                                                                                                        
							}                                                                                                                      
							userSessionCondBuf.append(" ) "); 
						}
					} else if(OS_VER.equals(key)) {
						List<String> condDetailList = condListMap.get(key);
						if(condDetailList.size() > 0) {
							userSessionCondBuf.append(" AND ");
							
							userSessionCondBuf.append(" ( ");                                                                                                              
							          
							for (int i = 0; i < condDetailList.size(); i++) 
							{ 
								userSessionCondBuf.append(OS_VER_ANALY_ID).append(EQUAL).append(condDetailList.get(i));                                                                                                  
								if (i != condDetailList.size() - 1) {                                                                                           
									userSessionCondBuf.append(" OR ");                                                                            
								}                                                                                                        
							}                                                                                                                      
							userSessionCondBuf.append(" ) "); 
						}
					}
				}
			}
			
			// The closing ")" appended below pairs with an opening in userSessRawCond, so the raw
			// condition must lead the buffer whenever anything was added.
			if(userSessionCondBuf.length() > 0) {
				// 세션 기간 없이 조건만 있으면 세션 하위 쿼리를 기간 없이 연다
				if(userSessionCondBuf.indexOf(userSessRawCond) != 0) {
					userSessionCondBuf.insert(0, userSessRawCond);
				}
				// MySQL and MariaDB get LIMIT 1 inside the session subquery, just before it is
				// closed.
				if("mysql".equalsIgnoreCase(dbType) || "mariadb".equalsIgnoreCase(dbType)){
					userSessionCondBuf.append(" LIMIT 1 ");
				}
				userSessionCondBuf.append(")");
				whereClauseBuilder.append(userSessionCondBuf.toString());
			}
			
		}
		
		// Copies are hinted for the stored query; the builders stay unhinted so the count query
		// can apply its own hints to the same text.
		String select = selectClauseBuilder.toString();
		String where = whereClauseBuilder.toString();
		// The sort key is written on every path, including AMC.
		executionContext.put(JobExecutionContextConstrants.KEY_SORT_KEY, "DEVICE_ID");
		// Four cases choose the paging hints; only the two condition cases also replace the
		// session-raw marker in the WHERE, since only they can contain the session subquery.
		if("ORACLE".equalsIgnoreCase(dbType)){
			if(USE.equals(useCondition) && isLoginTargeting){
				// 조건 검색시,  로그인인경우
				select = select.replace(CondTargetOracleHintConstrants.REPLACE_HINT, CondTargetOracleHintConstrants.ORACLE_LOGIN_CONDITION_USE_PAGING_QUERY_HINT);
				where = where.replace(CondTargetOracleHintConstrants.REPLACE_SESS_RAW_HINT, CondTargetOracleHintConstrants.ORACLE_LOGIN_SESS_RAW_PAGING_QUERY_HINT);
			} else if(USE.equals(useCondition)){
				// 조건 검색시,  로그인 아닌경우
				select = select.replace(CondTargetOracleHintConstrants.REPLACE_HINT, CondTargetOracleHintConstrants.ORACLE_LOGOUT_CONDITION_USE_PAGING_QUERY_HINT);
				where = where.replace(CondTargetOracleHintConstrants.REPLACE_SESS_RAW_HINT, CondTargetOracleHintConstrants.ORACLE_LOGOUT_SESS_RAW_PAGING_QUERY_HINT);
			} else if(isLoginTargeting){
				//  일반 추출시, 로그인인경우
				select = select.replace(CondTargetOracleHintConstrants.REPLACE_HINT, CondTargetOracleHintConstrants.ORACLE_LOGIN_PAGING_QUERY_HINT);
			} else {
				// 일반 추출시, 로그인 아닌경우
				select = select.replace(CondTargetOracleHintConstrants.REPLACE_HINT, CondTargetOracleHintConstrants.ORACLE_LOGOUT_PAGING_QUERY_HINT);
			}
		}
		
		// The stored SELECT and WHERE carry the paging hints, while the FROM is stored unchanged.
		executionContext.put(JobExecutionContextConstrants.KEY_SELECT_CLAUSE, select);
		executionContext.put(JobExecutionContextConstrants.KEY_FROM_CLAUSE, fromClauseBuilder.toString());
		executionContext.put(JobExecutionContextConstrants.KEY_WHERE_CLAUSE, where);
		
		
		// These parameters are added whether or not the chosen clauses reference them; app ids are
		// bound only when TargetCondInfo exists.
		parameterSource.addValue("siteId", Integer.valueOf(targetInfo.getSiteId()));
		parameterSource.addValue("appGrpId", Integer.valueOf(targetInfo.getAppGrpId()));
		if(targetInfo.getTargetCondInfo() != null) {
			parameterSource.addValue("androidAppId", Integer.valueOf(targetInfo.getTargetCondInfo().getAndroidAppId()));
			parameterSource.addValue("iosAppId", Integer.valueOf(targetInfo.getTargetCondInfo().getIOsAppId()));
		}
		parameterSource.addValue("startDate", sessionStartDate);
		parameterSource.addValue("endDate", sessionEndDate);


		
		
		
	    //count
		String select2 = "1 AS cnt";
		// Rebuilt from the unhinted builder so the count query gets the count hints rather than
		// the paging hints.
		String where2 = whereClauseBuilder.toString();
		if("ORACLE".equalsIgnoreCase(dbType)){
			// Starts the Oracle select list with the hint marker so the same replace step can
			// insert the count hint in front of " 1 ".
			select2 =  CondTargetOracleHintConstrants.REPLACE_HINT + " 1 ";
			if(USE.equals(useCondition) && isLoginTargeting){
				// 조건 검색시,  로그인인경우
				select2 = select2.replace(CondTargetOracleHintConstrants.REPLACE_HINT, CondTargetOracleHintConstrants.ORACLE_LOGIN_CONDITION_USE_COUNT_QUREY_HINT);
				where2 = where2.replace(CondTargetOracleHintConstrants.REPLACE_SESS_RAW_HINT, CondTargetOracleHintConstrants.ORACLE_LOGIN_SESS_RAW_COUNT_QUREY_HINT);
			} else if(USE.equals(useCondition)){
				// 조건 검색시,  로그인 아닌경우
				select2 = select2.replace(CondTargetOracleHintConstrants.REPLACE_HINT, CondTargetOracleHintConstrants.ORACLE_LOGOUT_CONDITION_USE_COUNT_QUREY_HINT);
				where2 = where2.replace(CondTargetOracleHintConstrants.REPLACE_SESS_RAW_HINT, CondTargetOracleHintConstrants.ORACLE_LOGOUT_SESS_RAW_COUNT_QUREY_HINT);
			} else if(isLoginTargeting){
				//  일반 추출시, 로그인인경우
				select2 = select2.replace(CondTargetOracleHintConstrants.REPLACE_HINT, CondTargetOracleHintConstrants.ORACLE_LOGIN_COUNT_QUERY_HINT);
			} else {
				// 일반 추출시, 로그인 아닌경우
				select2 = select2.replace(CondTargetOracleHintConstrants.REPLACE_HINT, CondTargetOracleHintConstrants.ORACLE_LOGOUT_COUNT_QUERY_HINT);
			}
		}
		
		// Checked after the context is filled: a step1 flag of "pass" returns 0 without querying
		// the database.
		if("pass".equals(executionContext.getString(JobExecutionContextConstrants.TAGET_ALL_DEVICE_STEP1, "unpass"))) {
			return 0;
		}

		log.info("------{}-------","select count(*) from ( SELECT "+select2+" FROM "+ fromClauseBuilder.toString() +" WHERE "+ where2+") tmp");
		// The inner select only needs one constant column, since the outer count(*) counts rows of
		// the derived table tmp.
		int targetCnt = namedParameterJdbcTemplate.queryForObject("select count(*) from ( SELECT "+select2+" FROM "+ fromClauseBuilder.toString() +" WHERE "+ where2+") tmp", parameterSource, Integer.class);
		if(log.isDebugEnabled()) {
			log.info("COND Target SQL:{}, count :{}", "select count(*) from ( SELECT "+select2+" FROM "+ fromClauseBuilder.toString() +" WHERE "+ where2+") tmp", targetCnt);
		}
		
		return targetCnt;
	}
	
	/**
	 * Each setter stores a SQL fragment that getCondTargetCount appends as is, so all fragments
	 * for the paths in use must be set before it runs.
	 */
	public void setSelectTargetCondition(String selectTargetCondition) {
		this.selectTargetCondition = selectTargetCondition;
	}
	public void setAndroidAppIdClause(String androidAppIdClause) {
		this.androidAppIdClause = androidAppIdClause;
	}
	public void setIOSAppIdClause(String iOSAppIdClause) {
		this.iOSAppIdClause = iOSAppIdClause;
	}
	/**
	 * Used both as the subquery prefix and as the text searched by indexOf, so the stored string
	 * must be exactly what gets appended.
	 */
	public void setUserSessRawCond(String userSessRawCond) {
		this.userSessRawCond = userSessRawCond;
	}
	public void setSiteUserMktEmailYn(String siteUserMktEmailYn) {
		this.siteUserMktEmailYn = siteUserMktEmailYn;
	}
	public void setSiteUserMktPushYn(String siteUserMktPushYn) {
		this.siteUserMktPushYn = siteUserMktPushYn;
	}
	public void setSiteUserMktSmsYn(String siteUserMktSmsYn) {
		this.siteUserMktSmsYn = siteUserMktSmsYn;
	}

	public void setLogoutSelectClause(String logoutSelectClause) {
		this.logoutSelectClause = logoutSelectClause;
	}
	public void setLogoutFromClause(String logoutFromClause) {
		this.logoutFromClause = logoutFromClause;
	}
	public void setLogoutWhereClause(String logoutWhereClause) {
		this.logoutWhereClause = logoutWhereClause;
	}
	public void setLoginSelectClause(String loginSelectClause) {
		this.loginSelectClause = loginSelectClause;
	}
	public void setLoginFromClause(String loginFromClause) {
		this.loginFromClause = loginFromClause;
	}
	public void setLoginWhereClause(String loginWhereClause) {
		this.loginWhereClause = loginWhereClause;
	}	
	/**
	 * These three AMC fragments are read only when the target type is AMC, where they replace the
	 * push select, from and where clauses.
	 */
	public void setLoginSelectClauseForAmcTargeting(String loginSelectClauseForAmcTargeting) {
		this.loginSelectClauseForAmcTargeting = loginSelectClauseForAmcTargeting;
	}
	public void setLoginFromClauseForAmcTargeting(String loginFromClauseForAmcTargeting) {
		this.loginFromClauseForAmcTargeting = loginFromClauseForAmcTargeting;
	}
	public void setLoginWhereClauseAppendForAmcTargeting(String loginWhereClauseAppendForAmcTargeting) {
		this.loginWhereClauseAppendForAmcTargeting = loginWhereClauseAppendForAmcTargeting;
	}
}
