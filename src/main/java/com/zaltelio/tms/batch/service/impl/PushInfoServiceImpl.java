/*
 * Resolves push-delivery settings for an app group or an app from the database, using SQL strings
 * injected by setters and Spring caches keyed by the lookup argument. getAppInfo and
 * getAppInfoByAppKey merge every certificate row into one App: rows with OS "I" supply the APNs
 * certificate path and password, every other row supplies the GCM key, project number and deny
 * version. Scalar fields are overwritten per row, so the last row wins. The smaller lookups return
 * one value each through queryForObject.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.service.PushInfoService;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.jdbc.core.JdbcTemplate;

public class PushInfoServiceImpl implements PushInfoService<App, PushMessage> {
	private static final Logger log = LoggerFactory.getLogger(PushInfoServiceImpl.class);

	@Autowired
	protected JdbcTemplate jdbcTemplate;

	protected String selectPushCertInfo;

	protected String selectPushCertInfoByAppKey;
	protected String selectAppGrpIdByAppGrpKey;
	protected String selectAppGrpIdByAppKey;
	protected String selectAndroidAppKeyByAppGrpId;

	/**
	 * Directory prepended to each iOS certificate file name, read from the config property
	 * ios.cert.path.
	 */
	@Value("#{config['ios.cert.path']}")
	protected String iosCertPath;

	@Override
	@Cacheable(value = "appGrpKeyCache", key = "#appGrpKey")
	public App getAppInfo(String appGrpKey) {
		App pushAppInfo = new App();
		List<Map<String, Object>> pushCertList = jdbcTemplate.queryForList(selectPushCertInfo, new Object[] { appGrpKey });
		String osType = null;

		for (Map<String, Object> map : pushCertList) {
			if(log.isDebugEnabled()){
				log.debug("pushCert :{}", map.toString());
			}
			
			// APP_ID and APP_GRP_ID are parsed from their string form, so a null column throws
			// NullPointerException and a non-numeric value throws NumberFormatException.
			int appId = Integer.parseInt(map.get("APP_ID").toString());

			int appGrpId = Integer.parseInt(map.get("APP_GRP_ID").toString());
			osType = map.get("OS").toString();

			// Any OS value other than "I" takes the Android branch. Example: PUSH_CERT "a.p12"
			// with iosCertPath "/certs" gives "/certs/a.p12" where the file separator is "/".
			if ("I".equals(osType)) {
				String pushCert = iosCertPath
						.concat(File.separator)
						.concat(map.get("PUSH_CERT").toString());
				pushAppInfo.setApnsPushCert(pushCert);

				pushAppInfo.setApnsPushPwd(map.get("ENC_2_PA").toString());
				// The OS letter is recorded per app id and the app key per OS letter.
				pushAppInfo.putOs(appId, "I");
				pushAppInfo.putAppKey("I", map.get("APP_KEY").toString());

			} else {
				pushAppInfo.setGcmApiKey(map.get("GCM_API_KEY1").toString());
				pushAppInfo.putOs(appId, "A");

				pushAppInfo.putAppKey("A", map.get("APP_KEY").toString());
				// A null DENY_APP_VER becomes an empty string, while GCM_PROJECT_NUM must hold a
				// number or Long.parseLong throws.
				pushAppInfo.setDenyAppVersion((map.get("DENY_APP_VER") == null ? "" : map.get("DENY_APP_VER").toString()));
				pushAppInfo.setGcmProjectNum(Long.parseLong(map.get("GCM_PROJECT_NUM").toString()));
			}

			// PRV_FLAG defaults to "N" when the column is null.
			String privateFlag = "N";
			if (map.get("PRV_FLAG") != null) {
				privateFlag = map.get("PRV_FLAG").toString();

			}
			
			pushAppInfo.setPrivateFlag(privateFlag);

			// Sound is set only from non-null values, so a later row with a null sound keeps an
			// earlier row's sound.
			if (map.get("PUSH_SOUND") != null) {
				pushAppInfo.setPushSound(map.get("PUSH_SOUND").toString());
			}
			pushAppInfo.setAppGrpId(appGrpId);
			// AUTO_BLOCK_START and AUTO_BLOCK_END must be non-null integers; only this method
			// reads them, getAppInfoByAppKey leaves them unset.
			pushAppInfo.setAutoBlockStartHour(Integer.parseInt(map.get("AUTO_BLOCK_START").toString()));
			pushAppInfo.setAutoBlockEndHour(Integer.parseInt(map.get("AUTO_BLOCK_END").toString()));
		}

		return pushAppInfo;
	}

	@Override
	@Cacheable(value = "appGrpIdByAppGrpKeyCache", key = "#appGrpKey")
	public Integer getAppGrpIdByAppGrpKey(String appGrpKey) {
		// queryForObject needs exactly one row: none throws EmptyResultDataAccessException,
		// several throw IncorrectResultSizeDataAccessException. Exceptions are not cached, so a
		// failing key is queried again on the next call.
		return jdbcTemplate.queryForObject(selectAppGrpIdByAppGrpKey, new Object[] { appGrpKey }, Integer.class);
	}

	@Override
	@Cacheable(value = "appGrpIdByAppKeyCache", key = "#appKey")
	public Integer getAppGrpIdByAppKey(String appKey) {
		// Same single-row rule, cached per app key.
		return jdbcTemplate.queryForObject(selectAppGrpIdByAppKey, new Object[] { appKey }, Integer.class);
	}



	@Override
	@Cacheable(value = "androidAppKeyByAppGrpId", key = "#appGrpId")
	public String selectAndroidAppKeyByAppGrpId(int appGrpId) {
		// Cached per app group id; the statement must return exactly one row.
		return jdbcTemplate.queryForObject(selectAndroidAppKeyByAppGrpId, new Object[]{appGrpId}, String.class);
	}

	@Override
	@Cacheable(value = "appInfoByAppKeyCache", key = "#appKey")
	public App getAppInfoByAppKey(String appKey) {
		App pushAppInfo = new App();
		List<Map<String, Object>> pushCertList = jdbcTemplate.queryForList(selectPushCertInfoByAppKey, new Object[] { appKey });
		String osType = null;

		for (Map<String, Object> map : pushCertList) {
			if(log.isDebugEnabled()){
				log.debug("pushCert :{}", map.toString());
			}
			int appId = Integer.parseInt(map.get("APP_ID").toString());

			int appGrpId = Integer.parseInt(map.get("APP_GRP_ID").toString());
			osType = map.get("OS").toString();

			if ("I".equals(osType)) {
				String pushCert = iosCertPath
						.concat(File.separator)
						.concat(map.get("PUSH_CERT").toString());
				pushAppInfo.setApnsPushCert(pushCert);

				pushAppInfo.setApnsPushPwd(map.get("ENC_2_PA").toString());
				pushAppInfo.putOs(appId, "I");
				pushAppInfo.putAppKey("I", map.get("APP_KEY").toString());

			} else {
				pushAppInfo.setGcmApiKey(map.get("GCM_API_KEY1").toString());
				pushAppInfo.putOs(appId, "A");

				pushAppInfo.putAppKey("A", map.get("APP_KEY").toString());
				pushAppInfo.setDenyAppVersion((map.get("DENY_APP_VER") == null ? "" : map.get("DENY_APP_VER").toString()));
				pushAppInfo.setGcmProjectNum(Long.parseLong(map.get("GCM_PROJECT_NUM").toString()));
			}

			String privateFlag = "N";
			if (map.get("PRV_FLAG") != null) {
				privateFlag = map.get("PRV_FLAG").toString();

			}
			
			pushAppInfo.setPrivateFlag(privateFlag);

			if (map.get("PUSH_SOUND") != null) {
				pushAppInfo.setPushSound(map.get("PUSH_SOUND").toString());
			}
			pushAppInfo.setAppGrpId(appGrpId);
			// APP_GRP_KEY must be non-null here, or toString throws.
			pushAppInfo.setAppGrpKey(map.get("APP_GRP_KEY").toString());
		}

		return pushAppInfo;
	}

	public void setSelectPushCertInfo(String selectPushCertInfo) {
		this.selectPushCertInfo = selectPushCertInfo;
	}

	public void setSelectPushCertInfoByAppKey(String selectPushCertInfoByAppKey) {
		this.selectPushCertInfoByAppKey = selectPushCertInfoByAppKey;
	}

	public void setSelectAppGrpIdByAppGrpKey(String selectAppGrpIdByAppGrpKey) {
		this.selectAppGrpIdByAppGrpKey = selectAppGrpIdByAppGrpKey;
	}

	public void setSelectAppGrpIdByAppKey(String selectAppGrpIdByAppKey) {
		this.selectAppGrpIdByAppKey = selectAppGrpIdByAppKey;
	}

	public void setSelectAndroidAppKeyByAppGrpId(String selectAndroidAppKeyByAppGrpId) {
		this.selectAndroidAppKeyByAppGrpId = selectAndroidAppKeyByAppGrpId;
	}

}
