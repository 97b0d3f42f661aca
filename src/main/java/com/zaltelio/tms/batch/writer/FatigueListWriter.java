/*
 * Marks fatigue-filtered members on their send rows and then records how many were filtered on the
 * send's schedule row. The SQL for each step is injected through setters, and the campaign or
 * automatic variant is picked by send type. beforeStep loads the job parameters, so it must run
 * before write. If the batch update throws, each row is retried on its own, and every row that
 * fails again is taken off the count before the schedule update.
 */
package com.zaltelio.tms.batch.writer;

import com.zaltelio.tms.batch.domain.FatigueFilterSchedule;
import com.zaltelio.tms.batch.domain.FatigueInfo;
import com.zaltelio.tms.batch.job.constrants.JobParamConstrants;
import com.zaltelio.tms.common.util.StringUtils;
import com.zaltelio.tms.constrants.CommonType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;

public class FatigueListWriter implements ItemWriter<FatigueInfo>,StepExecutionListener{
	private static final Logger log = LoggerFactory.getLogger(FatigueListWriter.class);
	
	/**
	 * Separator inside post_id for non-MASS sends: "A_12" splits into workday "A" and seqno 12.
	 */
	private static final String UNDER_BAR        = "_";
	
	/**
	 * Copied from job parameters in beforeStep; any parameter the job lacks stays null.
	 */
	String send_type;
	String site_id;
	String post_id;
	String server_id;
	String chn_type;
	
	private String selectSiteFatigueFilterCntSql;
	private String filteredSendListUpdateSql;
	private String filteredCampSendListUpdateSql;
	private String filteredAutoSendListUpdateSql;
	
	private String updateSchdlFilterCntSql;
	private String updateCampSchdlFilterCntSql;
	private String updateAutoSchdlFilterCntSql;
	
	@Autowired
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	
	JdbcTemplate jdbcTemplate;
	
	public void write(List<? extends FatigueInfo> rawData) throws Exception {
		if(rawData.isEmpty()){
			return;
		}
		
		// Each member's values with the send's post, so the update reaches only this send's row.
		SqlParameterSource[] params = new SqlParameterSource[rawData.size()];
		for (int i = 0; i < params.length; i++) {
			params[i] = new MapSqlParameterSource(StringUtils.convertObjectToMap(rawData.get(i)))
					.addValue("postId", post_id);
		}
		// Starts at the chunk size and is only lowered by rows that fail their single-row retry,
		// so a clean batch counts every row.
		int filterCnt = rawData.size();
		
		// Only the exact MASS code picks the campaign SQL; any other send type, including null,
		// picks the automatic one. The field is overwritten on every chunk.
		if(CommonType.MASS.getCode().equals(send_type)) {
			filteredSendListUpdateSql = filteredCampSendListUpdateSql;
		}else {
			filteredSendListUpdateSql = filteredAutoSendListUpdateSql;
		}
		try {
			namedParameterJdbcTemplate.batchUpdate(filteredSendListUpdateSql, params);
		}catch(DataAccessException e) {
			log.error("updateFilteredUserErrorCode batch update error siteId : {}, postId : {}, channelType : {}", site_id, post_id, chn_type);
			log.error("updateFilteredUserErrorCode batch update error ", e);
			int size = rawData.size();
			// Each parameter set is re-run alone. Rows that succeed stay counted. With 5 rows
			// where 2 fail again, filterCnt ends at 3.
			for(int i = size - 1; i >= 0; i--) {
				SqlParameterSource param = params[i];
				try {
					namedParameterJdbcTemplate.update(filteredSendListUpdateSql, param);
				}catch(Exception e2) {
					filterCnt--;
					FatigueInfo info = rawData.get(i);
					log.error("updateFilteredUserErrorCode duplicate skip siteId : {}, postId : {}, channelType : {}, memberId : {}", site_id, post_id, chn_type, info.getMemberId());
				}
			}
		}
		
		// Runs after partial failures too, so the schedule receives whatever count survived the
		// retries.
		updateSchdlFilterCnt(filterCnt);
	}
	

	
	/**
	 * Picks how the schedule row is keyed. MASS uses post_id whole. Other send types split post_id
	 * on "_", and the update is skipped silently when there is no second part. "A_12_3" still uses
	 * only "A" and 12. A non-numeric second part throws NumberFormatException.
	 */
	public void updateSchdlFilterCnt(int filterCnt) {
		FatigueFilterSchedule info = new FatigueFilterSchedule();
		info.setServerId(server_id);
		info.setFilterCnt(filterCnt);
		if(CommonType.MASS.getCode().equals(send_type)) {
			info.setPostId(post_id);
			updateSchdlFilterCntSql = updateCampSchdlFilterCntSql;
		}else {
			String[] workdayAndSeqno = post_id.split(UNDER_BAR);
			if(workdayAndSeqno.length < 2) {
				return;
			}
			String workday = workdayAndSeqno[0];
			int seqno = Integer.parseInt(workdayAndSeqno[1]);
			info.setWorkday(workday);
			info.setSeqno(seqno);
			updateSchdlFilterCntSql = updateAutoSchdlFilterCntSql;
		}
		
		// Named parameters bind to the getters of info: serverId, filterCnt, and either postId or
		// workday and seqno.
		namedParameterJdbcTemplate.update(updateSchdlFilterCntSql, new BeanPropertySqlParameterSource(info));
	}



	@Override
	public void beforeStep(StepExecution stepExecution) {
		this.send_type = stepExecution.getJobParameters().getString(JobParamConstrants.SEND_TYPE);
		this.site_id = stepExecution.getJobParameters().getString(JobParamConstrants.SITE_ID);
		this.post_id = stepExecution.getJobParameters().getString(JobParamConstrants.POST_ID);
		this.server_id = stepExecution.getJobParameters().getString(JobParamConstrants.SERVER_ID);
		this.chn_type = stepExecution.getJobParameters().getString(JobParamConstrants.CHN_TYPE);
	}



	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		// Passes the step's exit status through unchanged.
		return stepExecution.getExitStatus();
	}



	public void setSelectSiteFatigueFilterCntSql(String selectSiteFatigueFilterCntSql) {
		this.selectSiteFatigueFilterCntSql = selectSiteFatigueFilterCntSql;
	}



	public void setFilteredCampSendListUpdateSql(String filteredCampSendListUpdateSql) {
		this.filteredCampSendListUpdateSql = filteredCampSendListUpdateSql;
	}



	public void setFilteredAutoSendListUpdateSql(String filteredAutoSendListUpdateSql) {
		this.filteredAutoSendListUpdateSql = filteredAutoSendListUpdateSql;
	}



	public void setUpdateCampSchdlFilterCntSql(String updateCampSchdlFilterCntSql) {
		this.updateCampSchdlFilterCntSql = updateCampSchdlFilterCntSql;
	}



	public void setUpdateAutoSchdlFilterCntSql(String updateAutoSchdlFilterCntSql) {
		this.updateAutoSchdlFilterCntSql = updateAutoSchdlFilterCntSql;
	}
}
