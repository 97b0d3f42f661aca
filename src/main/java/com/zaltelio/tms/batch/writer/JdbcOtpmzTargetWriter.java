/*
 * Writes chunks of target members into the send list of one post and spreads them over target
 * servers. When deduplication is on, each row first goes into a temporary list through the
 * service, and rows it rejects are dropped and counted. The remaining rows get a server id from a
 * KeyDivider built over the shuffled server list. They are then batch-inserted with positional
 * parameters, and the schedule and per-server counts are updated. beforeStep must run first: it
 * loads the job parameters and the server list that every chunk reuses.
 */
package com.zaltelio.tms.batch.writer;

import com.zaltelio.tms.batch.job.constrants.JobParamConstrants;
import com.zaltelio.tms.batch.job.partition.KeyDivider;
import com.zaltelio.tms.batch.service.SendListService;
import com.zaltelio.tms.batch.service.TargetServerService;
import com.zaltelio.tms.common.model.target.TargetData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;

public class JdbcOtpmzTargetWriter implements ItemWriter<TargetData>, StepExecutionListener{
	private static final Logger log = LoggerFactory.getLogger(JdbcOtpmzTargetWriter.class);

	@Autowired
	private JdbcTemplate jdbcTemplate;
	
	@Autowired
	TargetServerService targetServerService;
	
	@Autowired
	SendListService sendListServiceImpl;
	
	private String insertSendList;
	private String updateScheduleInfo;
	private String updateDeduplicationInfo;
	private String postId;
	private String channelType;
	private String deduplicationYn;
	private String msgId;
	
	/**
	 * Loaded once per step by post id and shuffled in place on each chunk, so the server order
	 * handed to the divider varies between chunks.
	 */
	private List<Properties> targetServerList;
	
	public void write(List<? extends TargetData> rawData) throws Exception {
		log.info("rawData size : {}", rawData.size());
		
		// A mutable copy, because duplicate rows are removed from it by index.
		List<TargetData> targetDataList = new ArrayList<>();
		targetDataList.addAll(rawData);
		
		int duplicateCount = 0;
		// Only the exact string "Y" turns deduplication on; null, "N" or "y" skip it.
		if("Y".equals(deduplicationYn)){
			// Builds one named-parameter source per row from the bean properties of each
			// TargetData.
			SqlParameterSource[] dupInsertParam 
								=  SqlParameterSourceUtils.createBatch(targetDataList.toArray());
			try{
				sendListServiceImpl.insertSendTempList(dupInsertParam);
			}catch(Exception e){
				log.error("[JdbcOtpmzTargetWriter][ERROR] : " + e.getMessage());
				int size = targetDataList.size();
				// Walks from the last index down, so remove(i) never shifts rows not yet visited
				// and dupInsertParam[i] keeps matching targetDataList index i.
				for(int i = size - 1; i >= 0; i--){
					SqlParameterSource param = dupInsertParam[i];
					try{
						sendListServiceImpl.insertSendTempList(param);
					}catch(Exception ee){
						targetDataList.remove(i);
						duplicateCount++;
					}
				}
			}
		}
		
		log.info("[JdbcOtpmzTargetWriter] targetDataList.size : {} duplicateCount : {}", targetDataList.size(), duplicateCount);
		
		if(!targetDataList.isEmpty()){
			long startTime = System.currentTimeMillis();
			List<Object[]> params = new ArrayList<>();
			// Reads each server's SERVER_ID and PARTICIPATION_RATE from the Properties entries.
			// The divider is sized to the rows left after deduplication, so getId(i) covers every
			// index in the loop below.
			KeyDivider serverIdPartitioner = new KeyDivider("SERVER_ID", "PARTICIPATION_RATE");
			Collections.shuffle(targetServerList);
			serverIdPartitioner.divisionId(targetDataList.size(), targetServerList);
			Map<String, Integer> serverIdTargetCntMap = new HashMap<String, Integer>();
			TargetData targetData = null;
			String serverId = null;
			Integer serverIdTargetCnt = null;
			int targetSize = targetDataList.size();
			for(int i = 0; i < targetSize; i++){
				
				serverId = serverIdPartitioner.getId(i);
				serverIdTargetCnt = serverIdTargetCntMap.get(serverId);
				if(serverIdTargetCnt == null){
					serverIdTargetCnt = 0;
				}
				// Pre-increment stores the count including this row, so a server's first row
				// stores 1.
				serverIdTargetCntMap.put(serverId, ++serverIdTargetCnt);
				targetData = targetDataList.get(i);
				// Positional values must follow the placeholder order of insertSendList: channel
				// type, post id, chunk id, server id, the member fields, then field1 to field8,
				// twenty values in all.
				params.add(new Object[]{channelType, postId, targetData.getChunkId(), serverId, 
			        targetData.getMemberId(), targetData.getMemberName(), targetData.getMemberEmail(), targetData.getDomain(), 
			        targetData.getMemberToken(), targetData.getDeviceId(), targetData.getMemberPhone(), targetData.getTelCode(), 
			        targetData.getField1(), targetData.getField2(), targetData.getField3(), targetData.getField4(), 
			        targetData.getField5(), targetData.getField6(), targetData.getField7(), targetData.getField8()});
			}
			// rows.length is the number of batched statements, which equals params.size(); it is
			// not a sum of affected rows.
			int[] rows = jdbcTemplate.batchUpdate(insertSendList, params);
			log.info("insert size : {}, elapseTime:{} ", rows.length, System.currentTimeMillis() - startTime);
			// Adds the number of rows sent in this chunk to the schedule of postId.
			jdbcTemplate.update(updateScheduleInfo, params.size(), postId);
			
			targetServerService.updateTargetServerInfo(postId, serverIdTargetCntMap);
		}
		// The deduplication count of every chunk is recorded, keyed by msgId rather than postId.
		if(duplicateCount > 0){
			// Also reached when every row in the chunk was a duplicate and nothing was inserted.
			jdbcTemplate.update(updateDeduplicationInfo, duplicateCount, msgId);
		}
	}
	
	@Override
	public void beforeStep(StepExecution stepExecution) {
		this.postId = stepExecution.getJobParameters().getString(JobParamConstrants.POST_ID);
		this.channelType = stepExecution.getJobParameters().getString(JobParamConstrants.CHN_TYPE);
		this.deduplicationYn = stepExecution.getJobParameters().getString(JobParamConstrants.DEDUPLICATION_YN);
		// Must follow the postId assignment, since the server list is looked up by it.
		this.targetServerList = targetServerService.getTargetServerList(postId);
		this.msgId = stepExecution.getJobParameters().getString(JobParamConstrants.MSG_ID);
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		return stepExecution.getExitStatus();
	}

	public void setInsertSendList(String insertSendList) {
		this.insertSendList = insertSendList;
	}

	public void setUpdateScheduleInfo(String updateScheduleInfo) {
		this.updateScheduleInfo = updateScheduleInfo;
	}

	public void setUpdateDeduplicationInfo(String updateDeduplicationInfo) {
		this.updateDeduplicationInfo = updateDeduplicationInfo;
	}
	
}
