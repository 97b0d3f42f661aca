/*
 * Reads APNS feedback for one app group as a Spring Batch step reader. beforeStep looks up the app
 * from the "app.grp.key" job parameter. The first read connects to the feedback service with the
 * app's PKCS12 certificate and decrypted password, buffering one ApnsFeedback per returned device,
 * and later reads hand out buffered items by index. Once the buffer is drained, the next read
 * queries the service again; a query that adds nothing makes read return null, which ends the
 * step. beforeStep must run before the first read, since the fetch uses appInfo.
 */
package com.zaltelio.tms.batch.item.apns;

import com.zaltelio.tms.batch.domain.ApnsFeedback;
import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.service.PushInfoService;
import com.zaltelio.tms.common.security.ZaltelioDecryptor;
import com.zaltelio.tms.common.util.FileUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javapns.devices.Device;
import javapns.feedback.AppleFeedbackServerBasicImpl;
import javapns.feedback.FeedbackServiceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.ItemReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

/**
 * APNS Feedback ItemReader
 */
public class ApnsFeedbackItemReader implements ItemReader<ApnsFeedback>,
    StepExecutionListener {

  private static final Logger log = LoggerFactory
      .getLogger(ApnsFeedbackItemReader.class);

  /**
   * Buffer of fetched feedback; it is created on the first fetch and only appended to afterwards,
   * so earlier indexes stay valid.
   */
  private List<ApnsFeedback> results;
  /**
   * Index of the next buffered item to hand out; doRead advances it on every call, even past the
   * end.
   */
  private int currentReadCount = 0;
  /**
   * Number of items fetched so far; it matches results.size() because both grow together in
   * doMoreFeedbackList.
   */
  private int currentItemCount = 0;

  /**
   * Cap on fetched items that read checks first; with the default Integer.MAX_VALUE it is not
   * reached in practice.
   */
  private int maxItemCount = Integer.MAX_VALUE;

  @Value("#{config['tms.db.enc.key']}")
  protected String encKey;

  @Value("#{config['apns.feedback.host']}")
  protected String apnsFeedbackHost;

  @Value("#{config['apns.feedback.port']}")
  protected int apnsFeedbackPort;

  protected App appInfo;

  @Autowired
  private PushInfoService<App, PushMessage> pushInfoServiceImpl;

  /**
   * @description apns feedback read 전 메서드
   * @return void
   */
  public void beforeStep(StepExecution stepExecution) {
    // The app group key job parameter selects whose certificate and password the fetch uses.
    String appGrpKey = stepExecution.getJobParameters().getString("app.grp.key");
    appInfo = pushInfoServiceImpl.getAppInfo(appGrpKey);
    log.info("appInfo : {}", appInfo.toString());
  }

  @Override
  public ApnsFeedback read() throws Exception {
    if (this.currentItemCount >= this.maxItemCount) {
      return null;
    }

    return this.doRead();
  }

  /**
   * @description apns feedback read 데이터를 반환하는 메서드
   * @return ApnsFeedback
   */
  private synchronized ApnsFeedback doRead() throws Exception {
    // Refill when nothing is buffered yet or every fetched item was handed out. Example: after a
    // fetch of 3 devices, reads 1 to 3 return them; read 4 sees 3 >= 3 and queries again, and if
    // no device is added, index 3 is past size 3 and null is returned.
    if (results == null || currentReadCount >= currentItemCount) {
      this.doMoreFeedbackList();
      if (results != null) {
        if (log.isDebugEnabled()) {
          log.debug("reader size : {}", this.currentItemCount);
        }
      }
    }

    int next = currentReadCount++;
    if (results == null || next >= results.size()) {
      return null;
    } else {
      return results.get(next);
    }
  }

  /**
   * @description results 값을 조회하는 메서드
   */
  private void doMoreFeedbackList() {
    if (results == null) {
      results = new CopyOnWriteArrayList<ApnsFeedback>();
      currentItemCount = 0;
    }
    String apnsCert = appInfo.getApnsPushCert();
    String apnsPwd = appInfo.getApnsPushPwd();

    // A missing certificate path or password fails the read with an exception, while an invalid
    // certificate file below only logs and adds nothing, so reading ends with null.
    if (StringUtils.isEmpty(apnsCert) || StringUtils.isEmpty(apnsPwd)) {
      log.error("apns file or pwd is null");
      throw new NullPointerException("apns file or pwd is null");
    }

    if (FileUtil.isValidFile(apnsCert) == false) {
      log.error("apns p12 file validation error [file:{}]", apnsCert);
      return;
    }

    try {
      // A decrypt failure is only logged; the stored password value is then passed on as is.
      try {
        // decrypt
        apnsPwd = ZaltelioDecryptor.decrypt(apnsPwd, this.encKey);
      } catch (Exception e) {
        log.error("ZaltelioDecryptor exception : {}", e);
      }
      @SuppressWarnings("deprecation")
      List<Device> feedbackList = new FeedbackServiceManager().getDevices(new AppleFeedbackServerBasicImpl(
          apnsCert, apnsPwd, "PKCS12", apnsFeedbackHost, apnsFeedbackPort));
      for (Device device : feedbackList) {
        log.debug("APNS Feedback [appGrpId:{}, token:{}, deviceId:{}]",
            appInfo.getAppGrpId(), device.getToken(), device.getDeviceId());
        results.add(new ApnsFeedback(appInfo.getAppGrpId(), device.getToken()));
        currentItemCount++;
      }
    } catch (Exception ge) {
      // Any failure from the feedback service is rethrown as IllegalStateException, failing the
      // read.
      log.error("Apns error[apnsCert:{}] : {}", apnsCert, ge);
      throw new IllegalStateException(ge);
    }
  }

  /**
   * @description apns feedback read 후 메서드
   * @param stepExecution
   * @return ExitStatus
   */
  @Override
  public ExitStatus afterStep(StepExecution stepExecution) {
    log.info(
        "APNS Feedback read count : {}, currentReadCount : {}, currentItemCount : {} result size : {}",
        stepExecution.getReadCount(), currentReadCount, currentItemCount,
        results == null ? 0 : results.size());
    // The step's exit status is returned unchanged; this listener only logs the counters.
    return stepExecution.getExitStatus();
  }
}
