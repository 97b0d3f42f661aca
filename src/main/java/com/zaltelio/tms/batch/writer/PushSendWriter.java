/*
 * Writes a chunk of queued push items in three stages: it stores in-app message rows, sends the
 * pushes through the push send service, and saves one result row per send. write groups the chunk
 * by message uid and inserts in-app rows for every item whose push type is not "OP". It then hands
 * the groups to sendRequest, and in a finally block makePushResult fills resend and routing fields
 * into the results before a batch result update. beforeStep must run first: it sets the app group
 * id and app info that results depend on and initialises the send service, which afterStep closes.
 */
package com.zaltelio.tms.batch.writer;

import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.domain.PushQueue;
import com.zaltelio.tms.batch.domain.PushResult;
import com.zaltelio.tms.batch.job.constrants.JobExecutionContextConstrants;
import com.zaltelio.tms.batch.job.constrants.JobParamConstrants;
import com.zaltelio.tms.batch.service.AppUserRemover;
import com.zaltelio.tms.batch.service.PushInfoService;
import com.zaltelio.tms.batch.service.PushResultService;
import com.zaltelio.tms.batch.service.PushSendService;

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
import org.springframework.batch.core.launch.JobExecutionNotRunningException;
import org.springframework.batch.core.launch.NoSuchJobExecutionException;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

public class PushSendWriter implements ItemWriter<PushQueue>, StepExecutionListener {

    private static final Logger log = LoggerFactory.getLogger(PushSendWriter.class);

    /**
     * Customer id that marks a mass send; it is stored as an empty customer id in the in-app row.
     */
    private static final String MASS = "MASS";

    @Autowired
    protected PushInfoService<App, PushMessage> pushInfoService;

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    @Autowired
    protected PushSendService<List<? extends PushQueue>, List<PushResult>> mgsPushSendServiceImpl;

    @Autowired
    protected AppUserRemover appUserRemover;

    @Autowired
    protected PushResultService pushResultService;

    protected String appGrpKey;

    /**
     * SQL taking twenty positional parameters in the order of the arrays built in write; set
     * through setInsertInAppMsg.
     */
    private String insertInAppMsg;

    /**
     * Set per step in beforeStep from the job execution context and written into every result
     * built here.
     */
    protected int appGrpId;

    /**
     * Loaded in beforeStep; its app OS map supplies the OS of each failed result in
     * addFailedResults.
     */
    protected App appInfo;

    /**
     * Read from the config properties bean; this flag and the next two are passed unchanged to
     * every send request.
     */
    @Value("#{config['use.resend.gcm.for.private.failed']}")
    private boolean useResendGcm;

    @Value("#{config['tms.private.inactive.publish']}")
    private boolean privateInactivePublish;

    @Value("#{config['use.wakeup.gcm']}")
    private boolean useWakeupGcm;

    @Value("#{config['not.registed.android.immediately.update']}")
    private boolean immediatelyUpdate;

    /**
     * When true, every item of the chunk is marked as sending before any in-app row is inserted or
     * push is sent.
     */
    @Value("#{config['use.mgs.public.push']}")
    protected boolean useMgsPublicPush;

    @Override
    public void write(List<? extends PushQueue> rawData) throws Exception {

        if (isSendStop()){
            log.info("PushSendWriter Stop!!");
        }
        long startTime = System.currentTimeMillis();

        if (useMgsPublicPush) {
            // The cast only narrows the wildcard type; the same list object is passed on.
            List<PushQueue> pushQueues = (List<PushQueue>) rawData;
            pushResultService.batchUpdateSendingStatus(pushQueues);
            log.info("batch push que update");
        }

        List<Object[]> inAppMsgParams = new ArrayList<>();

        // Items grouped by message uid, each list in chunk order; uids A, B, A give A to the 1st
        // and 3rd items and B to the 2nd.
        Map<String, List<PushQueue>> msgUidMap = new HashMap<>();

        for (PushQueue pushQue : rawData) {
            List<PushQueue> pushQueList = msgUidMap.get(pushQue.getPushMessage().getMsgUid());
            if (pushQueList == null || pushQueList.isEmpty()){
                pushQueList = new ArrayList<>();
            }
            pushQueList.add(pushQue);
            msgUidMap.put(pushQue.getPushMessage().getMsgUid(), pushQueList);

            // Items of push type "OP" get no in-app row but are still sent.
            if (!pushQue.getPushType().equals("OP")) {
                inAppMsgParams.add(new Object[]{
                    pushQue.getPushMessage().getExpireDate(),
                    pushQue.getAppGrpId(),
                    pushQue.getDeviceId(),
                    MASS.equals(pushQue.getCustId()) ? "" : pushQue.getCustId(),
                    pushQue.getReqUid(),
                    pushQue.getPushMessage().getMsgUid(),
                    pushQue.getPushType(),
                    pushQue.getPushMessage().getPushTitle(),
                    pushQue.getPushMessage().getPushMsg(),
                    pushQue.getPushMessage().getPushValue(),
                    pushQue.getPushMessage().getPushKey(),
                    pushQue.getPushMessage().getMsgType(),
                    pushQue.getPushMessage().getInAppContent(),
                    pushQue.getPushMessage().getPushImg(),
                    pushQue.getPushMessage().getEtc1(),
                    pushQue.getPushMessage().getEtc2(),
                    pushQue.getPushMessage().getEtc3(),
                    pushQue.getPushMessage().getEtc4(),
                    pushQue.getPushMessage().getEtc5(),
                    pushQue.getPushMessage().getEtc6()});
            }
        }

        // Stays null if the failure comes before sendRequest returns, which selects the fallback
        // in the catch block.
        List<PushResult> resList = null;

        try {
            insertInAppMsg(inAppMsgParams);
            log.info("insertUserMsg End [count:{}, elapseTime:{}]", inAppMsgParams.size(), System.currentTimeMillis()-startTime);
            startTime = System.currentTimeMillis();
            resList = sendRequest(msgUidMap);
            log.info("push send End [count:{}, elapseTime:{}]", resList.size(), System.currentTimeMillis()-startTime);
        }catch (Exception e) {
           log.error("Push Send Error ", e);
           // Each item of the chunk gets a "4000" result with OS "U", its text joining push id,
           // device id, request uid and customer id with "&&".
           if (resList == null) {
               resList = new ArrayList<>();
               StringBuilder sb = new StringBuilder();
               for (PushQueue pushQueue : rawData) {
                   sb.setLength(0);
                   sb.append(pushQueue.getPushId()).append("&&").append(pushQueue.getDeviceId())
                       .append("&&").append(pushQueue.getReqUid()).append("&&").append(pushQueue.getCustId())
                       .toString();
                   resList.add(new PushResult(appGrpId, "4000", sb.toString(), "U", pushQueue.getRowId()));
               }
           }
           // The finally block runs before the exception leaves, so the fallback results are still
           // saved while the step still sees the failure.
           throw e;
        } finally {
            startTime = System.currentTimeMillis();
            // Runs on success and failure alike, so results are enriched and saved for every
            // outcome.
            resList = makePushResult(resList, msgUidMap);

            pushResultService.batchUpdatePushResult(resList);
            log.info("update push result End [count:{}, elapseTime:{}]", resList.size(), System.currentTimeMillis()-startTime);
        }

    }

    /**
     * Copies resend settings, the marketing flag, site id and server id from the queued item onto
     * each result, matched by push id; results are changed in place and the same list is returned.
     * If items share a push id, the lookup map keeps the last one seen.
     */
    public List<PushResult> makePushResult(List<PushResult> resList, Map<String, List<PushQueue>> msgUidMap) {
        Map<Long, PushQueue> pushQueSearchList = new HashMap<>();

        for (String key : msgUidMap.keySet()) {
            List<PushQueue> pushQueList = msgUidMap.get(key);
            for (PushQueue pushQueue : pushQueList) {
                pushQueSearchList.put(pushQueue.getPushId(), pushQueue);
            }
        }

       for (PushResult pushResult : resList) {
               pushResult.setResendType(
                       pushQueSearchList.get(pushResult.getPushId()).getResendType());
               pushResult.setResendContent(
                       pushQueSearchList.get(pushResult.getPushId()).getResendContent());
               pushResult.setResendToNumber(
                       pushQueSearchList.get(pushResult.getPushId()).getResendToNumber());
               pushResult.setResendFromNumber(
                       pushQueSearchList.get(pushResult.getPushId()).getResendFromNumber());
               pushResult.setResendSubject(pushQueSearchList.get(pushResult.getPushId()).getResendSubject());
               pushResult.setResendSenderKey(
                       pushQueSearchList.get(pushResult.getPushId()).getResendSenderKey());
               pushResult.setResendTemplateCode(
                       pushQueSearchList.get(pushResult.getPushId()).getResendTemplateCode());

               pushResult.setMktUseYn(pushQueSearchList.get(pushResult.getPushId()).getMktUseYn());
               pushResult.setSiteId(pushQueSearchList.get(pushResult.getPushId()).getSiteId());
               pushResult.setServerId(pushQueSearchList.get(pushResult.getPushId()).getServerId());
           }

        return resList;
    }

    /**
     * Sends one request per message uid with two or more items, passing the first item's message
     * as shared content, and pools all single-item uids into one request without a message. For
     * example, uid A with 3 items and uids B and C with one each give a request for A and one
     * pooled request for B and C, with results appended in that order.
     */
    private List<PushResult> sendRequest(Map<String, List<PushQueue>> msgUidMap) {

        List<PushResult> resList = new ArrayList<>();

        Set<String> msgUidSet = msgUidMap.keySet();
        List<PushResult> tmpResult = new ArrayList<>();
        List<PushQueue> oneToOneList = new ArrayList<>();

        for (String msgUid : msgUidSet) {
            if (msgUidMap.get(msgUid).size() == 1) {
                oneToOneList.addAll(msgUidMap.get(msgUid));
            } else {
                List<PushQueue> msgUidQueList = msgUidMap.get(msgUid);
                try {
                    tmpResult = mgsPushSendServiceImpl.request(msgUidQueList, msgUidQueList.get(0).getPushMessage(), useResendGcm, privateInactivePublish, useWakeupGcm);
                    log.info("push send result : {} , msgUid :{}", tmpResult.size(), msgUid);
                } catch (Exception e) {
                    log.error("Push Request failed", e);
                    // tmpResult is cleared here, which can also clear a list returned by an earlier
                    // group's request.
                    tmpResult.clear();
                    addFailedResults(msgUidQueList, tmpResult);
                }
                resList.addAll(tmpResult);
            }
        }
        if (!oneToOneList.isEmpty()) {
            log.info("oneToOneList size: {}", oneToOneList.size());
            // On failure the pooled items get "4000" results as a group's items do, so the results
            // already collected for the groups are kept.
            try {
                tmpResult = mgsPushSendServiceImpl.request(oneToOneList, useResendGcm, privateInactivePublish, useWakeupGcm);
            } catch (Exception e) {
                log.error("Push Request failed", e);
                tmpResult.clear();
                addFailedResults(oneToOneList, tmpResult);
            }
            resList.addAll(tmpResult);
        }

        return resList;
    }

    /**
     * A failed request's items get "4000" results using the app's OS for each item's app id. An
     * unknown app id gives a null OS.
     */
    private void addFailedResults(List<PushQueue> queList, List<PushResult> results) {
        StringBuilder sb = new StringBuilder();
        for (PushQueue pushQueue : queList) {
            sb.setLength(0);
            // Same result text layout as the fallback in write: push id, device id, request uid
            // and customer id joined by "&&".
            sb.append(pushQueue.getPushId()).append("&&").append(pushQueue.getDeviceId())
                .append("&&").append(pushQueue.getReqUid()).append("&&").append(pushQueue.getCustId());
            results.add(new PushResult(appGrpId, "4000", sb.toString(),
                appInfo.getAppOsMap().get(pushQueue.getAppId()), pushQueue.getRowId()));
        }
    }

    /**
     * Hook checked at the start of write; this class always answers false.
     */
    protected boolean isSendStop() throws NoSuchJobExecutionException, JobExecutionNotRunningException {
        return false;
    }

    /**
     * Tries one JDBC batch; if it throws, each row is inserted alone, and a row that still fails
     * is logged by its first value, the expire date, and skipped. No exception reaches the caller,
     * so sending goes on even when in-app rows are lost; an empty list never touches the database.
     */
    protected void insertInAppMsg(List<Object[]> inAppMsgParams) {

        if (!inAppMsgParams.isEmpty()) {
            try {
                jdbcTemplate.batchUpdate(insertInAppMsg, inAppMsgParams);
            } catch (Exception e) {
                log.error("insert inAppMsg error", e);
                for (Object[] param : inAppMsgParams) {
                    try {
                        jdbcTemplate.update(insertInAppMsg, param);
                    } catch (Exception ee) {
                        log.error("insert inAppMsg error : {}", param[0]);
                    }
                }
            }
        }

    }

    @Override
    public void beforeStep(StepExecution stepExecution) {

        appGrpKey = stepExecution.getJobExecution().getJobParameters().getString(JobParamConstrants.APP_GRP_KEY);
        // The id is stored as a long in the job execution context and narrowed to int here.
        appGrpId = (int) stepExecution.getJobExecution().getExecutionContext().getLong(JobExecutionContextConstrants.KEY_APP_GRP_ID);
        appInfo = pushInfoService.getAppInfo(appGrpKey);

        // The send service is set up with this app's info before any chunk is written.
        mgsPushSendServiceImpl.init(appInfo);
    }

    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        mgsPushSendServiceImpl.close();
        // Returning null leaves the step's exit status unchanged.
        return null;
    }

    /**
     * beforeStep overwrites this from the job parameters when a step starts.
     */
    public void setAppGrpKey(String appGrpKey) {
        this.appGrpKey = appGrpKey;
    }

    public void setInsertInAppMsg(String insertInAppMsg) {
        this.insertInAppMsg = insertInAppMsg;
    }
}
