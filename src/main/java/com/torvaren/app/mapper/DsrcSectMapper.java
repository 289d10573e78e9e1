/*
 * MyBatis mapper that counts and lists section rows and writes one traffic or pass history row per
 * call, each returning its affected row count.
 */
package com.torvaren.app.mapper;

import com.torvaren.app.vo.voDsrcSect;
import com.torvaren.app.vo.voDsrcSectPass;
import com.torvaren.app.vo.voDsrcSectTraf;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DsrcSectMapper {
	
	int selectCount();
	List<voDsrcSect> selectAll();

	// row
	int insertRseSectTrafHs(@Param(value = "obj") final voDsrcSectTraf dsrcSectTraf);
	
	/**
	 * The parameter is bound under the name "obj", so the mapped SQL must refer to its fields as
	 * obj.field.
	 */
	int insertRseSectPassHs(@Param(value = "obj") final voDsrcSectPass dsrcSectPass);
}
