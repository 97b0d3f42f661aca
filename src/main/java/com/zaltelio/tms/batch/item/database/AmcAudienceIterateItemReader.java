/*
 * Pages through the contacts of one AMC audience. initRequestData builds a contact request with
 * the page size, the audience sequence as text and the timeout, then opens an iterator from the
 * client. Each apiRead replaces the results buffer with the contacts returned by response.get().
 * setAudienceSeq has to be called before initRequestData, because the sequence is copied into the
 * request there.
 */
package com.zaltelio.tms.batch.item.database;

import com.zaltelio.amc.client.model.AudienceScrollResponse;
import com.zaltelio.amc.client.model.request.ContactRequest;
import com.zaltelio.amc.client.model.response.Contact;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class AmcAudienceIterateItemReader
        extends
        AmcAbstractIterateItemReader<ContactRequest, Contact, AudienceScrollResponse> {
  private static final Logger log = LoggerFactory
      .getLogger(AmcAudienceIterateItemReader.class);

  private int audienceSeq;

  @Override
  protected void initRequestData() {
    this.request = new ContactRequest();
    this.request.setSize(this.getItemSize);
    this.request.setAudienceSeq(String.valueOf(audienceSeq));
    this.request.setTimeout(requestTimeoutMillisecond);

    this.response = this.client.contact.getIterator(this.request);
  }

  @Override
  protected void apiRead() {
    // The buffer holds only the current page: it is created once, then cleared before each refill.
    if (this.results == null) {
      this.results = new CopyOnWriteArrayList<Contact>();
    } else {
      this.results.clear();
    }
    List<Contact> contacts = null;
    // A failed page fetch or a failure response fails the read.
    try {
      contacts = this.response.get().getContacts();
      Assert.isTrue(response.isSucccess(),
          "Http Request Fail Retrun code : [" + response.getErrorCode()
              + "] / Error Msg : [" + response.getMsg() + "]");
    } catch (Exception e) {
      throw new IllegalStateException("amc audience read error [audienceSeq:" + audienceSeq + "]", e);
    }
    this.results.addAll(contacts);
  }

  public void setAudienceSeq(int audienceSeq) {
    this.audienceSeq = audienceSeq;
  }
}
