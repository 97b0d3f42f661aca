/*
 * Returns the configured tms.db.enc.yn value unchanged; PushSwSendServiceImpl decrypts resend
 * numbers only when it equals "Y".
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.service.SystemCodeService;

import org.springframework.beans.factory.annotation.Value;

public class SystemCodeServiceImpl implements SystemCodeService {

  @Value("#{config['tms.db.enc.yn']}")
  protected String encYn;


  @Override
  public String getDbEncryptYn() {
    return encYn;
  }
}
