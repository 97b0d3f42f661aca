/*
 * Applies a chunk of SMS send results to the database group by group. Items are grouped by
 * campaign post id or by automated workday and sequence number. Each group's check flags are
 * updated first, then its send-list rows, and the fail and pushed counts of the items that
 * survived both go to the schedule update. A batch update that throws is retried item by item, and
 * items failing a retry are removed and counted. beforeStep zeroes the step-wide counters and
 * marks the job running; afterStep logs the counters and clears that mark.
 */
package com.zaltelio.tms.batch.writer;

import com.zaltelio.tms.batch.domain.ChannelSendType;
import com.zaltelio.tms.batch.domain.PushSwSmsUpdateModel;
import com.zaltelio.tms.batch.service.PushSwSmsUpdateService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;

public class PushSwSmsUpdateWriter  implements ItemWriter<PushSwSmsUpdateModel>, StepExecutionListener {

    private static final Logger log = LoggerFactory.getLogger(PushSwSmsUpdateWriter.class);

    @Autowired
    PushSwSmsUpdateService pushSwSmsUpdateService;

    /**
     * Total items received this step, whether or not their updates succeed.
     */
    long updateTotalCnt = 0;
    long updateCheckFailCnt = 0;
    long updateListFailCnt = 0;


    @Override
    public void write(List<? extends PushSwSmsUpdateModel> list) throws Exception {

        updateTotalCnt += list.size();

        Map<String, List<PushSwSmsUpdateModel>> devidePostIdMap = new HashMap<>();

        String key = null;
        for (PushSwSmsUpdateModel data : list) {
            // Campaign items are keyed on send type plus post id.
            if (data.getSend_type().startsWith(ChannelSendType.CAMP.getCode())) {
                key = data.getSend_type() + "_" + data.getPost_id() ;
            } else if (data.getSend_type().startsWith(ChannelSendType.AUTO.getCode())) {
                // A member id like "m_3" is split into member id "m" and integer sequence 3; one
                // without an underscore is left as is.
                int pos = data.getMember_id().lastIndexOf('_');
                if (pos > -1) {
                    data.setMember_id_seq(Integer.parseInt(data.getMember_id().substring(pos+1)));
                    data.setMember_id(data.getMember_id().substring(0, pos));
                }
                // Post id "A_12" yields workday "A" and seqno "12", giving the key send type +
                // "_A_12"; fewer than two parts cannot be split this way.
                data.setWorkday(data.getPost_id().split("_")[0]);
                data.setSeqno(data.getPost_id().split("_")[1]);
                key = data.getSend_type() + "_" + data.getWorkday() + "_" + data.getSeqno();
            }

            // A send type matching neither prefix reuses the previous item's key, or null for the
            // first item.
            List<PushSwSmsUpdateModel> postIdList = devidePostIdMap.get(key);
            if (postIdList == null) {
                postIdList = new ArrayList<>();
            }
            postIdList.add(data);
            devidePostIdMap.put(key, postIdList);
        }

        Set<String> keySet = devidePostIdMap.keySet();
        Iterator<String> it = keySet.iterator();
        while(it.hasNext()) {
            String resultKey = it.next();
            List<PushSwSmsUpdateModel> dataList = new ArrayList<>();
            dataList.addAll(devidePostIdMap.get(resultKey));

            // The parameter array is built before any removal, so its index i matches dataList
            // index i.
            SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(dataList.toArray());
            SqlParameterSource param = null;

            try {
                pushSwSmsUpdateService.updateCheckFlagBatch(params);
            } catch (Exception e) {
                log.error("[swSmsUpdateService updateCheckFlagBatch][Exception] : " + e.getMessage());
                int size = dataList.size();
                // Reverse order keeps indices valid: removing item i only shifts items that have
                // already been retried.
                for (int i = size-1; i >= 0; i--) {
                    param = params[i];
                    try {
                        pushSwSmsUpdateService.updateCheckFlag(param);
                    } catch (Exception ee) {
                        updateCheckFailCnt++;
                        dataList.remove(i);
                    }
                }
            }

            try {
                // Items that failed the check flag update are already removed, so only the rest
                // get send-list updates.
                pushSwSmsUpdateService.updateSendListBatch(dataList);
            } catch (Exception e) {
                log.error("[swSmsUpdateService updateCheckFlagBatch][Exception] : " + e.getMessage());
                int size = dataList.size();
                for (int i = size-1; i >= 0; i--) {
                    try {
                        pushSwSmsUpdateService.updateSendList(dataList.get(i));
                    } catch (Exception ee) {
                        updateListFailCnt++;
                        dataList.remove(i);
                    }
                }
            }

            // Identity fields are taken from the last item left; with no items left, the schedule
            // update still runs on a model with these fields unset.
            PushSwSmsUpdateModel sum = new PushSwSmsUpdateModel();
            for (PushSwSmsUpdateModel data : dataList) {
                sum.setPost_id(data.getPost_id());
                sum.setWorkday(data.getWorkday());
                sum.setSeqno(data.getSeqno());
                sum.setSend_type(data.getSend_type());
                sum.setSum_fail_cnt(sum.getSum_fail_cnt() + data.getFail_cnt());
                sum.setSum_pushed_cnt(sum.getSum_pushed_cnt() + data.getPushed_cnt());
            }
            pushSwSmsUpdateService.updateSchdInfo(sum);

        }

    }

    @Override
    public void beforeStep(StepExecution stepExecution) {
        // initalize totalCnt
        updateTotalCnt = 0;
        updateCheckFailCnt = 0;
        updateListFailCnt = 0;
        pushSwSmsUpdateService.setRunning(stepExecution.getJobExecution().getJobInstance().getJobName(), true);
    }

    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        log.info("SmsResultWriter totalCnt:{}, updateCheckFailCnt:{}, updateListFailCnt:{}",
                updateTotalCnt, updateCheckFailCnt, updateListFailCnt);
        pushSwSmsUpdateService.setRunning(stepExecution.getJobExecution().getJobInstance().getJobName(), false);
        // Passes the step's exit status through unchanged.
        return stepExecution.getExitStatus();
    }
}
