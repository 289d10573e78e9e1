package com.torvaren.app.mapper;

import com.torvaren.app.vo.voUnitSyst;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface UnitSystMapper {

	List<voUnitSyst> selectAll();

	// row: communication state and update time of one unit
	int updateUnitSyst(@Param(value = "obj") final voUnitSyst unitSyst);
}
