/*
 * Drains push feedback for one app from a Redis list and hands it to a Spring Batch step one
 * PushResult at a time. beforeStep must run first, because it sets the app key and group id that
 * name the list and fill every result. Whenever the buffered results are used up, read pops up to
 * one commit interval of JSON entries in a single pipelined call, turns them into PushResult
 * objects appended to a growing list, and serves them by index. A fetch that adds nothing makes
 * read return null, which ends the step.
 */
package com.zaltelio.tms.batch.item.redis;

import com.zaltelio.tms.batch.domain.PushResult;
import com.zaltelio.tms.common.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.NonTransientResourceException;
import org.springframework.batch.item.ParseException;
import org.springframework.batch.item.UnexpectedInputException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.StringRedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;

public class PrivateFeedbackRedisItemReader  implements ItemReader<PushResult>, StepExecutionListener{

	
    private static final Logger log = LoggerFactory.getLogger(PrivateFeedbackRedisItemReader.class);

    /**
     * Grows across fetches and is never cleared, so currentReadCount indexes into the whole
     * history rather than into the latest batch.
     */
    private List<PushResult> results;
    
    /**
     * Index of the next result to hand out; it advances even when null is returned.
     */
    private int currentReadCount = 0;
    /**
     * Counts every result appended so far, rising together with results.size().
     */
    private int currentItemCount = 0;
    /**
     * At this value the check in read cannot end the step; only a fetch that yields nothing does.
     */
    private int maxItemCount = Integer.MAX_VALUE;

    /**
     * Also the number of entries popped per fetch, so one fetch supplies about one chunk.
     */
    @Value("#{dbConfig['commit.interval']}") 
	private int feedbackCount;
    
    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    
	private String appKey;
	
	private long appGrpId;
    
    @Override
    public void beforeStep(StepExecution stepExecution) {
        // These parameter names are the values of JobParamConstrants.APP_KEY and APP_GRP_ID.
        appKey = stepExecution.getJobParameters().getString("app.key");
        appGrpId = stepExecution.getJobParameters().getLong("app.grp.id");
    }

    @Override
    public PushResult read() throws Exception, UnexpectedInputException, ParseException, NonTransientResourceException {
        if (currentItemCount >= maxItemCount) {
            return null;
        }
        return doRead();
    }

    /**
     * With a commit interval of 100 and 250 queued entries, calls 1 to 100 use the first fetch,
     * call 101 finds currentReadCount 100 >= 100 and fetches again, and after index 249 a fetch
     * adds nothing, so index 250 is not below size 250 and null is returned.
     */
    private synchronized PushResult doRead() throws Exception {
        if (results == null || currentReadCount >= currentItemCount) {
        	// read feedback
        	doMoreFeedbackList();
        	if(results != null){
    			if(log.isDebugEnabled()) {
    				log.debug("reader size : {}", currentItemCount);
    			}
        	}
        }

        // Because the index moves past the end after an empty fetch, the next call sees
        // currentReadCount above currentItemCount and fetches again.
        int next = currentReadCount++;
        if (results != null && next < results.size()) {
            return results.get(next);
        }
        return null;

    }

	private List<String> getFeedbackList(int limitCount) {
		
		List<String> returnList  = new ArrayList<>();
		long startTime = System.currentTimeMillis();
		try {
			StringBuilder sb = new StringBuilder();
			// With appKey abc the list key is feedbacks:abc.
			final String key = sb.append("feedbacks").append(":").append(appKey).toString();
			
			long feedbackSize = redisTemplate.opsForList().size(key);
			if(feedbackSize > 0){
			
				// All pops go out in one round trip; the callback must return null, and the
				// returned list holds one reply per lPop, in order.
				List<Object> results = redisTemplate.executePipelined(
						new RedisCallback<Object>(){
							@Override
							public Object doInRedis(RedisConnection connection) throws DataAccessException {
								StringRedisConnection stringRedisConnection   = (StringRedisConnection)connection;
								// Pops at most limitCount items, e.g. 30 queued with a limit of
								// 100 pops 30; a pop on an emptied list yields null, which is
								// skipped below.
								long batchSize = limitCount;
								if(feedbackSize < limitCount){
									batchSize = feedbackSize;
								}
								for(int i = 0 ; i < batchSize ; i++){
									stringRedisConnection.lPop(key);
								}
								return null;
							}
						}
				);
				
				for(Object obj : results){
					if(obj != null){
						returnList.add(obj.toString());
					}
				}
			}
			
		} catch(Exception e) {
			// Any Redis failure is logged and rethrown, so the step fails instead of ending as if
			// no feedback were left.
			log.error("error : {}", e);
			throw e;
		} finally {
			log.debug("REDIS --> popFeedbackList elapsed time : {}", System.currentTimeMillis() - startTime);
		}
		
		return returnList;
	}
    

	private void doMoreFeedbackList() {
		if(results == null){
			results = new CopyOnWriteArrayList<>();
			currentItemCount = 0;
		}
		
		// A new formatter is built for each fetch, and its output uses the JVM default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		
		List<String> feedbackList = getFeedbackList(feedbackCount);
		if(feedbackList != null && !feedbackList.isEmpty()){
			log.info("appKey : {}, res size : {}", appKey, feedbackList.size());
			String jsonStr = null;
			String reqeustId = null;
			for(int index = 0; index < feedbackList.size(); index++) {
				try {
					jsonStr = feedbackList.get(index);
					JSONObject json = (JSONObject)JSONValue.parse(jsonStr);
					// Kept whenever status is missing or is not a numeric string.
					int status = 3105;
					try {
						status = Integer.parseInt((String)json.get("status"));
					} catch(Exception e) {
						log.error("Integer.parseInt error : [jsonStr:{}]", json.toString());
					}
					String recvTime = (String)json.get("recv_time");
					String sendTime = (String)json.get("send_time");
					
					if (!StringUtils.isNull(recvTime)) {
						try {
							// Converts epoch milliseconds to yyyyMMddHHmmss; a value that is not a
							// number is logged and stored as null.
							recvTime = sdf.format(new java.util.Date(Long.parseLong(recvTime)));
						} catch (Exception e) {
							log.error("recvTime parse error [recvTime:{}]", recvTime);
							recvTime = null;
						}
					}
					
					if (!StringUtils.isNull(sendTime)) {
						try {
							sendTime = sdf.format(new java.util.Date(Long.parseLong(sendTime)));
						} catch (Exception e) {
							log.error("sendTime error [sendTime:{}]", sendTime);
							sendTime = null;
						}
					}
					
					reqeustId = (String)json.get("request_id");
					
					// Entries without request_id are logged and dropped, so they are not counted
					// in currentItemCount.
					if(reqeustId != null) {
						results.add(
								new PushResult((int)appGrpId, String.valueOf(status), reqeustId, "A", null)
								.setRecvTime(recvTime)
								.setSendTime(sendTime)
						);
						currentItemCount++;
					} else {
						log.error("requestId is null [{}]", json.toString());
					}
				} catch (Exception e) {
					// A failure on one entry, such as text that is not a JSON object, skips only
					// that entry and the loop goes on.
					log.error("FEEDBACK parse error skip feedback info : {}", jsonStr);
				}
			}				
			
		}
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		// Reports counts only; the step's exit status is passed through unchanged.
		log.info("step read count : {}, currentReadCount : {}, currentItemCount : {} result size : {}", stepExecution.getReadCount(), currentReadCount, currentItemCount, results == null ? 0  : results.size());
		return stepExecution.getExitStatus();
	}

}
