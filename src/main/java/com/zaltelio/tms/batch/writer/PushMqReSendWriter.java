/*
 * Handles MQ resend rows in Spring Batch chunks. Rows with app OS "I", and every row when
 * use.resend.gcm.for.private.failed is off, get a TTL_EXPIRED response on the campaign producer
 * (reqUid starting "CC") or the auto producer ("AA") and are deleted from the MQ resend list. The
 * other rows are grouped by message UID and resent over GCM HTTP or XMPP (CCS), tagged with
 * PushSendType.MQ. After an HTTP resend, the resend rows of all results are deleted. After an XMPP
 * resend, "CC" and "AA" rows are updated and all others deleted, and when
 * sending.status.mq.response.insert is set each result's code is also sent back over MQ.
 * beforeStep loads appInfo and initialises both transports before write runs.
 */
package com.zaltelio.tms.batch.writer;

import com.google.android.gcm.ccs.server.CcsConnectionManager;
import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.domain.PushQueue;
import com.zaltelio.tms.batch.domain.PushResult;
import com.zaltelio.tms.batch.service.AppUserRemover;
import com.zaltelio.tms.batch.service.GcmHttpService;
import com.zaltelio.tms.batch.service.MqProducer;
import com.zaltelio.tms.batch.service.PushInfoService;
import com.zaltelio.tms.batch.service.PushResultService;
import com.zaltelio.tms.batch.service.PushSendService;
import com.zaltelio.tms.batch.service.impl.GcmCcsService;
import com.zaltelio.tms.common.model.mq.PushSendType;
import com.zaltelio.tms.mq.model.MgsPush;
import com.zaltelio.tms.mq.model.MgsPush.Response.ReturnCode;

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

public class PushMqReSendWriter implements ItemWriter<PushQueue>, StepExecutionListener{
	
	private static final Logger log = LoggerFactory.getLogger(PushMqReSendWriter.class);
	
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
	 * Filled by beforeStep. Every resend reads its API key and app group id from here.
	 */
	protected App appInfo;
	
	/**
	 * When false, every row that is not "I" takes the TTL_EXPIRED path, so resendGcm receives an
	 * empty map and sends nothing.
	 */
	@Value("#{config['use.resend.gcm.for.private.failed']}")
	private boolean useResendGcm;
	
	@Value("#{config['not.registed.android.immediately.update']}")
	private boolean immediatelyUpdate;
	
	@Value("#{config['send.gcm.type']}")
	private String gcmType;
	
	@Autowired
	GcmCcsService gcmCcsService;
	
	@Autowired @Qualifier("gcmHttpServiceImpl")
	GcmHttpService<PushResult, PushQueue> gcmHttpServiceImpl;
	
	@Autowired @Qualifier("mqCampResProducer")
	private MqProducer mqCampResProducer;
	
	@Autowired @Qualifier("mqAutoResProducer")
	private MqProducer mqAutoResProducer;	
	
	@Autowired 
	CcsConnectionManager ccsConnectionManager;
	
	/**
	 * Only read on the XMPP branch. It decides whether results are also answered over MQ or only
	 * recorded in the resend list.
	 */
	@Value("#{config['sending.status.mq.response.insert']}")
    protected boolean isSendDataInsert;

	
	public void write(List<? extends PushQueue> rawData) throws Exception {
		
		long startTime = System.currentTimeMillis();
		
		Map<String, List<PushQueue>> reSendGcmMsgUidMap = new HashMap<>();
		// One response message per producer collects the whole chunk, so each producer sends at
		// most once here.
		MgsPush.Response.Builder mqAutoResponseBuilder 	= MgsPush.Response.newBuilder();
		MgsPush.Response.Builder mqCampResponseBuilder 	= MgsPush.Response.newBuilder();
		MgsPush.Response.ResponsePayload.Builder responsePayloadBuilder = MgsPush.Response.ResponsePayload.newBuilder();
		// rows closed without a resend leave the MQ resend list, so they are answered once
		ArrayList<Object[]> ttlExpiredList = new ArrayList<>();
		
		for(PushQueue pushQue : rawData) {
			
			// iOS 건은 재발송하지 않고 TTL_EXPIRED 응답 처리
			if("I".equals(pushQue.getAppOs())){
				responsePayloadBuilder.setId(pushQue.getPushId()
						+     "&&" + pushQue.getDeviceId()
						+     "&&" + pushQue.getReqUid()
						+     "&&" + pushQue.getCustId());
				responsePayloadBuilder.setReturnCode(ReturnCode.TTL_EXPIRED);
				responsePayloadBuilder.setServerId(pushQue.getServerId());

				// The reqUid must be non-null. A reqUid with neither prefix gets no MQ response
				// but is still deleted from the resend list below.
				if(pushQue.getReqUid().startsWith("CC")){
					mqCampResponseBuilder.addResPayload(responsePayloadBuilder.build());	
				}else if(pushQue.getReqUid().startsWith("AA")){
					mqAutoResponseBuilder.addResPayload(responsePayloadBuilder.build());
				}
				ttlExpiredList.add(new Object[]{pushQue.getReqUid()});
				continue;
			}
			
			if(useResendGcm){
				List<PushQueue> pushQueList = reSendGcmMsgUidMap.get(pushQue.getPushMessage().getMsgUid()); 
				if(pushQueList == null){
					pushQueList = new ArrayList<PushQueue>();
				}
				pushQueList.add(pushQue);
				reSendGcmMsgUidMap.put(pushQue.getPushMessage().getMsgUid(), pushQueList);
			} else {
				responsePayloadBuilder.setId(pushQue.getPushId()
											+     "&&" + pushQue.getDeviceId()
											+     "&&" + pushQue.getReqUid()
											+     "&&" + pushQue.getCustId());
				responsePayloadBuilder.setReturnCode(ReturnCode.TTL_EXPIRED);
				responsePayloadBuilder.setServerId(pushQue.getServerId());

				if(pushQue.getReqUid().startsWith("CC")){
					mqCampResponseBuilder.addResPayload(responsePayloadBuilder.build());	
				}else if(pushQue.getReqUid().startsWith("AA")){
					mqAutoResponseBuilder.addResPayload(responsePayloadBuilder.build());
				}
				ttlExpiredList.add(new Object[]{pushQue.getReqUid()});
			}
		}
		
		// Each producer is called only when its response has at least one payload. These sends
		// happen before the resend list is deleted.
		if(!mqCampResponseBuilder.getResPayloadList().isEmpty()){
			mqCampResProducer.send(mqCampResponseBuilder.build());	
		}
		if(!mqAutoResponseBuilder.getResPayloadList().isEmpty()){
			mqAutoResProducer.send(mqAutoResponseBuilder.build());	
		}
		if(!ttlExpiredList.isEmpty()){
			pushResultService.deleteMqResendList(ttlExpiredList);
		}
		
		resendGcm(startTime, reSendGcmMsgUidMap); // ReSend GCM 요청
	}

	private void resendGcm(long startTime, Map<String, List<PushQueue>> reSendGcmMsgUidMap) {
		List<PushResult> resList = new ArrayList<PushResult>();
		
		// The map is only filled when useResendGcm is true, so the flag and the emptiness check
		// both guard the same case.
		if(useResendGcm && !reSendGcmMsgUidMap.keySet().isEmpty()){
			Set<String> keySet = reSendGcmMsgUidMap.keySet();
			for(String key : keySet){
				List<PushQueue> pushQueList = reSendGcmMsgUidMap.get(key);
				
				if("http".equalsIgnoreCase(gcmType)){
					if(pushQueList.size() == 1){
						resList.add(gcmHttpServiceImpl.sendGcmMessage(pushQueList.get(0),  appInfo.getGcmApiKey()));
					} else {
						resList.addAll(gcmHttpServiceImpl.sendGcmOne2OneList(pushQueList,  appInfo.getGcmApiKey()));
					}
				} else if("xmpp".equalsIgnoreCase(gcmType)){
					StringBuilder sb = new StringBuilder();
					for(PushQueue que : pushQueList){
						sb.setLength(0);
						sb.append(que.getPushId()).append("&&").append(que.getDeviceId()).append("&&").append(que.getReqUid()).append("&&").append(que.getCustId()).toString();
						
						// Unlike the FCM writer, the message is built with PushSendType.MQ.
						String ccsMessage = gcmCcsService.makeCcsMessage(que, que.getPushMessage(), appInfo.getAppGrpId(), PushSendType.MQ);
						try{
							
							gcmCcsService.sendDownstreamMessage(ccsMessage); 	// 요청
						}catch(Exception e){
							log.error("exception in resendGcm (XMPP) : {}", que.getPushId(), e);
							// A failed send records code 2009 and skips the 3002 result below, so
							// each row yields exactly one result.
							resList.add(new PushResult(appInfo.getAppGrpId(), "2009", sb.toString(), "A", que.getRowId()));
							gcmCcsService.setHitCount(0); // 소켓 재연결을 위해
							gcmCcsService.reset();	   // 소켓 재연결을 위해
							continue;
						}
						resList.add(new PushResult(appInfo.getAppGrpId(), "3002", sb.toString(), "A", que.getRowId())); // 전송성공처리
					}
				}
			}
		}
		
		// On the HTTP path, every result's reqUid is deleted from the MQ resend list, whatever its
		// result code.
		if(!resList.isEmpty() && "http".equalsIgnoreCase(gcmType)) {
			try{
				ArrayList<Object[]> prvPushMqDeleteList = new ArrayList<>();
				
				for(PushResult result : resList){
					try {
						prvPushMqDeleteList.add(new Object [] {result.getReqUid()});
					}catch(Exception ee){
						log.error("push result update error {}, [{}]", ee, result.toString());
					}
				}
				// If the batch delete throws, each reqUid is deleted on its own through
				// deleteMqResend. Per-row failures are logged and skipped.
				pushResultService.deleteMqResendList(prvPushMqDeleteList);
			}catch(Exception e){
				log.error("update push result ",e);
				for(PushResult result : resList){
					try {
						pushResultService.deleteMqResend(result.getReqUid());
					}catch(Exception e2){
						log.error("push result update error {}, [{}]", e2, result.toString());
					}
				}
			}
			log.info("push ReSend End [count:{}, elapseTime:{}]", resList.size(), (System.currentTimeMillis() - startTime));
		
		} else if(!resList.isEmpty() && "xmpp".equalsIgnoreCase(gcmType)) {
			
			// On the XMPP path, results whose reqUid starts with "CC" or "AA" are updated in the
			// resend list, and all others are deleted.
			ArrayList<Object[]> prvPushMqUpdateList = new ArrayList<>();
			ArrayList<Object[]> prvPushMqDeleteList = new ArrayList<>();
			
			if(isSendDataInsert){
				
				MgsPush.Response.Builder mqAutoResponseBuilder 	= MgsPush.Response.newBuilder();
				MgsPush.Response.Builder mqCampResponseBuilder 	= MgsPush.Response.newBuilder();
				MgsPush.Response.ResponsePayload.Builder responsePayloadBuilder = MgsPush.Response.ResponsePayload.newBuilder();
				
				for(PushResult result : resList){
					// Clearing the shared builder keeps fields of the previous result out of this
					// payload.
					responsePayloadBuilder.clear();
					responsePayloadBuilder.setId(result.getPushId()
							+     "&&" + result.getDeviceId()
							+     "&&" + result.getReqUid()
							+     "&&" + result.getCustId());
					// The result code string is parsed as an int and mapped to a ReturnCode. A
					// non-numeric code makes parseInt throw out of write. For example, "3002" maps
					// to the ReturnCode numbered 3002.
					responsePayloadBuilder.setReturnCode(ReturnCode.valueOf(Integer.parseInt(result.getErrorCode())));
					
					if(result.getReqUid().startsWith("CC")){
						mqCampResponseBuilder.addResPayload(responsePayloadBuilder.build());	
						prvPushMqUpdateList.add(new Object[]{result.getReqUid()});
						
					}else if(result.getReqUid().startsWith("AA")){
						mqAutoResponseBuilder.addResPayload(responsePayloadBuilder.build());
						prvPushMqUpdateList.add(new Object[]{result.getReqUid()});
						
					}else {
						prvPushMqDeleteList.add(new Object[]{result.getReqUid()});
					}
				}
				
				// Both list updates run before the MQ sends. Neither has a per-row fallback here,
				// so a failure propagates out of write and no response is sent.
				pushResultService.updateMqResendList(prvPushMqUpdateList);
				pushResultService.deleteMqResendList(prvPushMqDeleteList);
				
				if(!mqCampResponseBuilder.getResPayloadList().isEmpty()){
					mqCampResProducer.send(mqCampResponseBuilder.build());	
				}
				if(!mqAutoResponseBuilder.getResPayloadList().isEmpty()){
					mqAutoResProducer.send(mqAutoResponseBuilder.build());	
				}
				
			} else {
				// Same split into update and delete lists as above, without building MQ responses.
				for(PushResult result : resList){
					if(result.getReqUid().startsWith("CC")){
						prvPushMqUpdateList.add(new Object[]{result.getReqUid()});
						
					}else if(result.getReqUid().startsWith("AA")){
						prvPushMqUpdateList.add(new Object[]{result.getReqUid()});
						
					}else {
						prvPushMqDeleteList.add(new Object[]{result.getReqUid()});
					}
				}
				
				pushResultService.updateMqResendList(prvPushMqUpdateList);
				pushResultService.deleteMqResendList(prvPushMqDeleteList);
			}
		}
	}
	
	public void beforeStep(StepExecution stepExecution) {        

        // StepExecution에서 app.grp.key를 읽어, PushInfoService.getAppInfo 호출 
        appGrpKey = stepExecution.getJobExecution().getJobParameters().getString("app.grp.key");
        appInfo = pushInfoService.getAppInfo(appGrpKey);
        // Both transports are initialised whatever gcmType is, though each chunk uses only the one
        // gcmType selects.
        gcmHttpServiceImpl.init(appInfo);
        gcmCcsService.init(appInfo.getGcmProjectNum(), appInfo.getGcmApiKey());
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
}
