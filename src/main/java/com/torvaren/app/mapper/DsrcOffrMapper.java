/*
 * MyBatis mapper that reads every offered section row and every offered direction row, taking no
 * filter parameters.
 */
package com.torvaren.app.mapper;

import com.torvaren.app.vo.voDsrcOffrDrct;
import com.torvaren.app.vo.voDsrcOffrSect;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DsrcOffrMapper {
	
	List<voDsrcOffrSect> selectRseOffrSectAll();
	List<voDsrcOffrDrct> selectRseOffrDrctAll();
}
