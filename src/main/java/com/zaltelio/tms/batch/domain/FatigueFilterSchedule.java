/*
 * Holds one fatigue-filter schedule entry on top of the inherited Schedule state. Lombok generates
 * getters, setters that return this for chaining, and equals/hashCode that compare only the fields
 * declared here, never Schedule's.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Fatigue filter Schedule Domain
 *
 */

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class FatigueFilterSchedule extends Schedule {

	public static final String SERVER_ID = "SERVER_ID";
	public static final String WORKDAY = "WORKDAY";
	public static final String FILTER_CNT_ID = "FILTER_CNT_ID";
	public static final String LIST_TABLE = "LIST_TABLE";

	String serverId;
	String workday;
	String jobStatus;
	int filterCnt;
	int seqno;
	String listTable;
	String chnType;

}
