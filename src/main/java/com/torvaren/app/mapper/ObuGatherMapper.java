/*
 * MyBatis mapper for gathered OBU records, where one call inserts a history row and the other runs
 * updateOBUGatherInfoPnst, both bound as "obj".
 */
package com.torvaren.app.mapper;

import com.torvaren.app.vo.voOBUGatherInfo;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ObuGatherMapper {

	// row
	int insertOBUGatherInfoHs(@Param(value = "obj") final voOBUGatherInfo gathInfo);
	int updateOBUGatherInfoPnst(@Param(value = "obj") final voOBUGatherInfo gathInfo);
}
