/*
 * Prepares queued pushes for sending in a Spring Batch step. beforeStep loads the app group's info
 * and its app-id-to-OS map. process then tags each item with a random chunk id and its OS. It
 * records error 5000 through the result service for items lacking an app or device id and filters
 * them out, and it can mark items for MQ sending. For rich "H" messages it injects charset,
 * message id and push type header lines into the popup and in-app HTML. Items are changed in place
 * and returned.
 */
package com.zaltelio.tms.batch.item.database;

import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.domain.PushQueue;
import com.zaltelio.tms.batch.job.constrants.JobParamConstrants;
import com.zaltelio.tms.batch.service.PushInfoService;
import com.zaltelio.tms.batch.service.PushResultService;
import com.zaltelio.tms.common.util.StringUtils;
import com.zaltelio.tms.constrants.StatusType;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

public class PushSendProcessor implements ItemProcessor<PushQueue, PushQueue>, StepExecutionListener {

    private static final Logger log = LoggerFactory.getLogger(PushSendProcessor.class);

    final static String HEAD = "<head>";
    /**
     * Regex for the literal placeholder ${MSG_ID}; the dollar sign sits in a character class so it
     * is not read as an end anchor.
     */
    final static String MAPPING_MSG_ID_KEYWORD = "[$]\\{MSG_ID\\}";
    /**
     * The same pattern form, for the ${TYPE} placeholder in the push type header.
     */
    final static String MAPPING_TYPE_KEYWORD = "[$]\\{TYPE\\}";

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    @Autowired
    protected PushResultService pushResultService;

    @Autowired
    protected PushInfoService<App, PushMessage> pushInfoService;

    /**
     * The three header templates come from config; the message id and push type templates carry
     * the placeholders above.
     */
    @Value("#{config['rich.content.charset.header']}")
	protected String charsetHeader;
    
    @Value("#{config['rich.content.msg.id.header']}")
    protected String msgIdHeader;
    
    @Value("#{config['rich.content.push.type.header']}")
    protected String pushTypeHeader;

    /**
     * Only logged, at debug level, in afterStep.
     */
    protected Map<String, Integer> filterMap     = new ConcurrentHashMap<String, Integer>();
    protected Map<String, Integer> readerMap     = new ConcurrentHashMap<String, Integer>();
    protected Map<String, Integer> writerMap     = new ConcurrentHashMap<String, Integer>();
    protected Map<String, Integer> errorMap      = new ConcurrentHashMap<String, Integer>();
    /**
     * Keyed by app id; replaced as a whole in beforeStep, so it stays empty until then.
     */
    protected Map<Integer, String> appOsMap      = new ConcurrentHashMap<Integer, String>();

    /**
     * Counts every item passed to process, including ones later filtered out.
     */
    protected AtomicInteger readerCount = new AtomicInteger();
    protected AtomicInteger errorCount = new AtomicInteger();

    protected App appInfo;

    protected int maxChunkSize                   = 10;

    private Random rnd = new Random();

    @Value("#{config['use.mgs.public.push']}")
    protected boolean useMgsPublicPush;

    /**
     * 필수값 여부를 체크하는 메서드
     *
     * @param item
     * @return boolean
     */
    protected boolean checkValidation(PushQueue item) {
        boolean isValid = true;

        // An app id or device id of -1 marks a missing value; any other values pass.
        if (item.getAppId() == -1 || item.getDeviceId() == -1) {
            isValid = false;
            return isValid;
        }

        return isValid;
    }

    @Override
    public PushQueue process(PushQueue item) throws Exception {
        this.readerCount.incrementAndGet();

        // nextInt(10) gives 0 to 9, so the chunk id ranges from "01" to "10"; for example, 2
        // becomes "03".
        item.setChunkId(String.format("%02d", rnd.nextInt(10) + 1));

        String os = appOsMap.get(item.getAppId());
        // An item whose app has no usable OS entry is tagged "U".
        if (StringUtils.isNull(os)) {
            os = "U";
        }

        item.setAppOs(os);
        // Invalid items get error 5000 written back to the queue. Returning null makes Spring
        // Batch filter them, so the writer never receives them.
        if (checkValidation(item) == false) {
            item.setErrorCode("5000");
            pushResultService.updatePushQueue(item);
            return null;
        }

        // With public MGS push enabled, every valid item leaves marked as MQ sending with code
        // 3001.
        if (useMgsPublicPush) {
            item.setSendStatus(StatusType.MQ_SENDING.getCode());
            item.setErrorCode("3001");
        }

        // Only "H" messages get headers; popup content is typed "P" and in-app content "M" in the
        // push type header.
        if("H".equals(item.getPushMessage().getMsgType())) {
        	String parsedMsgContent = null;
        	
        	if(!StringUtils.isNull(item.getPushMessage().getPopupContent())) {
        		parsedMsgContent = makeRichContents(item.getPushMessage().getPopupContent(), "P", item.getPushMessage().getMsgUid());        		
        		item.getPushMessage().setPopupContent(parsedMsgContent);
        	}
        	
        	if(!StringUtils.isNull(item.getPushMessage().getInAppContent())) {
        		parsedMsgContent = makeRichContents(item.getPushMessage().getInAppContent(), "M", item.getPushMessage().getMsgUid());      
        		item.getPushMessage().setInAppContent(parsedMsgContent);
        	}
        	if(log.isDebugEnabled()) {
        		log.debug("item.getPushMessage().getPopupContent() : {}", item.getPushMessage().getPopupContent());
        		log.debug("item.getPushMessage().getInAppContent() : {}", item.getPushMessage().getInAppContent());
        	}
        }
        
        return item;
    }

    /**
     * Inserts the charset, message id and push type header lines right after the first "<head>"
     * tag. For "<html><head><b>" the result is "<html><head>", a newline, the three headers
     * separated by newlines, then "<b>". Content without "<head>" gets them in front.
     */
    public String makeRichContents(String oriContent, String msgType, String msgId) {
    	StringBuilder richContentBuf = new StringBuilder();
    	String richHeadBefore;
    	String richHeadAfter;
    	// msgId setting
    	String parsedMsgIdHeader = msgIdHeader.replaceAll(MAPPING_MSG_ID_KEYWORD, Matcher.quoteReplacement(msgId));
    		
    	// Example: in "<html><head><b>" indexOf gives 6, and adding the 6-character tag makes 12.
    	// The match is case-sensitive, so "<HEAD>" is not found, headEnd is 0, and the output
    	// starts with the newline before the headers.
    	int headEnd = oriContent.indexOf(HEAD) < 0 ? 0 : oriContent.indexOf(HEAD) + HEAD.length();
    	richHeadBefore = oriContent.substring(0, headEnd);
    	richContentBuf.append(richHeadBefore).append("\n");
		richContentBuf.append(this.charsetHeader);
		richContentBuf.append("\n");
		richContentBuf.append(parsedMsgIdHeader);
		richContentBuf.append("\n");
		// No newline follows the push type header, so the rest of the content continues on the
		// same line.
		richContentBuf.append(pushTypeHeader.replaceAll(MAPPING_TYPE_KEYWORD, Matcher.quoteReplacement(msgType)));
		
		richHeadAfter = oriContent.substring(headEnd, oriContent.length());
		richContentBuf.append(richHeadAfter);
    	
    	return richContentBuf.toString();
    }
    
    @Override
    public void beforeStep(StepExecution stepExecution) {
        // The app group key is taken from the job execution's parameters.
        String appGrpKey = stepExecution.getJobExecution().getJobParameters().getString(JobParamConstrants.APP_GRP_KEY);
        appInfo = pushInfoService.getAppInfo(appGrpKey);
        // Replaces the default empty map; process relies on this running first.
        appOsMap = appInfo.getAppOsMap();
    }

    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        if (log.isDebugEnabled()) {
            log.debug("target filter [{}]", filterMap.toString());
        }
        // The exit status is returned unchanged; this listener does not alter the step outcome.
        return stepExecution.getExitStatus();
    }
}
