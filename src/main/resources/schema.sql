-- DSRC communication server tables (PostgreSQL 15, H2 2.x MODE=PostgreSQL).
-- Run at every start, so every statement is re-runnable.
-- Times are 14-character text yyyyMMddHHmmss. Status texts are '0' / '1'.

-- units: this server's own row (SYST_ID = dsrc.server.processId) and the center's
CREATE TABLE IF NOT EXISTS TB_UNIT_SYST (
	SYST_ID         VARCHAR(20)  NOT NULL,
	SYST_IP_1       VARCHAR(40),
	PRGM_PORT       INTEGER,
	CMNC_STTS       VARCHAR(1),
	UPDT_DT         VARCHAR(14),
	PRIMARY KEY (SYST_ID)
);

-- controller master (ID: controller number as text)
CREATE TABLE IF NOT EXISTS TB_RSE_CTLR (
	ID              VARCHAR(20)  NOT NULL,
	RSE_ID          VARCHAR(20),
	RSE_NM          VARCHAR(100),
	IP_ADDR         VARCHAR(40),
	ROAD_SPOT_ID    VARCHAR(20),
	MNFC_CMPY_CD    VARCHAR(10),
	LOG_ID          VARCHAR(50),
	PRIMARY KEY (ID)
);

-- controller status, one row per controller
CREATE TABLE IF NOT EXISTS TB_RSE_CTLR_STTS (
	ID              VARCHAR(20)  NOT NULL,
	CMNC_STTS       VARCHAR(1),
	CNTL_DEVC_STTS  VARCHAR(12),
	ATN_1_STTS      VARCHAR(1),
	ATN_2_STTS      VARCHAR(1),
	ATN_3_STTS      VARCHAR(1),
	ATN_4_STTS      VARCHAR(1),
	ATN_1_MTNS      VARCHAR(12),
	ATN_2_MTNS      VARCHAR(12),
	ATN_3_MTNS      VARCHAR(12),
	ATN_4_MTNS      VARCHAR(12),
	UPDT_DT         VARCHAR(14),
	PRIMARY KEY (ID)
);

CREATE TABLE IF NOT EXISTS TB_RSE_CTLR_STTS_HS (
	ID              VARCHAR(20)  NOT NULL,
	UPDT_DT         VARCHAR(14)  NOT NULL,
	CMNC_STTS       VARCHAR(1),
	CNTL_DEVC_STTS  VARCHAR(12),
	ATN_1_STTS      VARCHAR(1),
	ATN_2_STTS      VARCHAR(1),
	ATN_3_STTS      VARCHAR(1),
	ATN_4_STTS      VARCHAR(1),
	ATN_1_MTNS      VARCHAR(12),
	ATN_2_MTNS      VARCHAR(12),
	ATN_3_MTNS      VARCHAR(12),
	ATN_4_MTNS      VARCHAR(12)
);

-- login / logout history (LOG_TYPE: 0 other or logout, 1 login, 2 duplicate login)
CREATE TABLE IF NOT EXISTS TB_RSE_CTLR_LOG_HS (
	ID              VARCHAR(20)  NOT NULL,
	LOG_DT          VARCHAR(14)  NOT NULL,
	LOG_TYPE        VARCHAR(2),
	LOG_ID          VARCHAR(50),
	LOG_ADDRESS     VARCHAR(40),
	PDU_TYPE        VARCHAR(20),
	PCKT_NMBR       VARCHAR(20)
);

-- center control request history (RSPS_TYPE: 0 ok, 1 error, 2 timeout)
CREATE TABLE IF NOT EXISTS TB_RSE_CTLR_CNTL_HS (
	ID              VARCHAR(20)  NOT NULL,
	CNTL_DT         VARCHAR(14)  NOT NULL,
	DEVC_TYPE       VARCHAR(4),
	CNTL_TYPE       VARCHAR(4),
	RSPS_TYPE       VARCHAR(4)
);

-- OBUs published to the controllers as non-crypt (hex text)
CREATE TABLE IF NOT EXISTS TB_RSE_OBU_NON_CRYPT (
	OBU_ID          VARCHAR(32)  NOT NULL,
	PRIMARY KEY (OBU_ID)
);

-- sections: start and end controller ID, length in meters
CREATE TABLE IF NOT EXISTS TB_RSE_SECT (
	SECT_ID         VARCHAR(20)  NOT NULL,
	STRT_ID         VARCHAR(20)  NOT NULL,
	END_ID          VARCHAR(20)  NOT NULL,
	SECT_LNTH       INTEGER      NOT NULL,
	PRIMARY KEY (SECT_ID)
);

-- section traffic per processing run (speed km/h, travel time seconds)
CREATE TABLE IF NOT EXISTS TB_RSE_SECT_TRAF_HS (
	SECT_ID         VARCHAR(20)  NOT NULL,
	CLCT_DT         VARCHAR(14)  NOT NULL,
	PASS_CNT        INTEGER,
	AVRG_SPED       INTEGER,
	AVRG_TRVL_TM    INTEGER
);

-- OBU passes used for the section traffic
CREATE TABLE IF NOT EXISTS TB_RSE_SECT_PASS_HS (
	SECT_ID         VARCHAR(20)  NOT NULL,
	OBU_ID          VARCHAR(64)  NOT NULL,
	CLCT_DT         VARCHAR(14)  NOT NULL,
	STRT_PASS_DT    VARCHAR(40),
	END_PASS_DT     VARCHAR(40),
	TRVL_TM         INTEGER,
	SPED            INTEGER
);

-- offer sections: the sections whose traffic a controller (ID) offers
CREATE TABLE IF NOT EXISTS TB_RSE_OFFR_SECT (
	OFFR_SECT_ID    VARCHAR(20)  NOT NULL,
	ID              VARCHAR(20)  NOT NULL,
	PRIMARY KEY (OFFR_SECT_ID)
);

-- present traffic of the offer sections
CREATE TABLE IF NOT EXISTS TB_RSE_OFFR_SECT_TRAF (
	OFFR_SECT_ID        VARCHAR(20)  NOT NULL,
	OFFR_DRCT_NM        VARCHAR(100),
	CMTR_GRAD_NM        VARCHAR(100),
	OBU_ENTR_DRCT_NMBR  VARCHAR(10),
	PRIMARY KEY (OFFR_SECT_ID)
);

-- entry directions of an RSE; PRE_RSE_ID is the ID of the controller passed before
CREATE TABLE IF NOT EXISTS TB_RSE_OFFR_DRCT (
	RSE_ID              VARCHAR(20)  NOT NULL,
	OBU_ENTR_DRCT_NMBR  VARCHAR(10)  NOT NULL,
	PRE_RSE_ID          VARCHAR(20)  NOT NULL,
	PRIMARY KEY (RSE_ID, OBU_ENTR_DRCT_NMBR, PRE_RSE_ID)
);

-- multimedia texts offered to the controllers
CREATE TABLE IF NOT EXISTS TB_RSE_OFFR_INFR_HS (
	ID              VARCHAR(20)  NOT NULL,
	OFFR_SECT_ID    VARCHAR(20)  NOT NULL,
	OFFR_DT         VARCHAR(14)  NOT NULL,
	OFFR_CONT       VARCHAR(400)
);

-- OBU reports (CLCT_DT: OBU generation time as reported, REG_DT: server receive time)
CREATE TABLE IF NOT EXISTS TB_RSE_OBU_CLCT_HS (
	ID              VARCHAR(20)  NOT NULL,
	CLCT_DT         VARCHAR(40),
	OBU_ID          VARCHAR(64)  NOT NULL,
	VHCL_TYPE       VARCHAR(20),
	OBU_TYPE        VARCHAR(20),
	REG_DT          VARCHAR(14)  NOT NULL
);

CREATE INDEX IF NOT EXISTS IX_RSE_OBU_CLCT_HS_REG_DT ON TB_RSE_OBU_CLCT_HS (REG_DT);

-- last report of each OBU
CREATE TABLE IF NOT EXISTS TB_RSE_OBU_CLCT_PNST (
	OBU_ID          VARCHAR(64)  NOT NULL,
	ID              VARCHAR(20)  NOT NULL,
	CLCT_DT         VARCHAR(40),
	VHCL_TYPE       VARCHAR(20),
	OBU_TYPE        VARCHAR(20),
	REG_DT          VARCHAR(14)  NOT NULL,
	PRIMARY KEY (OBU_ID)
);

-- OBU reports per controller and hour / day (STAT_DT: the statDt the statistics run gives)
CREATE TABLE IF NOT EXISTS TB_RSE_OBU_CLCT_HH_STAT (
	STAT_DT         VARCHAR(14)  NOT NULL,
	ID              VARCHAR(20)  NOT NULL,
	CLCT_CNT        INTEGER,
	OBU_CNT         INTEGER,
	PRIMARY KEY (STAT_DT, ID)
);

CREATE TABLE IF NOT EXISTS TB_RSE_OBU_CLCT_DD_STAT (
	STAT_DT         VARCHAR(14)  NOT NULL,
	ID              VARCHAR(20)  NOT NULL,
	CLCT_CNT        INTEGER,
	OBU_CNT         INTEGER,
	PRIMARY KEY (STAT_DT, ID)
);
