/*
 * MyBatis mapper for the controller tables: loading reads every controller and every non-crypt
 * OBU, then creates a status row for each controller that lacks one; status, status history, log
 * history and control history rows are each written one object per call.
 */
package com.torvaren.app.mapper;

import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.vo.voDsrcCtlrCntl;
import com.torvaren.app.vo.voDsrcCtlrLog;
import com.torvaren.app.vo.voDsrcCtlrStts;
import com.torvaren.app.vo.voObuNonCrypt;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DsrcCtlrMapper {

	List<voDsrcCtlr> selectAll();
	List<voObuNonCrypt> selectObuNonCryptAll();

	// rowcount: a status row for each controller that has none
	int insertRseCtlrSttsMissing(@Param(value = "updtDt") final String updtDt);

	// row
	int updateRseCtlrStts(@Param(value = "obj") final voDsrcCtlrStts ctlrStts);
	/**
	 * Takes the same status type as updateRseCtlrStts, so one status object can feed both the
	 * present row and its history row.
	 */
	int insertRseCtlrSttsHs(@Param(value = "obj") final voDsrcCtlrStts ctlrStts);
	int insertRseCtlrLogHs(@Param(value = "obj") final voDsrcCtlrLog ctlrLog);
	int insertRseCtlrCntlHs(@Param(value = "obj") final voDsrcCtlrCntl ctlrCntl);
}
