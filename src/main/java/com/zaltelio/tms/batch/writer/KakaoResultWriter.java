/*
 * Kakao result writer whose execute only logs the list size at debug level and whose
 * updateCheckFlag is empty, so neither method body writes data.
 */
package com.zaltelio.tms.batch.writer;

import com.zaltelio.tms.batch.domain.ChannelSendType;
import com.zaltelio.tms.batch.domain.KakaoResultLog;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KakaoResultWriter extends AbstractResultWriter<KakaoResultLog>{

	private static final Logger log = LoggerFactory.getLogger(KakaoResultWriter.class);
	
	@Override
	public void execute(ChannelSendType channelSendType, String postId, String rtnType,  List<KakaoResultLog> logList) {
		if(log.isDebugEnabled()){
			log.debug("KakaoResult execute size :{}", logList.size());
		}
	}

	@Override
	protected void updateCheckFlag(List<? extends KakaoResultLog> rawData) {
		
	}

}
