/*
 * For each chunk, write first fills the per-row count fields with setCount. It then groups the
 * rows by send type, post id and result type, keeping the order in which each group's first row
 * was seen, and calls the subclass's execute once per group. Only after every group is handled
 * does it pass the whole chunk to updateCheckFlag. Subclasses supply execute and updateCheckFlag
 * and choose among the SQL strings injected through the setters; this class runs none of them
 * itself.
 */
package com.zaltelio.tms.batch.writer;

import com.zaltelio.tms.batch.domain.BaseResult;
import com.zaltelio.tms.batch.domain.ChannelSendType;
import com.zaltelio.tms.batch.domain.PushResultLog;
import com.zaltelio.tms.batch.service.UpdateResultService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * 결과 로그 writer 의 공통 부분: chunk 를 발송 유형(캠페인/자동), post id, 결과 유형(S 발송, D 도달, R 오픈,
 * C 클릭)별로 나누어 execute 에 넘기고, 끝나면 chunk 전체의 check flag 를 바꾼다.
 * 통계가 더하는 건별 count 도 여기서 채운다.
 */
public abstract class AbstractResultWriter<T extends BaseResult> implements ItemWriter<T> {

	@Autowired
	protected UpdateResultService updateResultServiceImpl;

	@Autowired
	protected NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	/**
	 * SQL text for flag updates; it shares its name with the abstract updateCheckFlag step, which
	 * a subclass implements, possibly using this statement.
	 */
	protected String updateCheckFlag;
	/**
	 * Statements come in Auto and Camp pairs, with plain, Deliver and ByRowId forms of the send
	 * list; nothing in this class picks among them.
	 */
	protected String updateAutoSendList;
	protected String updateCampSendList;
	protected String updateAutoSendListDeliver;
	protected String updateCampSendListDeliver;
	protected String updateAutoSendListByRowId;
	protected String updateCampSendListByRowId;
	protected String updateAutoSendListDeliverByRowId;
	protected String updateCampSendListDeliverByRowId;
	protected String updateAutoScheduleStat;
	protected String updateCampScheduleStat;
	protected String updateAutoOpenList;
	protected String updateCampOpenList;
	protected String updateAutoOpenStat;
	protected String updateCampOpenStat;
	protected String updateAutoClickList;
	protected String updateCampClickList;
	protected String updateAutoClickStat;
	protected String updateCampClickStat;
	protected String updateAutoClickLinkStat;
	protected String updateCampClickLinkStat;

	@Override
	public void write(List<? extends T> rawData) throws Exception {
		// 읽은 순서대로 묶는다
		Map<String, List<T>> groupMap = new LinkedHashMap<>();
		for (T result : rawData) {
			// setCount mutates the row before grouping, so every row handed to execute already
			// carries its counts.
			setCount(result);
			// Example: rows read as S/P1, R/P1, S/P1 under one send type give the keys "…|P1|S"
			// and "…|P1|R", so two groups form, [row1, row3] then [row2], and execute sees S
			// before R. A null post id becomes the text "null", so all such rows share one group.
			String key = result.getChannelSendType() + "|" + result.getPostId() + "|" + result.getRtnType();
			groupMap.computeIfAbsent(key, k -> new ArrayList<>()).add(result);
		}

		for (List<T> logList : groupMap.values()) {
			// Every row in a group has the same three key values, so the first row stands for the
			// group. A list is never empty, because computeIfAbsent creates it only when a row is
			// being added.
			T first = logList.get(0);
			execute(first.getChannelSendType(), first.getPostId(), first.getRtnType(), logList);
		}

		// If any execute call throws, write stops before reaching this call, so the chunk's flags
		// change only after every group was handled.
		updateCheckFlag(rawData);
	}

	/**
	 * 한 건이 통계에 더하는 값: 발송(S)은 성공(1000, 0000)이면 pushed, 아니면 fail; push 의 오픈(R)과 클릭(C)은
	 * OS(A, I)별 count 도 함께.
	 */
	protected void setCount(T result) {
		// Error code 1000 or 0000 sets pushedCnt to 1; any other code, null included, sets failCnt
		// to 1. The other count is left untouched.
		if ("S".equals(result.getRtnType())) {
			if ("1000".equals(result.getErrorCode()) || "0000".equals(result.getErrorCode())) {
				result.setPushedCnt(1);
			} else {
				result.setFailCnt(1);
			}
		}
		if (result instanceof PushResultLog) {
			PushResultLog pushResultLog = (PushResultLog) result;
			if ("R".equals(result.getRtnType())) {
				pushResultLog.setOpenCnt(1);
				pushResultLog.setOpenCntAndroid("A".equals(pushResultLog.getAppOs()) ? 1 : 0);
				pushResultLog.setOpenCntIos("I".equals(pushResultLog.getAppOs()) ? 1 : 0);
			} else if ("C".equals(result.getRtnType())) {
				pushResultLog.setClickCnt(1);
				pushResultLog.setClickCntAndroid("A".equals(pushResultLog.getAppOs()) ? 1 : 0);
				pushResultLog.setClickCntIos("I".equals(pushResultLog.getAppOs()) ? 1 : 0);
			}
		}
	}

	/**
	 * Receives one group: rows that share send type, post id and result type, in read order.
	 */
	public abstract void execute(ChannelSendType channelSendType, String postId, String rtnType, List<T> logList);

	/**
	 * Receives the whole chunk, with the rows of every group.
	 */
	protected abstract void updateCheckFlag(List<? extends T> rawData);

	public void setUpdateCheckFlag(String updateCheckFlag) {
		this.updateCheckFlag = updateCheckFlag;
	}

	public void setUpdateAutoSendList(String updateAutoSendList) {
		this.updateAutoSendList = updateAutoSendList;
	}

	public void setUpdateCampSendList(String updateCampSendList) {
		this.updateCampSendList = updateCampSendList;
	}

	public void setUpdateAutoSendListDeliver(String updateAutoSendListDeliver) {
		this.updateAutoSendListDeliver = updateAutoSendListDeliver;
	}

	public void setUpdateCampSendListDeliver(String updateCampSendListDeliver) {
		this.updateCampSendListDeliver = updateCampSendListDeliver;
	}

	public void setUpdateAutoSendListByRowId(String updateAutoSendListByRowId) {
		this.updateAutoSendListByRowId = updateAutoSendListByRowId;
	}

	public void setUpdateCampSendListByRowId(String updateCampSendListByRowId) {
		this.updateCampSendListByRowId = updateCampSendListByRowId;
	}

	public void setUpdateAutoSendListDeliverByRowId(String updateAutoSendListDeliverByRowId) {
		this.updateAutoSendListDeliverByRowId = updateAutoSendListDeliverByRowId;
	}

	public void setUpdateCampSendListDeliverByRowId(String updateCampSendListDeliverByRowId) {
		this.updateCampSendListDeliverByRowId = updateCampSendListDeliverByRowId;
	}

	public void setUpdateAutoScheduleStat(String updateAutoScheduleStat) {
		this.updateAutoScheduleStat = updateAutoScheduleStat;
	}

	public void setUpdateCampScheduleStat(String updateCampScheduleStat) {
		this.updateCampScheduleStat = updateCampScheduleStat;
	}

	public void setUpdateAutoOpenList(String updateAutoOpenList) {
		this.updateAutoOpenList = updateAutoOpenList;
	}

	public void setUpdateCampOpenList(String updateCampOpenList) {
		this.updateCampOpenList = updateCampOpenList;
	}

	public void setUpdateAutoOpenStat(String updateAutoOpenStat) {
		this.updateAutoOpenStat = updateAutoOpenStat;
	}

	public void setUpdateCampOpenStat(String updateCampOpenStat) {
		this.updateCampOpenStat = updateCampOpenStat;
	}

	public void setUpdateAutoClickList(String updateAutoClickList) {
		this.updateAutoClickList = updateAutoClickList;
	}

	public void setUpdateCampClickList(String updateCampClickList) {
		this.updateCampClickList = updateCampClickList;
	}

	public void setUpdateAutoClickStat(String updateAutoClickStat) {
		this.updateAutoClickStat = updateAutoClickStat;
	}

	public void setUpdateCampClickStat(String updateCampClickStat) {
		this.updateCampClickStat = updateCampClickStat;
	}

	public void setUpdateAutoClickLinkStat(String updateAutoClickLinkStat) {
		this.updateAutoClickLinkStat = updateAutoClickLinkStat;
	}

	public void setUpdateCampClickLinkStat(String updateCampClickLinkStat) {
		this.updateCampClickLinkStat = updateCampClickLinkStat;
	}
}
