/*
 * Validates and enriches message target rows in a Spring Batch step before they are written.
 * beforeStep loads the step's settings from job parameters, the job execution context and a
 * channel-list query, and it must run before process reads them. process runs checkValidation,
 * which fills in missing member data from the database for the first channel type, rejects
 * marketing opt-outs, then decrypts, normalizes and re-encrypts contact fields for each channel of
 * the message. Rejected items are written to an error table, counted per channel in filterMap and
 * filtered out by returning null. afterStep writes those counts back with one update per channel
 * key.
 */
package com.zaltelio.tms.batch.item.database;

import com.zaltelio.tms.batch.job.constrants.JobExecutionContextConstrants;
import com.zaltelio.tms.batch.job.constrants.JobParamConstrants;
import com.zaltelio.tms.batch.service.SystemCodeService;
import com.zaltelio.tms.common.model.target.TargetData;
import com.zaltelio.tms.common.security.ZaltelioDecryptor;
import com.zaltelio.tms.common.security.ZaltelioEncryptor;
import com.zaltelio.tms.common.util.StringUtils;
import com.zaltelio.tms.constrants.ChannelType;
import com.zaltelio.tms.service.MemberFieldSecurityService;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

public class TargetProcessor implements ItemProcessor<TargetData, TargetData>, StepExecutionListener {
	private static final Logger log = LoggerFactory.getLogger(TargetProcessor.class);

	/**
	 * First channel type, read from the job execution context. It decides which member lookup
	 * runs, which contact format is enforced, which value goes to the error table and which
	 * duplicate key is set.
	 */
	protected String firstChnType;

	/**
	 * Channel type from the job parameters, used only as the key under which filtered items are
	 * counted.
	 */
	protected String chnType;

	protected String msgId;

	protected String postId;

	protected String targetType;

	protected String idTargetYn;

	protected String abTestYn;

	protected Long targetCount;

	protected int abTestCount;

	protected String abTestRate;

	/**
	 * Y when source target data arrives encrypted, so phone and email are decrypted before
	 * checking.
	 */
	protected String sourceTargetEncryptYn;

	/**
	 * Read from the system code service in beforeStep. When Y, the checkers store phone and email
	 * encrypted with encKey; otherwise they store them plain.
	 */
	protected String dbEncryptFlag;

	/**
	 * Channel codes of the message, loaded by selectChnList for msgId in beforeStep.
	 * checkValidation runs one checker for each code present.
	 */
	protected List<String> channelList;

	/**
	 * Marketing flag of the message. When Y, a target whose own flag is N is rejected, and a
	 * target with a blank flag triggers a member lookup.
	 */
	protected String mktYn;

	/**
	 * When Y, a failed site user lookup for an email or SMS first channel does not reject the
	 * target.
	 */
	private String addSiteUserYn;

	protected String deduplicationYn;

	protected String seqNo;

	private String updateFilterCount;

	private String selectAbTestInfo;

	private String selectChnList;

	private String selectAppDevice;

	private String selectUnLoginAppDevice;

	private String selectSiteUser;

	private String insertTargetErrorList;

	@Autowired
	protected SystemCodeService systemCodeServiceImpl;

	@Autowired
	protected MemberFieldSecurityService memberFieldSecurityServiceImpl;

	@Autowired
	protected JdbcTemplate jdbcTemplate;

	@Value("#{config['tms.db.enc.key']}")
	protected String encKey;

	/**
	 * Filtered item counts keyed by chnType. The map is recreated in beforeStep and flushed to the
	 * database in afterStep.
	 */
	protected Map<String, Integer> filterMap;

	protected Map<String, Integer> readerMap;

	protected Map<String, Integer> writerMap;

	/**
	 * total reader count
	 */
	protected AtomicInteger readerCount = new AtomicInteger();

	protected AtomicInteger errorCount = new AtomicInteger();

	/**
	 * Exclusive upper bound for the random chunk id given to each passed item, so ids run from 0
	 * to 9 by default.
	 */
	protected int maxChunkSize = 10;

	/**
	 * Site ID
	 */
	protected int siteId = -1;

	/**
	 * Read in beforeStep with no default, unlike siteId, and passed to the app device queries.
	 */
	protected int appGrpId = -1;

	public TargetProcessor() {
	}

	/**
	 * Picks chunk ids and is shared by every process call on this instance.
	 */
	private Random rnd = new Random();

	/**
	 * Returns false for a target that must be filtered. A null member id always fails and is
	 * counted in errorCount. Other failures come from a failed lookup, a marketing opt-out or a
	 * failed channel check. Item fields are changed in place even when the result is false.
	 */
	protected boolean checkValidation(TargetData item) throws Exception {
		boolean isValidation = true;

		// tmsMId check
		if (StringUtils.isNull(item.getMemberId())) {
			errorCount.incrementAndGet();
			log.info("TMS_M_ID is null [{}]", item.toString());
			return false;
		}

		// 1. fill in missing member data for the first channel type
		if (ChannelType.PUSH.getCode().equals(firstChnType)) {
			// members whose id starts with "TMS-" are looked up as unlogged-in app devices
			if (("Y".equals(mktYn) && StringUtils.isNull(item.getMktYn())) || StringUtils.isNull(item.getMemberToken()) || StringUtils.isNull(item.getDeviceId())) {
				try {
					Map<String, Object> map;
					if (item.getMemberId().startsWith("TMS-")) {
						map = this.jdbcTemplate.queryForMap(selectUnLoginAppDevice, siteId, item.getMemberId(), appGrpId);
					} else {
						map = this.jdbcTemplate.queryForMap(selectAppDevice, siteId, item.getMemberId(), appGrpId);
					}

					// A null column in the result makes toString throw inside the try, so the
					// target is rejected as having no app device.
					if (StringUtils.isNull(item.getMemberToken())) {
						item.setMemberToken(map.get("TMS_M_TOKEN").toString());
					}
					if (StringUtils.isNull(item.getDeviceId())) {
						item.setDeviceId(map.get("DEVICE_ID").toString());
					}
					if (StringUtils.isNull(item.getMktYn())) {
						item.setMktYn(map.get("MKT_YN").toString());
					}
				} catch (Exception e) {
					log.error("no exists appDevice [memberId:{}], error:{}", item.getMemberId(), e.getMessage());
					return false;
				}
			}

		} else if (ChannelType.EMAIL.getCode().equals(firstChnType)) {
			// The site user is fetched whenever the message is a marketing one or the email is
			// blank. A failed lookup rejects the target unless addSiteUserYn is Y, in which case
			// checking goes on with the fields as they were.
			if (("Y".equals(mktYn)) || StringUtils.isNull(item.getMemberEmail())) {
				try {
					Map<String, Object> map = this.jdbcTemplate.queryForMap(selectSiteUser, siteId, item.getMemberId());

					if (StringUtils.isNull(item.getMktYn())) {
						item.setMktYn(map.get("MKT_YN").toString());
					}
					if (StringUtils.isNull(item.getMemberName())) {
						item.setMemberName(map.get("TMS_M_NAME").toString());
					}
					if (StringUtils.isNull(item.getMemberEmail())) {
						item.setMemberEmail(map.get("TMS_M_EMAIL").toString());
					}
				} catch (Exception e) {
					if (!("Y".equals(addSiteUserYn))) {
						log.error("no exists siteUser [siteId:{}, memberId:{}], error:{}]", siteId, item.getMemberId(), e.getMessage());
						return false;
					}
				}
			}

		} else if (ChannelType.SMS.getCode().equals(firstChnType)) {
			// Same rule as the email branch, but it fills the phone instead of the email.
			if (("Y".equals(mktYn)) || StringUtils.isNull(item.getMemberPhone())) {
				try {
					Map<String, Object> map = this.jdbcTemplate.queryForMap(selectSiteUser, siteId, item.getMemberId());

					if (StringUtils.isNull(item.getMktYn())) {
						item.setMktYn(map.get("MKT_YN").toString());
					}
					if (StringUtils.isNull(item.getMemberName())) {
						item.setMemberName(map.get("TMS_M_NAME").toString());
					}
					if (StringUtils.isNull(item.getMemberPhone())) {
						item.setMemberPhone(map.get("TMS_M_PHONE").toString());
					}
				} catch (Exception e) {
					if (!("Y".equals(addSiteUserYn))) {
						log.error("no exists siteUser [siteId:{}, memberId:{}], error:{}]", siteId, item.getMemberId(), e.getMessage());
						return false;
					}
				}
			}
		} else if (ChannelType.KAKAO.getCode().equals(firstChnType)) {

		}

		// 2. 광고 수신거부
		if ("Y".equals(mktYn) && "N".equals(item.getMktYn())) {
			// This check runs after enrichment, so a marketing flag fetched from the database also
			// counts. A target whose flag is blank passes.
			log.error("mkt flag 'N' [tms_m_id:{}, tms_m_name:{}]", item.getMemberId(), item.getMemberName());
			return false;
		}

		// 3. check email, phone number and push data for each channel of the message; a failed channel fails the target
		if (channelList.contains(ChannelType.EMAIL.getCode())) {
			// Only the checker for the listed channel counts toward the result. The extra checkers
			// called after it run for their side effects, normalizing and possibly re-encrypting
			// other contact fields, and their results are dropped.
			isValidation &= checkValidationEmailChannel(item);
			checkValidationSmsChannel(item);
		}
		if (channelList.contains(ChannelType.SMS.getCode())) {
			isValidation &= checkValidationSmsChannel(item);
			checkValidationEmailChannel2(item);
		}
		if (channelList.contains(ChannelType.PUSH.getCode())) {
			isValidation &= checkValidationPushChannel(item);
			checkValidationSmsChannel(item);
			checkValidationEmailChannel2(item);
		}

		if (channelList.contains(ChannelType.KAKAO.getCode())) {
			isValidation &= checkValidationKakaoChannel(item);
			checkValidationEmailChannel2(item);
		}

		return isValidation;
	}

	/**
	 * SMS check
	 */
	private boolean checkValidationSmsChannel(TargetData item) {
		String phone = item.getMemberPhone();
		// A null phone fails without changing the item, while a blank non-null phone goes on.
		if (phone == null) {
			return false;
		}

		// decrypt when the source is encrypted or the phone does not look like a plain number
		if ("Y".equals(this.sourceTargetEncryptYn) || StringUtils.isSmsError(phone)) {
			try {
				// If decryption throws, the error is logged and phone keeps the value it had, so
				// it is normalized as given.
				phone = ZaltelioDecryptor.decrypt(item.getMemberPhone(), this.encKey, false);
			} catch (Exception e) {
				log.error("sms decrypt error [{}] msg:{}", phone, e.getMessage());
			}
		}
		// Dashes are stripped before the format check and the telecom lookup, so 010-1234-5678
		// becomes 01012345678.
		phone = phone.replaceAll("-", "");

		// check
		if (ChannelType.SMS.getCode().equals(this.firstChnType) && StringUtils.isSmsError(phone)) {
			return false;
		}

		// getTeleCom
		item.setTelCode(StringUtils.getTeleCom(phone));

		// encrypt
		if ("Y".equals(this.dbEncryptFlag)) {
			item.setMemberPhone(ZaltelioEncryptor.encrypt(phone, encKey, false));
		} else {
			item.setMemberPhone(phone);
		}

		return true;
	}
	
	
	/**
	 * Follows the same steps as the SMS checker, but it enforces the format only when Kakao is the
	 * first channel and logs decryption errors under a kakao tag.
	 */
	private boolean checkValidationKakaoChannel(TargetData item) {
		String phone = item.getMemberPhone();
		if (phone == null) {
			return false;
		}

		// decrypt when the source is encrypted or the phone does not look like a plain number
		if ("Y".equals(this.sourceTargetEncryptYn) || StringUtils.isSmsError(phone)) {
			try {
				phone = ZaltelioDecryptor.decrypt(item.getMemberPhone(), this.encKey, false);
			} catch (Exception e) {
				log.error("kakao decrypt error [{}] msg:{}", phone, e.getMessage());
			}
		}
		phone = phone.replaceAll("-", "");

		// check
		if (ChannelType.KAKAO.getCode().equals(this.firstChnType) && StringUtils.isSmsError(phone)) {
			return false;
		}

		// getTeleCom
		item.setTelCode(StringUtils.getTeleCom(phone));

		// encrypt
		if ("Y".equals(this.dbEncryptFlag)) {
			item.setMemberPhone(ZaltelioEncryptor.encrypt(phone, encKey, false));
		} else {
			item.setMemberPhone(phone);
		}

		return true;
	}

	private boolean checkValidationPushChannel(TargetData item) {
		// Acts only for a push first channel with a blank device id or token; every other case
		// passes unchanged. This lookup always uses selectAppDevice, with no branch on the member
		// id prefix as in checkValidation.
		if (ChannelType.PUSH.getCode().equals(this.firstChnType) && (StringUtils.isNull(item.getDeviceId()) || StringUtils.isNull(item.getMemberToken()))) {
			try {
				Map<String, Object> map = this.jdbcTemplate.queryForMap(selectAppDevice, siteId, item.getMemberId(), appGrpId);

				if (StringUtils.isNull(item.getMemberToken())) {
					item.setMemberToken(map.get("TMS_M_TOKEN").toString());
				}
				if (StringUtils.isNull(item.getDeviceId())) {
					item.setDeviceId(map.get("DEVICE_ID").toString());
				}
				if (StringUtils.isNull(item.getMktYn())) {
					item.setMktYn(map.get("MKT_YN").toString());
				}
			} catch (Exception e) {
				
				log.error("no exists appDevice [memberId:{}], error:{}", item.getMemberId(), e.getMessage());
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Same as checkValidationEmailChannel.
	 */
	private boolean checkValidationEmailChannel2(TargetData item) {
		String email = item.getMemberEmail();
		if (email == null) {
			return false;
		}

		// decrypt when the source is encrypted or the email has no '@'
		if ("Y".equals(this.sourceTargetEncryptYn) || email.indexOf('@') < 0) {
			try {
				email = ZaltelioDecryptor.decrypt(item.getMemberEmail(), this.encKey, false);
			} catch (Exception e) {
				log.error("email decrypt error [{}] msg:{}", email, e.getMessage());
			}
		}

		// The email format is enforced only when email is the first channel. The domain is still
		// derived from whatever string is left.
		if (ChannelType.EMAIL.getCode().equals(this.firstChnType) && StringUtils.isEmailError(email)) {
			return false;
		}

		item.setDomain(StringUtils.getDomain(email));

		// email encrypt
		if ("Y".equals(this.dbEncryptFlag)) {
			item.setMemberEmail(ZaltelioEncryptor.encrypt(email, encKey, false));
		} else {
			item.setMemberEmail(email);
		}

		return true;
	}
	

	/**
	 * Email check
	 */
	private boolean checkValidationEmailChannel(TargetData item) {
		String email = item.getMemberEmail();
		if (email == null) {
			return false;
		}

		// decrypt when the source is encrypted or the email has no '@'
		if ("Y".equals(this.sourceTargetEncryptYn) || email.indexOf('@') < 0) {
			try {
				email = ZaltelioDecryptor.decrypt(item.getMemberEmail(), this.encKey, false);
			} catch (Exception e) {
				log.error("email decrypt error [{}] msg:{}", email, e.getMessage());
			}
		}

		if (ChannelType.EMAIL.getCode().equals(this.firstChnType) && StringUtils.isEmailError(email)) {
			return false;
		}

		item.setDomain(StringUtils.getDomain(email));

		// email encrypt
		if ("Y".equals(this.dbEncryptFlag)) {
			item.setMemberEmail(ZaltelioEncryptor.encrypt(email, encKey, false));
		} else {
			item.setMemberEmail(email);
		}

		return true;
	}

	@Override
	public TargetData process(final TargetData item) throws Exception {
		try {
			// A rejected item goes to the error table with code IE and the contact value for the
			// first channel: the email for EM, the phone for SM and KA, and the device id
			// otherwise. It is then counted and dropped by returning null, which Spring Batch
			// treats as filtered.
			if (!checkValidation(item)) {
				this.jdbcTemplate.update(insertTargetErrorList, this.firstChnType, this.msgId, this.seqNo, item.getMemberId(),
						firstChnType.equals("EM") ? item.getMemberEmail() : (firstChnType.equals("SM") ? item.getMemberPhone() : (firstChnType.equals("KA") ? item.getMemberPhone() : item.getDeviceId())), "IE");

				this.increamentFilterCnt();
				return null;
			}
		} catch (Exception e) {
			// An exception from validation or from the error insert also drops the item, but the
			// item is neither counted in filterMap nor recorded in the error table.
			log.error("CheckValidation error [item:{}], msg:{}", item.toString(), e.getMessage());
			return null;
		}
		// Counts only the items that passed validation.
		readerCount.incrementAndGet();

		item.setChannelType(this.firstChnType);
		item.setSiteId(this.siteId);
		// Random chunk id from 0 to maxChunkSize-1, spreading items over that many groups.
		item.setChunkId(String.valueOf(rnd.nextInt(this.maxChunkSize)));
		item.setMsgId(this.msgId);
		item.setSeqNo(this.seqNo);

		// The duplicate key is the first channel's contact value. For any other channel type, or
		// when deduplicationYn is not Y, it stays unset.
		if ("Y".equals(deduplicationYn)) {
			if (ChannelType.EMAIL.getCode().equals(this.firstChnType)) {
				item.setDuplicateKey(item.getMemberEmail());
			} else if (ChannelType.SMS.getCode().equals(this.firstChnType)) {
				item.setDuplicateKey(item.getMemberPhone());
			} else if (ChannelType.PUSH.getCode().equals(this.firstChnType)) {
				item.setDuplicateKey(item.getDeviceId());
			} else if (ChannelType.KAKAO.getCode().equals(this.firstChnType)) {
				item.setDuplicateKey(item.getMemberPhone());
			}
		}

		return item;
	}

	/**
	 * Synchronized because the get and the put form one read-modify-write. For example, three
	 * rejections with chnType SM leave {SM=3}.
	 */
	protected synchronized void increamentFilterCnt() {
		Integer filterCnt = filterMap.get(this.chnType);
		if (filterCnt == null) {
			filterCnt = 0;
		}
		filterMap.put(this.chnType, ++filterCnt);
	}

	@Override
	public void beforeStep(StepExecution stepExecution) {
		// The maps are fresh for each step, so counts from an earlier step run are not carried
		// over.
		this.filterMap = new ConcurrentHashMap<String, Integer>();
		this.readerMap = new ConcurrentHashMap<String, Integer>();
		this.writerMap = new ConcurrentHashMap<String, Integer>();

		this.chnType = stepExecution.getJobParameters().getString(JobParamConstrants.CHN_TYPE);

		this.msgId = stepExecution.getJobParameters().getString(JobParamConstrants.MSG_ID);

		this.postId = stepExecution.getJobParameters().getString(JobParamConstrants.POST_ID);
		this.targetType = stepExecution.getJobParameters().getString(JobParamConstrants.TARGET_TYPE);
		this.idTargetYn = stepExecution.getJobExecution().getExecutionContext().getString(JobExecutionContextConstrants.KEY_ID_TARGET_YN, "N");
		this.sourceTargetEncryptYn = stepExecution.getJobExecution().getExecutionContext().getString(JobExecutionContextConstrants.KEY_ENCRYPT_YN, "N");
		this.siteId = stepExecution.getJobExecution().getExecutionContext().getInt(JobExecutionContextConstrants.KEY_SITE_ID, 0);
		this.firstChnType = stepExecution.getJobExecution().getExecutionContext().getString(JobExecutionContextConstrants.KEY_FIRST_CHANNEL_TYPE);
		this.mktYn = stepExecution.getJobExecution().getExecutionContext().getString(JobExecutionContextConstrants.KEY_MKT_YN, "N");
		this.dbEncryptFlag = this.systemCodeServiceImpl.getDbEncryptYn();
		this.addSiteUserYn = stepExecution.getJobExecution().getExecutionContext().getString(JobExecutionContextConstrants.KEY_ADD_SITE_USER_YN, "N");
		this.deduplicationYn = stepExecution.getJobParameters().getString(JobParamConstrants.DEDUPLICATION_YN);
		this.seqNo = stepExecution.getJobExecution().getExecutionContext().getString(JobExecutionContextConstrants.KEY_SEQNO);

		// channelList must be loaded here because checkValidation calls contains on it for every
		// item.
		this.channelList = this.jdbcTemplate.queryForList(selectChnList, new Object[] { this.msgId }, String.class);
		this.appGrpId = stepExecution.getJobExecution().getExecutionContext().getInt(JobExecutionContextConstrants.KEY_APP_GRP_ID);

		log.info("siteId :{}, msgId:{} targetType:{}, idTargetYn:{}, dbEncryptFlag:{}, sourceEncryptYn:{}, deduplicationYn:{}, appGrpId:{}", siteId, msgId, targetType, idTargetYn, dbEncryptFlag, sourceTargetEncryptYn, deduplicationYn, appGrpId);
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		if (log.isDebugEnabled()) {
			log.debug("target filter [{}]", filterMap.toString());
		}

		// Only chnType is ever used as a key, so at most one update runs. It passes the count, two
		// zeros and msgId to updateFilterCount.
		Set<String> channelCodeSet = filterMap.keySet();
		for (String channelCode : channelCodeSet) {
			log.info("update FilterCount [channelCode:{}, msgId:{}, postId:{}, filterCnt:{}]", channelCode, msgId, postId, filterMap.get(channelCode));
			this.jdbcTemplate.update(updateFilterCount, filterMap.get(channelCode), 0, 0, msgId);
		}

		return stepExecution.getExitStatus();
	}

	public void setUpdateFilterCount(String updateFilterCount) {
		this.updateFilterCount = updateFilterCount;
	}

	public void setSelectAbTestInfo(String selectAbTestInfo) {
		this.selectAbTestInfo = selectAbTestInfo;
	}

	public void setSelectChnList(String selectChnList) {
		this.selectChnList = selectChnList;
	}

	public void setSelectAppDevice(String selectAppDevice) {
		this.selectAppDevice = selectAppDevice;
	}

	public void setSelectUnLoginAppDevice(String selectUnLoginAppDevice) {
		this.selectUnLoginAppDevice = selectUnLoginAppDevice;
	}

	public void setSelectSiteUser(String selectSiteUser) {
		this.selectSiteUser = selectSiteUser;
	}

	public void setInsertTargetErrorList(String insertTargetErrorList) {
		this.insertTargetErrorList = insertTargetErrorList;
	}
}
