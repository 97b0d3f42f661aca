/*
 * Records push delivery results against a queue table, using SQL texts injected through the
 * setters. Each result is sorted by its error code. Code 3001 is ignored. Codes 3000 and 3002
 * update the queue row in place. Codes 4000 and 2009 are set to status 35 and kept in the queue
 * when the resend flag is on. Every other code is copied to the log table and its queue row
 * deleted, and code 2006 also hands the device to AppUserRemover. The single and batch forms share
 * this sorting. The class also writes, updates and deletes the MQ resend list and inserts delivery
 * log rows.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMqResend;
import com.zaltelio.tms.batch.domain.PushQueue;
import com.zaltelio.tms.batch.domain.PushResult;
import com.zaltelio.tms.batch.service.AppUserRemover;
import com.zaltelio.tms.batch.service.PushResultService;
import com.zaltelio.tms.common.model.CcsMessageId;
import com.zaltelio.tms.mq.model.MgsPush;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.transaction.annotation.Transactional;

public class PushResultServiceImpl implements PushResultService {
    

    private static final Logger 
    	log = LoggerFactory.getLogger(PushResultServiceImpl.class);

    
    @Autowired
    protected NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    
    @Autowired
	protected JdbcTemplate jdbcTemplate;

    @Autowired
    protected AppUserRemover appUserRemover;
    
    /**
     * Chooses how code 2006 devices are handled: true updates their token state directly through
     * AppUserRemover, false queues them in a removal list.
     */
    @Value("#{config['not.registed.android.immediately.update']}")
    private boolean immediatelyUpdate;
    
    /**
     * When false, codes 4000 and 2009 are not held for resend and fall through to the
     * log-and-delete path.
     */
    @Value("#{config['push.resend.flag']}")
    private boolean pushResendFlag;
    
	/**
	 * SQL texts supplied through the setters below; every query method reads one of these, so each
	 * must be set before use.
	 */
	private String deletePushQue;
	private String updatePushQue;
	private String insertPushQueLog;
	private String selectPushQueLogData;
	private String insertSelectPushQueLog;
	
	private String insertMqResendList;
    private String deleteMqResendList;
    private String updateMqResendList;
    private String insertSelectPushLogDeliver;
	@Override
	public int updateSendingStatus(PushQueue pushQueue) {		
		return namedParameterJdbcTemplate.update(updatePushQue,
												pushQueue.toMap());
	}

	@Override
	public int[] batchUpdateSendingStatus(List<PushQueue> list) {
		// Each PushQueue becomes a bean-property parameter source, so the SQL's named parameters
		// must match its property names.
		SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(list.toArray());
		int[] result = null;
		try {
			result = namedParameterJdbcTemplate.batchUpdate(updatePushQue, params);
		} catch (Exception e) {
			log.error("batch update failed", e);
			result = null;
		}
		return result;
	}

	/**
	 * @see com.zaltelio.tms.batch.service.PushResultService#updatePushQueue(com.zaltelio.tms.batch.domain.PushQueue)
	 */
	@Override
	public int updatePushQueue(PushQueue pushQueue) {
		// Deletes first and writes the log row only if a queue row was removed. The counts are
		// multiplied, so the result is nonzero only when both succeed. For example, delete 1 and
		// insert 1 gives 1, while delete 0 skips the insert and gives 0.
		int result = namedParameterJdbcTemplate.update(deletePushQue, 
												pushQueue.toMap());
		if(result > 0) {
			result *= namedParameterJdbcTemplate.update(insertPushQueLog,
					pushQueue.toMap());
		}
		
		return result;
	}

	@Override
	public int[] batchUpdatePushQueue(List<PushQueue> list) {
		SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(list.toArray());
		int[] result = null;
		try {
			// Returns the log insert counts only. If either statement throws, the method returns
			// null even when the insert batch has already run.
			result = namedParameterJdbcTemplate.batchUpdate(insertPushQueLog, params);
			namedParameterJdbcTemplate.batchUpdate(deletePushQue, params);
		} catch (Exception e) {
			log.error("batch update failed", e);
			result = null;
		}
		return result;
	}
	
	@Override
	public int updatePushResult(PushResult result) {
		// Starts at 1 so that the ignored code 3001 still reports success.
		int rtnCnt = 1;
		
		if("3001".equals(result.getErrorCode())) {
			return rtnCnt;
		} else if ("3000".equals(result.getErrorCode()) || "3002".equals(result.getErrorCode())){
			rtnCnt = namedParameterJdbcTemplate.update(updatePushQue, result.toMap());
		} else if (pushResendFlag && ("4000".equals(result.getErrorCode()) || "2009".equals(result.getErrorCode()))) {
			// As in the batch form: kept in the queue with status 35 for a resend.
			result.setSendStatus("35");
			rtnCnt = namedParameterJdbcTemplate.update(updatePushQue, result.toMap());
		} else {
			// logParams reads the queue row to enrich the log entry, so it must run before the
			// delete below removes that row. The counts are multiplied, so any zero step makes the
			// whole result 0.
			rtnCnt = namedParameterJdbcTemplate.update(insertPushQueLog, logParams(List.of(result))[0]);
			rtnCnt *= namedParameterJdbcTemplate.update(deletePushQue, result.toMap());
			
			if ("2006".equals(result.getErrorCode())) {
				if (immediatelyUpdate) {
					// Integer.valueOf throws NumberFormatException if the device id is not
					// numeric.
					rtnCnt *= appUserRemover.updateAndroidNotRegisterToken(Integer.valueOf( result.getDeviceId() ));
				} else {
					rtnCnt *= appUserRemover.insertAppRemoveDeviceList(Integer.valueOf( result.getDeviceId() ));
				}
			}
		
		}
		return rtnCnt;
	}

	@Override
	public void batchUpdatePushResult(List<PushResult> resList) {
		List<PushResult> sendingList = new ArrayList<PushResult>();
		List<PushResult> completedList = new ArrayList<PushResult>();
		List<Integer> removeList = new ArrayList<Integer>();
		List<PushResult> resendList = new ArrayList<PushResult>();
		
		// Splits the results into four groups with the same code rules as updatePushResult, then
		// applies one batch statement per group.
		for(PushResult result : resList) {
			
			if("3001".equals(result.getErrorCode())) {
				continue;
			} else if("3000".equals(result.getErrorCode()) || "3002".equals(result.getErrorCode())){
				sendingList.add(result);
			} else if(pushResendFlag && ("4000".equals(result.getErrorCode()) || "2009".equals(result.getErrorCode()))) {
				result.setSendStatus("35");
				resendList.add(result);
				
			} else {
				completedList.add(result);
				
				if ("2006".equals(result.getErrorCode())) {
					removeList.add(Integer.valueOf( result.getDeviceId() ));
				}
				
			}
		}
		
		if(!sendingList.isEmpty()) {
			SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(sendingList.toArray());
			namedParameterJdbcTemplate.batchUpdate(updatePushQue, params);
		}
		
		if(!completedList.isEmpty()) {
			log.info("completedList size:{}", completedList.size());
			// Built once and reused for both the insert and the delete. The enriched log data is
			// read before any queue row in this batch is deleted.
			SqlParameterSource[] params = logParams(completedList);
			namedParameterJdbcTemplate.batchUpdate(insertPushQueLog, params);
			namedParameterJdbcTemplate.batchUpdate(deletePushQue, params);
		}
		
		if (!removeList.isEmpty()) {
			// Runs only after the completed rows have been logged and deleted.
			updateAndroidDeleteAppUser(removeList);
		}
		if (pushResendFlag && !resendList.isEmpty()) {
			SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(resendList.toArray());
			namedParameterJdbcTemplate.batchUpdate(updatePushQue, params);
		}
	}
	
	/**
	 * Tries the whole list in one call. If that throws, it retries each device alone, logging and
	 * skipping any failure so one bad id does not stop the rest.
	 */
	private void updateAndroidDeleteAppUser(List<Integer> removeList) {
		
		log.info("not.registed.android.immediately.update : {}", immediatelyUpdate);
		
		if (immediatelyUpdate) {
			
			log.info("GCM ERROR CODE 2006 Not Regist User Device DelYnFlag N=>Y Update [ uptCnt : {} ]", removeList.size());

			try {
				appUserRemover.updateAndroidNotRegisterToken(removeList);

			} catch (Exception e) {

				log.error("update Android NotRegisterToken error", e);

				for (Integer deviceId : removeList) {

					try {

						appUserRemover.updateAndroidNotRegisterToken(deviceId);

					} catch (Exception e2) {
						log.error("update Android NotRegisterToken error [deviceId:{}]", deviceId, e2);
					}
				}

			}

		} else {
			
			log.info("GCM ERROR CODE 2006 Not Regist User Device => Insert TMS_APP_DELETE_DEVICE_LIST  [ insertCnt : {} ]", removeList.size());
			
			try {
				appUserRemover.insertAppRemoveDeviceList(removeList);
				
			} catch (Exception e) {

				log.error("insert Android NotRegisterToken error", e);

				for (Integer deviceId : removeList) {

					try {

						appUserRemover.insertAppRemoveDeviceList(deviceId);

					} catch (Exception e2) {
						log.error("insert Android NotRegisterToken error [deviceId:{}]", deviceId, e2);
					}
				}

			}
		}
		
	}
	
	@Transactional
	@Override
	public int deleteInsertPushResult(CcsMessageId msg, String errorCode) {
		// Stays 0; the counts from the two statements are not used.
		int cnt = 0;

		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		
		paramMap.put("pushId" , msg.getPushId());
		// rtnType S marks this log path; insertPushDeliver uses D. appOs is fixed to A in both.
		paramMap.put("rtnType" , "S");
		paramMap.put("errorCode" , errorCode);
		paramMap.put("appOs" , "A");
		paramMap.put("chunkId" , msg.getChunkId());
		paramMap.put("appGrpId" , msg.getAppGrpId());
		
		// Both statements get the same map, and when called through the Spring proxy they share
		// one transaction, so the log insert and the queue delete commit or roll back together.
		namedParameterJdbcTemplate.update(insertSelectPushQueLog,paramMap);	
		namedParameterJdbcTemplate.update(deletePushQue, paramMap);
		
		return cnt;
	}

	@Override
	public int batchInsertSendingStatus(List<MgsPush.PushPayload> privateSendList, App appInfo, String serverId) {
		ArrayList<PushMqResend> pushMqResendList = new ArrayList<PushMqResend>();
		
		for (MgsPush.PushPayload payload : privateSendList) {
			PushMqResend pushMqResend = new PushMqResend();
			pushMqResend.setAppGrpKey(appInfo.getAppGrpKey());
			// The payload id is split on &&, and parts 1 to 3 hold device id, request uid and
			// customer id; part 0 is not used. For example, x&&123&&R1&&C1 gives device 123,
			// request R1 and customer C1. An id with fewer than four parts throws
			// ArrayIndexOutOfBoundsException.
			pushMqResend.setDeviceId(Long.parseLong(payload.getId().split("&&")[1]));
			pushMqResend.setReqUid(payload.getId().split("&&")[2]);
			pushMqResend.setCustId(payload.getId().split("&&")[3]);
			pushMqResend.setPushToken(payload.getToken());
			pushMqResend.setMsgUid(payload.getGcmMessage().getMsgId());
			pushMqResend.setPushTitle(payload.getGcmMessage().getPushNotiTitle());
			pushMqResend.setPushMsg(payload.getGcmMessage().getPushNotiMsg());
			pushMqResend.setMsgType(payload.getGcmMessage().getMsgType());
			pushMqResend.setPopupContent(payload.getGcmMessage().getPushRichContent());
			pushMqResend.setPushTtl(payload.getGcmMessage().getTimeToLive());
			pushMqResend.setPushImg(payload.getGcmMessage().getPushNotiImg());
			
			JSONObject json = null;
			JSONParser parser = new JSONParser();
			try {
				// Only the value under key l of the push data JSON is kept. If that key is absent
				// the value is null, and if parsing fails it is stored as empty.
				json = (JSONObject) parser.parse(payload.getGcmMessage().getPushData());
				
				pushMqResend.setPushKey("l");
				pushMqResend.setPushValue((String) json.get("l"));
			} catch (ParseException e) {
				log.error("pushKey/pushValue json parse error : {}", e);
				pushMqResend.setPushKey("l");
				pushMqResend.setPushValue("");
			}

			pushMqResend.setServerId(serverId);

			pushMqResendList.add(pushMqResend);
		}
		
		SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(pushMqResendList.toArray());
		// All payloads are inserted in one batch; the per-row counts are not returned.
		namedParameterJdbcTemplate.batchUpdate(insertMqResendList, params);
		return 0;
	}

	@Override
	public int[] deleteMqResendList(List<Object[]> prvPushMqDeleteList) {
		// Each Object[] supplies the positional parameters for one run of the delete statement.
		return jdbcTemplate.batchUpdate(deleteMqResendList, prvPushMqDeleteList);
	}

	@Override
	public int deleteMqResend(String prvPushMqDeleteTargetReqUid) {
		return jdbcTemplate.update(deleteMqResendList,
        		new Object[]{prvPushMqDeleteTargetReqUid});
	}
	
	@Override
	public int[] updateMqResendList(List<Object[]> prvPushMqUpdateList) {
		return jdbcTemplate.batchUpdate(updateMqResendList, prvPushMqUpdateList);
	}	
	
	@Transactional
	@Override
	public int insertPushDeliver(CcsMessageId msg, String errorCode, String resDate) {

		int cnt = 0;
		HashMap<String, Object> paramMap = new HashMap<String, Object>();    
		
		paramMap.put("pushId" , msg.getPushId());
		paramMap.put("rtnType" , "D");
		paramMap.put("errorCode" , errorCode);
		paramMap.put("appOs" , "A");
		paramMap.put("chunkId" , msg.getChunkId());
		paramMap.put("appGrpId" , msg.getAppGrpId());
		paramMap.put("reqUid" , msg.getReqUid());
		paramMap.put("custId" , msg.getCustId());
		
		paramMap.put("deviceId" , msg.getDeviceId());
		paramMap.put("resDate", resDate);
		
		// Unlike deleteInsertPushResult, this also binds request uid, customer id, device id and
		// response date, and returns the inserted row count.
		cnt = namedParameterJdbcTemplate.update(insertSelectPushLogDeliver, paramMap);
		log.debug("insertSelectPushLogDeliver {}",cnt);		
		return cnt;
	}
	/**
	 * The log row of a result keeps what its queue row holds (device, customer, server, site, resend data),
	 * whichever writer built the result; a result whose row is already gone keeps its own.
	 */
	private SqlParameterSource[] logParams(List<PushResult> results) {
		SqlParameterSource[] params = new SqlParameterSource[results.size()];
		for (int i = 0; i < params.length; i++) {
			Map<String, Object> map = results.get(i).toMap();
			// Each non-null column of each returned row overwrites the result's own value. If no
			// row is found the map is left unchanged, and if several rows are found the later rows
			// win.
			for (Map<String, Object> row : namedParameterJdbcTemplate.queryForList(selectPushQueLogData, map)) {
				row.forEach((column, value) -> {
					if (value != null) {
						map.put(column, value);
					}
				});
			}
			params[i] = new MapSqlParameterSource(map);
		}
		return params;
	}

	/* Setter */
	public void setDeletePushQue(String deletePushQue) {
		this.deletePushQue = deletePushQue;
	}
	public void setUpdatePushQue(String updatePushQue) {
		this.updatePushQue = updatePushQue;
	}

	public void setInsertPushQueLog(String insertPushQueLog) {
		this.insertPushQueLog = insertPushQueLog;
	}

	public void setSelectPushQueLogData(String selectPushQueLogData) {
		this.selectPushQueLogData = selectPushQueLogData;
	}

	public void setInsertSelectPushQueLog(String insertSelectPushQueLog) {
		this.insertSelectPushQueLog = insertSelectPushQueLog;
	}

	public void setInsertMqResendList(String insertMqResendList) {
		this.insertMqResendList = insertMqResendList;
	}

	public void setDeleteMqResendList(String deleteMqResendList) {
		this.deleteMqResendList = deleteMqResendList;
	}
	
	public void setUpdateMqResendList(String updateMqResendList) {
		this.updateMqResendList = updateMqResendList;
	}

	public void setInsertSelectPushLogDeliver(String insertSelectPushLogDeliver) {
		this.insertSelectPushLogDeliver = insertSelectPushLogDeliver;
	}
}
