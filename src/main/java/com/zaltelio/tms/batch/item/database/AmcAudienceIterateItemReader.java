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

    // The iterator is opened once here; apiRead pulls the next page from it on each call.
    this.response = this.client.contact.getIterator(this.request);
  }

  @Override
  protected void apiRead() {
    // Results are reused and cleared per page, so items from the previous page are gone after this
    // call.
    if (this.results == null) {
      this.results = new CopyOnWriteArrayList<Contact>();
    } else {
      this.results.clear();
    }
    List<Contact> contacts = null;
    // Errors are swallowed, and if get() throws, contacts stays null and addAll below throws
    // instead.
    try {
      contacts = this.response.get().getContacts();
      Assert.isTrue(response.isSucccess(),
          "Http Request Fail Retrun code : [" + response.getErrorCode()
              + "] / Error Msg : [" + response.getMsg() + "]");
    } catch (Exception e) {
      // failures are ignored here
    }
    this.results.addAll(contacts);
  }

  public void setAudienceSeq(int audienceSeq) {
    this.audienceSeq = audienceSeq;
  }
}
