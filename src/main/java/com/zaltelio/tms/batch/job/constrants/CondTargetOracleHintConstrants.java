package com.zaltelio.tms.batch.job.constrants;

/**
 * Oracle optimizer hints for condition target queries, to be put in place of the REPLACE_HINT
 * markers.
 */
public final class CondTargetOracleHintConstrants {
	/* 오라클 조건 타겟 대상자 조회 힌트
	 * 위 힌트는 추천 힌트로 사용자 상황에 따라 동적으로 힌트를 조정하여 사용자가 사용할수 있도록 함
	 */
	
	/* 오라클 조건타겟 동적 힌트 replace 키워드 */
	public static final String REPLACE_HINT 					= "/*REPLACE_HINT*/";
	
	/* 조건 타겟 중 세션 지표 대상자 조회 동적 힌트 replace 키워드 */
	public static final String REPLACE_SESS_RAW_HINT							= "/*REPLACE_SESS_RAW_HINT*/";
	
	/* 로그인 대상자 조회 힌트 */
	public static final String ORACLE_LOGIN_COUNT_QUERY_HINT					= " /*+ USE_HASH (SUL ADL AUL)  INDEX_FFS(ADL IDX_APP_DEVICE_03) INDEX_FFS(SUL PK_SITE_USER_LIST) FULL(AUL)  */";
	/**
	 * The paging hint forces nested loops over indexes, unlike the count hint's hash joins and
	 * full scans.
	 */
	public static final String ORACLE_LOGIN_PAGING_QUERY_HINT					= "/*+  LEADING(ADL AUL SUL) USE_NL(SUL ADL AUL) INDEX(ADL IDX_APP_DEVICE_03) INDEX(SUL PK_SITE_USER_LIST) INDEX(AUL IDX_APP_USER_LIST_02)   */";

	/* 로그아웃 대상자 조회 힌트 */
	public static final String ORACLE_LOGOUT_COUNT_QUERY_HINT					= "/*+ INDEX(ADL IDX_APP_DEVICE_03)  */";
	public static final String ORACLE_LOGOUT_PAGING_QUERY_HINT					= "/*+  INDEX(ADL IDX_APP_DEVICE_03) LEADING(ADL) */";
	
	/**
	 * Condition paging reuses the plain login paging hint, so a change to one changes the other.
	 */
	public static final String ORACLE_LOGIN_CONDITION_USE_PAGING_QUERY_HINT	= ORACLE_LOGIN_PAGING_QUERY_HINT;
	public static final String ORACLE_LOGIN_SESS_RAW_PAGING_QUERY_HINT			= "/*+ UNNEST NL_SJ INDEX(USR IDX_USER_SESS_RAW_01)*/";
	public static final String ORACLE_LOGOUT_SESS_RAW_PAGING_QUERY_HINT			= "/*+ UNNEST NL_SJ INDEX(USR IDX_USER_SESS_RAW_01)*/";

	public static final String ORACLE_LOGOUT_CONDITION_USE_PAGING_QUERY_HINT	= ORACLE_LOGOUT_PAGING_QUERY_HINT;
	public static final String ORACLE_LOGIN_CONDITION_USE_COUNT_QUREY_HINT		= "  /*+ USE_HASH (SUL ADL AUL)  INDEX_FFS(ADL IDX_APP_DEVICE_03) INDEX_FFS(SUL PK_SITE_USER_LIST) FULL(AUL)   */";
	/**
	 * The count query hints use hash semi-joins with a full scan, while the paging hints use
	 * nested-loop semi-joins on the index.
	 */
	public static final String ORACLE_LOGIN_SESS_RAW_COUNT_QUREY_HINT			= " /*+ UNNEST HASH_SJ FULL(USR) */";
	public static final String ORACLE_LOGOUT_SESS_RAW_COUNT_QUREY_HINT			= " /*+ UNNEST HASH_SJ FULL(USR) */ ";
	public static final String ORACLE_LOGOUT_CONDITION_USE_COUNT_QUREY_HINT	= " /*+  INDEX(ADL IDX_APP_DEVICE_03) */";
	
	
	
	
}
