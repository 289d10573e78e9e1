/*
 * MyBatis mapper that reads the section rows and section traffic rows for sending out, and inserts
 * one history row per call, bound as "obj" and returning its row count.
 */
package com.torvaren.app.mapper;

import com.torvaren.app.vo.voDsrcOffrInfrHs;
import com.torvaren.app.vo.voDsrcOffrSect;
import com.torvaren.app.vo.voDsrcOffrSectTraf;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface MultimediaMapper {

	// 인프라 -> 차량 : 구간정보 전송
	List<voDsrcOffrSect> selectDsrcOffrSectInfo();
	
	// 인프라 -> 차량 : 구간교통정보 상세
	List<voDsrcOffrSectTraf> selectDsrcOffrSectTraf();
	
	// row
	int insertDsrcOffrInfrHs(@Param(value = "obj") final voDsrcOffrInfrHs infr);
}
