package com.torvaren.app.vo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The period a statistics statement builds: rows keyed by statDt, from the OBU history whose
 * receive time lies in fromDt..toDt (both inclusive, yyyyMMddHHmmss).
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
public class voStatisticsTime {
	private String statDt;
	private String fromDt;
	private String toDt;
}
