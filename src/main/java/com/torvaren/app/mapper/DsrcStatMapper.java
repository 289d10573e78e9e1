/*
 * MyBatis mapper whose two statements each take a time window bound as "prcs" and return a row
 * count.
 */
package com.torvaren.app.mapper;

import com.torvaren.app.vo.voStatisticsTime;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DsrcStatMapper {

	// rowcount
	int CRT_TB_RSE_OBU_CLCT_HH_STAT(@Param(value = "prcs") final voStatisticsTime tmInfo);
	int CRT_TB_RSE_OBU_CLCT_DD_STAT(@Param(value = "prcs") final voStatisticsTime tmInfo);
}
