/*
 * Writes chunks of target rows into the send list, and checks on every chunk whether the message
 * has been cancelled. On cancel it asks JobOperator to stop the job; only if that succeeds does it
 * mark the schedule cancel-complete and delete the temporary send-list rows for msgId, and the
 * chunk is not written. Otherwise rows optionally pass a deduplication insert. Each one then gets
 * an A/B post id and a server id from two KeyDividers, is batch-inserted along with site users
 * when enabled, and schedule and per-post-per-server counts follow. Rows failing deduplication or
 * insertion go to the error list as "DE" or "OE".
 */
package com.zaltelio.tms.batch.writer;

import com.zaltelio.tms.batch.domain.TargetSchedule;
import com.zaltelio.tms.batch.job.constrants.JobExecutionContextConstrants;
import com.zaltelio.tms.batch.job.constrants.JobParamConstrants;
import com.zaltelio.tms.batch.job.partition.KeyDivider;
import com.zaltelio.tms.batch.service.PostIdDevideService;
import com.zaltelio.tms.batch.service.ScheduleService;
import com.zaltelio.tms.batch.service.SendListService;
import com.zaltelio.tms.batch.service.TargetServerService;
import com.zaltelio.tms.common.model.target.TargetData;
import com.zaltelio.tms.constrants.TargetStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.core.launch.JobOperator;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;

public class JdbcTargetRawDataWriter implements ItemWriter<TargetData>,StepExecutionListener{
	private static final Logger log 
						= LoggerFactory.getLogger(JdbcTargetRawDataWriter.class);
	
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	@Autowired
	PostIdDevideService postIdDevideService;
	@Autowired
	TargetServerService targetServerService;
	@Autowired
	SendListService sendListServiceImpl;
	@Autowired
	ScheduleService<TargetSchedule> targetScheduleService;
	@Autowired
	JobOperator jobOperator;
	
	private String updateScheduleInfo;
	private String updateDeduplicationInfo;
	private String insertSiteUser;
	private String insertTempSendList;
	private String updateStatusStopInfo;
	private String deleteTempSendListWriter;
	private String insertTargetErrorList;
	
	private String postId;
	private String msgId;
	private String addSiteUserYn;
	private String deduplicationYn;
	
	private List<Properties> targetServerList;
	/**
	 * A/B post ids returned for msgId and postId; their AB_TEST_RATE values weight the post-id
	 * split.
	 */
	private List<Properties> postIdList;
	
	/**
	 * Kept from beforeStep so write can stop this step's job execution.
	 */
	private StepExecution stepExecution;
	
	public void write(List<? extends TargetData> rawData) throws Exception {
		
		// Checked at the start of every chunk, so a cancel takes effect at the next chunk
		// boundary.
		if(targetScheduleService.isCanceled(msgId)){
			log.info("stepExecution.getJobExecutionId() : {}", stepExecution.getJobExecutionId());
			boolean isStoped = false;
			try{
				// The status update and temp-list delete run only when stop returns true.
				// Exceptions are logged and not rethrown, so write returns normally either way.
				isStoped = jobOperator.stop(stepExecution.getJobExecutionId());
				if(isStoped){
					targetScheduleService.updateScheduleStatus(msgId, TargetStatus.CANCEL_COMPLETE.getCode());
					jdbcTemplate.update(deleteTempSendListWriter, msgId);
				}
				log.info("[JdbcTargetRawDataWriter] Target Stop Success ...");
			}catch(Exception e){
				log.error("[JdbcTargetRawDataWriter] updateScheduleStatus ERROR : " + e.getMessage());
			}
		}else{
			List<TargetData> targetDataList = new ArrayList<>();
			targetDataList.addAll(rawData);
			
			int duplicateCount = 0;
			if("Y".equals(deduplicationYn)){
				SqlParameterSource[] dupInsertParam 
									=  SqlParameterSourceUtils.createBatch(targetDataList.toArray());
				try {
					sendListServiceImpl.insertSendTempList(dupInsertParam);
				}catch(Exception e){
					log.error("[JdbcTargetRawDataWriter][Exception] : " + e.getMessage());
					int size = targetDataList.size();
					// Goes backwards so remove(i) leaves the lower indices, and their
					// dupInsertParam entries, aligned.
					for(int i = size - 1; i >= 0; i--){
						SqlParameterSource param = dupInsertParam[i];
						try{
							sendListServiceImpl.insertSendTempList(param);
						}catch(Exception ee){
							// Positional values: channelType, msgId, seqNo, memberId, duplicateKey
							// and error code "DE", all read from the row's bean properties.
							jdbcTemplate.update(insertTargetErrorList, param.getValue("channelType"), param.getValue("msgId"), param.getValue("seqNo"), param.getValue("memberId"),	param.getValue("duplicateKey"), "DE");
							targetDataList.remove(i);
							duplicateCount++;
						}
					}
				}
			}
			log.info("[JdbcTargetRawDataWriter] targetDataList.size : {} duplicateCount : {}", targetDataList.size(), duplicateCount);
			if(!targetDataList.isEmpty()){
				long startTime = System.currentTimeMillis();
				int targetSize = targetDataList.size();
				// Both dividers are sized to the same row count, so index i gets a post id and a
				// server id from the same position.
				KeyDivider abTestPartitioner = new KeyDivider("POST_ID", "AB_TEST_RATE");
				abTestPartitioner.divisionId(targetDataList.size(), postIdList);
				
				KeyDivider serverIdPartitioner = new KeyDivider("SERVER_ID", "PARTICIPATION_RATE");
				Collections.shuffle(targetServerList);
				serverIdPartitioner.divisionId(targetDataList.size(), targetServerList);
				log.info("targetDataList size :{}, serverIdPartitioner : {}", targetSize, serverIdPartitioner.toString());
				Map<String, Integer> serverIdTargetCntMap = new HashMap<String, Integer>();
				String serverIdKey = null;
				Integer serverIdTargetCnt = null;
				int filterErrorCount = 0;
				List<TargetData> newTargetData = new ArrayList<>();
				
				for(int i = 0; i < targetSize; i++){
					TargetData targetData = targetDataList.get(i);
					targetData.setPostId(abTestPartitioner.getId(i));
					targetData.setServerId(serverIdPartitioner.getId(i));
					// The key joins post id and server id with "_"; post "P1" on server "S2" gives
					// "P1_S2". It is later split on "_" back into the two ids.
					serverIdKey = targetData.getPostId() + "_" + targetData.getServerId();
					serverIdTargetCnt = serverIdTargetCntMap.get(serverIdKey);
					if(serverIdTargetCnt == null){
						serverIdTargetCnt = 0;
					}
					
					newTargetData.add(targetData);
					
	                if(log.isDebugEnabled()){
	                }
	                serverIdTargetCntMap.put(serverIdKey, ++serverIdTargetCnt);
				}
				log.info("newTargetData.size :{}", newTargetData.size());
				int insertCount = 0;
				// Built after setPostId and setServerId, so every parameter source carries the ids
				// assigned above.
				SqlParameterSource[] params 
				   =  SqlParameterSourceUtils.createBatch(newTargetData.toArray());
				
				try {
					insertCount = sendListServiceImpl.insertSendList(params);
					// Site users get the same parameter sources, and only after the send-list
					// batch has not thrown.
					if("Y".equals(addSiteUserYn)){
						namedParameterJdbcTemplate.batchUpdate(insertSiteUser, params);
					}
					
				}catch(Exception e){
					log.error("insert error", e);
					int size = newTargetData.size();
					// insertCount is still 0 here because the batch assignment never completed;
					// each row that succeeds alone adds its own count.
					for(int i = size - 1; i >= 0; i--){
						SqlParameterSource param = params[i];
						try{
							insertCount += sendListServiceImpl.insertSendList(param);
							if("Y".equals(addSiteUserYn)){
								namedParameterJdbcTemplate.update(insertSiteUser, param);
							}
						}catch(Exception e2){
							log.error("duplicate skip [m_id:{}, m_name:{}, m_email:{}, m_phone:{}, deviceId:{}]", param.getValue("memberId"),param.getValue("memberName"),param.getValue("memberEmail"),param.getValue("memberPhone"), param.getValue("deviceId"));
							// The error key depends on channel: "EM" uses memberEmail, "SM" uses
							// memberPhone, and any other channel uses deviceId. The code is "OE".
							jdbcTemplate.update(insertTargetErrorList, param.getValue("channelType"), param.getValue("msgId"), param.getValue("seqNo"), param.getValue("memberId"),	(param.getValue("channelType").equals("EM") )?param.getValue("memberEmail"): ( (param.getValue("channelType").equals("SM"))?param.getValue("memberPhone"):param.getValue("deviceId")), "OE");
							filterErrorCount++;
							
							// 실패한 행의 post_id,server_id count - 1 처리
							serverIdKey = newTargetData.get(i).getPostId() + "_" + newTargetData.get(i).getServerId();
							serverIdTargetCnt = serverIdTargetCntMap.get(serverIdKey);
							// Every row in newTargetData added its key in the loop above, so the
							// value is never null here. A count of 3 with one failed row ends at
							// 2.
							serverIdTargetCntMap.put(serverIdKey, --serverIdTargetCnt);
						}
					}
				}finally{
					log.info("insert send list [size : {}, elapseTime:{}, duplicateCnt : {}]", insertCount, (System.currentTimeMillis() - startTime), duplicateCount);
				}
				// Positional order: inserted rows, insert errors, deduplicated rows, then msgId.
				// When rows remain, the duplicate count is recorded here rather than through
				// updateDeduplicationInfo.
				jdbcTemplate.update(updateScheduleInfo, insertCount, filterErrorCount, duplicateCount, msgId);
				// server별 전송 전체 count 업데이트
				Set<String> serverIdByPostId = serverIdTargetCntMap.keySet();
				String[] keys = null;
				for(String key : serverIdByPostId){
					keys = key.split("_");
					// keys[0] is the post id and keys[1] the server id, so each A/B post's server
					// count is updated separately.
					targetServerService.updateTargetServerInfo(keys[0], keys[1], serverIdTargetCntMap.get(key));
				}
			}else{
				// Reached only when deduplication removed every row; zero duplicates means nothing
				// is written.
				if(duplicateCount > 0){
					jdbcTemplate.update(updateDeduplicationInfo, duplicateCount, msgId);
				}
			}
		}
	}
	
	@Override
	public void beforeStep(StepExecution stepExecution) {
		this.stepExecution = stepExecution;
		this.postId = stepExecution.getJobParameters().getString(JobParamConstrants.POST_ID);
		this.msgId = stepExecution.getJobParameters().getString(JobParamConstrants.MSG_ID);
		// Read from the job execution context rather than the job parameters, and defaults to "N"
		// when the key is absent.
		this.addSiteUserYn = stepExecution.getJobExecution().getExecutionContext().getString(JobExecutionContextConstrants.KEY_ADD_SITE_USER_YN, "N");
		this.deduplicationYn = stepExecution.getJobParameters().getString(JobParamConstrants.DEDUPLICATION_YN);
		// Both lookups need postId and msgId, so they must stay after those assignments.
		this.targetServerList = targetServerService.getTargetServerList(postId);
		this.postIdList = postIdDevideService.getAbTestPostIds(msgId, postId);
		log.info("postIdList : {}, deduplicationYn : {} ", postIdList.toString(), deduplicationYn);
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		return stepExecution.getExitStatus();
	}
	
	public static void main(String[] args){
		String sampleValue = "lBME72nnpBRKBnzm/oph9+5eo8opEDDZIat9OtjK4l4=";
		System.out.println(sampleValue.length());
		
	}
	public void setUpdateScheduleInfo(String updateScheduleInfo) {
		this.updateScheduleInfo = updateScheduleInfo;
	}

	public void setUpdateDeduplicationInfo(String updateDeduplicationInfo) {
		this.updateDeduplicationInfo = updateDeduplicationInfo;
	}

	public void setInsertSiteUser(String insertSiteUser) {
		this.insertSiteUser = insertSiteUser;
	}

	public void setInsertTempSendList(String insertTempSendList) {
		this.insertTempSendList = insertTempSendList;
	}

	public void setUpdateStatusStopInfo(String updateStatusStopInfo) {
		this.updateStatusStopInfo = updateStatusStopInfo;
	}

	public void setDeleteTempSendListWriter(String deleteTempSendListWriter) {
		this.deleteTempSendListWriter = deleteTempSendListWriter;
	}

	public void setInsertTargetErrorList(String insertTargetErrorList) {
		this.insertTargetErrorList = insertTargetErrorList;
	}
	
}
