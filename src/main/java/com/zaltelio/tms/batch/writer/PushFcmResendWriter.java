/*
 * Writes a chunk of push queue rows for an FCM resend. Rows with app OS "I", and every row when
 * push.resend.flag is off, are marked as errors with code 7500 and batch-updated. The other rows
 * are grouped by message UID, get their resend count updated, and are resent over GCM HTTP or XMPP
 * (CCS), as send.gcm.type selects. The resend results are then stored in one batch update, with a
 * fallback to one update per result. beforeStep must run before write, because it loads appInfo
 * from the job parameter app.grp.key and initialises the chosen transport.
 */
package com.zaltelio.tms.batch.writer;

import com.google.android.gcm.ccs.server.CcsConnectionManager;
import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.domain.PushQueue;
import com.zaltelio.tms.batch.domain.PushResult;
import com.zaltelio.tms.batch.service.AppUserRemover;
import com.zaltelio.tms.batch.service.GcmHttpService;
import com.zaltelio.tms.batch.service.PushFcmResendService;
import com.zaltelio.tms.batch.service.PushInfoService;
import com.zaltelio.tms.batch.service.PushResultService;
import com.zaltelio.tms.batch.service.PushSendService;
import com.zaltelio.tms.batch.service.impl.GcmCcsService;
import com.zaltelio.tms.constrants.StatusType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

public class PushFcmResendWriter implements ItemWriter<PushQueue>, StepExecutionListener{
	
	private static final Logger log = LoggerFactory.getLogger(PushFcmResendWriter.class);
	
	@Autowired
	protected PushInfoService<App, PushMessage> 	pushInfoService;
	
	@Autowired
    protected PushSendService<List<? extends PushQueue>, List<PushResult>>	mgsPushSendServiceImpl;
    
	@Autowired
    protected PushResultService 			pushResultService;
	
	@Autowired
    protected AppUserRemover appUserRemover;
	
	protected String appGrpKey;
	                   
	/**
	 * Set by beforeStep and read by every send in resenFcm for the API key and app group id, so
	 * write depends on beforeStep having run.
	 */
	protected App appInfo;
	
	/**
	 * When false, every row that is not "I" is also closed with error 7500, so the map stays empty
	 * and nothing is resent.
	 */
	@Value("#{config['push.resend.flag']}")
	private boolean pushResendFlag;
	
	/**
	 * Compared case-insensitively with "http" and "xmpp". With any other value, resend counts are
	 * still updated but no row is sent and no result is stored.
	 */
	@Value("#{config['send.gcm.type']}")
	private String gcmType;
	
	@Autowired
	GcmCcsService gcmCcsService;
	
	@Autowired @Qualifier("gcmHttpServiceImpl")
	GcmHttpService<PushResult, PushQueue> gcmHttpServiceImpl;
	
	@Autowired 
	CcsConnectionManager ccsConnectionManager;
	
	/**
	 * Passed as the first argument of batchUpdateResendCnt for each message group. It is only set
	 * through setUpdateResendCount.
	 */
	protected String updateResendCount;
	
	@Autowired
	PushFcmResendService pushFcmResendService;
	
	
	public void write(List<? extends PushQueue> items) throws Exception {
		
		long startTime = System.currentTimeMillis();
		
		// Groups the rows to resend by message UID. For example, three rows with UID M1 and one
		// with M2 give two entries, with lists of three and one.
		Map<String, List<PushQueue>> reSendGcmMsgUidMap = new HashMap<>();
		List<PushQueue> removePushQueList = new ArrayList<PushQueue>();
		
		for(PushQueue pushQue : items) {
			
			// iOS 건은 재발송하지 않고 에러(7500) 처리
			if("I".equals(pushQue.getAppOs())){
				pushQue.setSendStatus(StatusType.ERROR.getCode());
				pushQue.setErrorCode("7500");
				removePushQueList.add(pushQue);
				continue;
			}
			
			if(pushResendFlag){
				List<PushQueue> pushQueList = reSendGcmMsgUidMap.get(pushQue.getPushMessage().getMsgUid()); 
				if(pushQueList == null){
					pushQueList = new ArrayList<PushQueue>();
					
				}
				pushQueList.add(pushQue);
				reSendGcmMsgUidMap.put(pushQue.getPushMessage().getMsgUid(), pushQueList);
			} else {
				pushQue.setSendStatus(StatusType.ERROR.getCode());
				pushQue.setErrorCode("7500");
				removePushQueList.add(pushQue);
			}
		}
		
		// Runs before any resend. If this update throws, write propagates the exception and
		// nothing is resent.
		if(!removePushQueList.isEmpty()){
			pushResultService.batchUpdatePushQueue(removePushQueList);
		}
		resenFcm(startTime, reSendGcmMsgUidMap); // ReSend GCM 요청
	}

	private void resenFcm(long startTime, Map<String, List<PushQueue>> reSendGcmMsgUidMap) {
		List<PushResult> resList = new ArrayList<PushResult>();
		
		if(pushResendFlag && !reSendGcmMsgUidMap.keySet().isEmpty()){
			Set<String> keySet = reSendGcmMsgUidMap.keySet();
			for(String key : keySet){
				List<PushQueue> pushQueList = reSendGcmMsgUidMap.get(key);
				
				try{
					// A failed resend-count update is only logged, and the group is still sent.
					pushFcmResendService.batchUpdateResendCnt(updateResendCount, pushQueList);
				}catch(Exception e1){
					log.error("push fcm resend - RESEND_CNT update fail {}", e1);
					e1.printStackTrace();
				}
				
				if("http".equalsIgnoreCase(gcmType)){
					// A one-row group uses sendGcmMessage, and a larger group uses
					// sendGcmOne2OneList. Both results are collected in resList for the single
					// update at the end.
					if(pushQueList.size() == 1){
						resList.add(gcmHttpServiceImpl.sendGcmMessage(pushQueList.get(0),  appInfo.getGcmApiKey()));
					} else {
						resList.addAll(gcmHttpServiceImpl.sendGcmOne2OneList(pushQueList,  appInfo.getGcmApiKey()));
					}
				}else if("xmpp".equalsIgnoreCase(gcmType)){
					StringBuilder sb = new StringBuilder();
					for(PushQueue que : pushQueList){
						// The builder is reset per row, so each result id is
						// pushId&&deviceId&&reqUid&&custId for that row only.
						sb.setLength(0);
						sb.append(que.getPushId()).append("&&").append(que.getDeviceId()).append("&&").append(que.getReqUid()).append("&&").append(que.getCustId()).toString();
						
						String ccsMessage = gcmCcsService.makeCcsMessage(que, que.getPushMessage(), appInfo.getAppGrpId());
						try{
							gcmCcsService.sendDownstreamMessage(ccsMessage); 	// 요청
						}catch(Exception e){
							log.error("exception in resendGcm (XMPP) : {}", que.getPushId(), e);
							resList.add(new PushResult(appInfo.getAppGrpId(), "2009", sb.toString(), "A", que.getRowId()));
							gcmCcsService.setHitCount(0); // 소켓 재연결을 위해
							gcmCcsService.reset();	   // 소켓 재연결을 위해
							// Skipping the 3002 result below means each row adds exactly one
							// result: 2009 on failure, otherwise 3002.
							continue;
						}
						resList.add(new PushResult(appInfo.getAppGrpId(), "3002", sb.toString(), "A", que.getRowId())); // 전송성공처리
					}
				}
			}
		}
		
		// A failed batch update is retried result by result. A result that still fails is logged
		// and skipped, so it does not block the rest.
		if(!resList.isEmpty()) {
			try{
				pushResultService.batchUpdatePushResult(resList);
			}catch(Exception e){
				log.error("update push result ",e);
				for(PushResult result : resList){
					try {
						pushResultService.updatePushResult(result);
					}catch(Exception ee){
						log.error("push result update error {}, [{}]", ee, result.toString());
					}
				}
			}
			log.info("push fcm Resend End [count:{}, elapseTime:{}]", resList.size(), (System.currentTimeMillis() - startTime));
		}
	}
	
	public void beforeStep(StepExecution stepExecution) {        

        // StepExecution에서 app.grp.key를 읽어, PushInfoService.getAppInfo 호출 
        appGrpKey = stepExecution.getJobExecution().getJobParameters().getString("app.grp.key");
        appInfo = pushInfoService.getAppInfo(appGrpKey);
        // HTTP is initialised with the whole appInfo, and XMPP with the project number and API
        // key. Any other gcmType initialises neither transport.
        if("http".equalsIgnoreCase(gcmType)){
        	gcmHttpServiceImpl.init(appInfo);
        }else if("xmpp".equalsIgnoreCase(gcmType)){
        	gcmCcsService.init(appInfo.getGcmProjectNum(), appInfo.getGcmApiKey());
        }
    }
    
    /**
     * Leaves the step's exit status unchanged.
     */
    public ExitStatus afterStep(StepExecution stepExecution) {        
        return stepExecution.getExitStatus();
    }
    
    public void setAppGrpKey(String appGrpKey) {
		this.appGrpKey = appGrpKey;
	}

	public void setUpdateResendCount(String updateResendCount) {
		this.updateResendCount = updateResendCount;
	}
}
