package com.torvaren.app.vo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An OBU seen on a section: its pass time at the start and at the end controller (OBU generation
 * time text, yyyyMMddHHmmss).
 */
@Getter
@Setter
@ToString
public class voDsrcObuPassInfo {
	private String obuId;
	private String startDsrcPassTm;
	private String endDsrcPassTm;
}
