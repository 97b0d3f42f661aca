/*
 * Picks the failed push results from a callback batch that qualify for a fallback message and
 * inserts them as resend rows, using the Kakao, SMS or LMS insert query supplied through a setter.
 * procPushSwSend filters each record and decrypts its resend number when the encryption flag from
 * SystemCodeService is "Y". It then sorts each record into one list per channel by resend type.
 * Each non-empty list is written with one batch update through batchUpdateResend. If that batch
 * throws, the same rows are retried one at a time through updateResend, so a single bad row does
 * not block the rest.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.domain.ChannelSendType;
import com.zaltelio.tms.batch.domain.PushResultLog;
import com.zaltelio.tms.batch.service.PushSwSendService;
import com.zaltelio.tms.batch.service.SystemCodeService;
import com.zaltelio.tms.common.security.ZaltelioDecryptor;
import com.zaltelio.tms.constrants.ChannelType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class PushSwSendServiceImpl implements PushSwSendService {
	
	private static final Logger log = LoggerFactory.getLogger(PushSwSendServiceImpl.class);
	
	@Autowired
	protected NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public String insertSmsQuery;

    public String insertLmsQuery;

    public String insertKakaoQuery;

    @Autowired
    SystemCodeService systemCodeService;

    /**
     * The key passed to ZaltelioDecryptor when stored resend numbers are encrypted; it is read
     * from the config property tms.db.enc.key.
     */
    @Value("#{config['tms.db.enc.key']}")
    protected String encKey;
	/**
	 * @Method Name : procPushSwSend
	 * @Method Relation List
	 * @param List<PushResultLog>
	 * @Method Description : PUSH CALLBACK DATA PROCESS
	 */
	@Override
	public void procPushSwSend(List<PushResultLog> list) {

      List<PushResultLog> smsResendList = new ArrayList<PushResultLog>();
	    List<PushResultLog> lmsResendList = new ArrayList<PushResultLog>();
	    List<PushResultLog> kakaoResendList = new ArrayList<PushResultLog>();

	    for(PushResultLog data : list ){
        // Resend only a failed result ("S" type with a code other than the push success "1000") whose
        // resend type is not "NO", and never a marketing ("Y") campaign message.
        if("S".equals(data.getRtnType())
            && !"1000".equals(data.getErrorCode())
            && !"NO".equals(data.getResendType())
            && !(("Y".equals(data.getMktUseYn()))
            && ChannelSendType.CAMP.equals(data.getChannelSendType()))
            ) {

          // The flag is read again for every qualifying record. Records that fail the filter above
          // are never decrypted.
          if("Y".equals(systemCodeService.getDbEncryptYn())){
            String phone = data.getResendToNumber();
            // If decryption fails, the error is logged and phone keeps its stored value, which is
            // then written back unchanged on the next line.
            try {
              phone = ZaltelioDecryptor.decrypt(phone, encKey, false);
            } catch(Exception e) {
              log.error("sms decrypt error [{}] msg:{}", phone, e.getMessage());
            }
            data.setResendToNumber(phone);
          }

          // Routing is by resend type code. A qualifying record whose resend type matches none of
          // the three channel codes is added to no list and is not resent. For example, a resend
          // type equal to ChannelType.SMS's code lands in smsResendList.
          if (ChannelType.KAKAO.getCode().equals(data.getResendType())) {
            kakaoResendList.add(data);
            continue;
          } else if (ChannelType.SMS.getCode().equals(data.getResendType())) {
            smsResendList.add(data);
            continue;
          } else if (ChannelType.LMS.getCode().equals(data.getResendType())) {
            lmsResendList.add(data);
            continue;
          }

			}
    }// list end point

	    // params is reused for each channel in turn, so it always holds the batch of the channel
	    // currently being written.
	    SqlParameterSource[] params = null;
	    SqlParameterSource param = null;

        if (kakaoResendList.size() > 0){
            // createBatch wraps each PushResultLog so that the query's named parameters are read
            // from the bean's properties. params[i] corresponds to list element i, which the
            // per-row fallback below relies on.
            params = SqlParameterSourceUtils.createBatch(kakaoResendList.toArray());
            try {
                batchUpdateResend(insertKakaoQuery, params);
            } catch(Exception e) {
                log.error("[PushSwSendServiceImpl][Exception] : " + e);

                // The fallback walks the rows from last to first and inserts each on its own; a
                // row that fails again is logged and skipped. With three rows after a failed
                // batch, updateResend is called for params[2], then params[1], then params[0].
                // Because the outer catch swallows the batch error, a failure in the Kakao channel
                // does not stop the SMS and LMS channels that follow.
                for(int i =  kakaoResendList.size() - 1 ; i >= 0 ; i--) {
                    param = params[i];
                    try {
                        updateResend(insertKakaoQuery, param);
                    } catch (Exception ee) {
                        log.error("error: {}", ee.getMessage());
                    }
                }
            }
        }

        if (smsResendList.size() > 0){
            params = SqlParameterSourceUtils.createBatch(smsResendList.toArray());
            try {
                batchUpdateResend(insertSmsQuery, params);
            } catch(Exception e) {
                log.error("[PushSwSendServiceImpl][Exception] : " + e);

                // This is the same per-row fallback as for Kakao, using the SMS insert query.
                for(int i =  smsResendList.size() - 1 ; i >= 0 ; i--) {
                    param = params[i];
                    try {
                        updateResend(insertSmsQuery, param);
                    } catch (Exception ee) {
                        log.error("error: {}", ee.getMessage());
                    }
                }
            }
        }

        if (lmsResendList.size() > 0){
            params = SqlParameterSourceUtils.createBatch(lmsResendList.toArray());
            try {
                batchUpdateResend(insertLmsQuery, params);
            } catch(Exception e) {
                log.error("[PushSwSendServiceImpl][Exception] : " + e);

                // This is the same per-row fallback, using the LMS insert query.
                for(int i =  lmsResendList.size() - 1 ; i >= 0 ; i--) {
                    param = params[i];
                    try {
                        updateResend(insertLmsQuery, param);
                    } catch (Exception ee) {
                        log.error("error: {}", ee.getMessage());
                    }
                }
            }
        }
    }

    public void test(PushResultLog pushResultLog) {
      String reqUid = pushResultLog.getReqUid();

      if ( reqUid.startsWith("CC")) {
      }
    }

	/**
	 * @Method Name : batchUpdateResend
	 * @Method Relation List
	 * @param String, SqlParameterSource[]
	 * @return int
	 * @Method Description : PUSH RESEND DATA BATCH PROCESS
	 */
	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW, rollbackFor = { Throwable.class })
	public int batchUpdateResend(String query, SqlParameterSource[] param) {
        // Returns the number of statements in the batch, one per parameter source, not the number
        // of rows affected; for three sources the result is 3 whatever each statement changed. The
        // method is declared to run in a new transaction that rolls back on any Throwable.
        int[] result = this.namedParameterJdbcTemplate.batchUpdate(query, param);
		return result.length;
	}

	/**
	 * @Method Name : updateResend
	 * @Method Relation List
	 * @param String, SqlParameterSource
	 * @return int
	 * @Method Description : PUSH RESEND DATA PROCESS
	 */
	@Override
	public int updateResend(String query, SqlParameterSource param) {
		// Returns the affected row count for a single insert. Unlike the batch method, it declares
		// no transaction of its own.
		return this.namedParameterJdbcTemplate.update(query, param);
	}

  public void setInsertSmsQuery(String insertSmsQuery) {
    this.insertSmsQuery = insertSmsQuery;
  }

  public void setInsertLmsQuery(String insertLmsQuery) {
    this.insertLmsQuery = insertLmsQuery;
  }

  public void setInsertKakaoQuery(String insertKakaoQuery) {
    this.insertKakaoQuery = insertKakaoQuery;
  }

}
