/*
 * Drives the scheduled jobs and the services behind them directly on the running program, then
 * checks their effects in the database with polling waits, since the writes go through queued
 * database jobs. Cases cover unit and controller status rows, section travel timing from OBU
 * passes, multimedia offer publication with its history, and hourly and daily OBU statistics built
 * for a fixed clock. The S12 pass map is the program's own, so entries a test leaves behind must
 * be removed before it ends.
 */
package com.torvaren.app.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.dsrc.MultiMediaData;
import com.belvario.asn1dsrc.dsrc.MultiMediaDataList;
import com.belvario.asn1dsrc.enums.eAuthInfo;
import com.belvario.asn1dsrc.util.DsrcAsn1Utils;
import com.torvaren.app.ServerTestBase;
import com.torvaren.app.process.DbmsJobData;
import com.torvaren.app.process.DbmsJobProcess;
import com.torvaren.app.service.DsrcCtlrService;
import com.torvaren.app.service.DsrcSectService;
import com.torvaren.app.service.StatisticsServices;
import com.torvaren.app.service.UnitSystService;
import com.torvaren.app.vo.voDsrcObuPassInfo;
import com.torvaren.app.vo.voDsrcOffrInfrHs;
import com.torvaren.stubs.ControllerStub;
import com.torvaren.utils.StatisticsTime;
import com.torvaren.utils.SysUtils;

import java.io.ByteArrayInputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The four scheduled jobs, called on the running program instead of waiting for the clock. */
class SchedulerTaskTest extends ServerTestBase {
	/**
	 * Same 14-digit layout the program stores, so formatted pass times compare equal to the stored
	 * strings and sort in time order.
	 */
	private static final DateTimeFormatter TM = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	@Autowired
	SchedulerTask scheduler;
	@Autowired
	UnitSystService unitSystService;
	@Autowired
	DsrcCtlrService dsrcCtlrService;
	@Autowired
	DsrcSectService dsrcSectService;
	@Autowired
	StatisticsServices statisticsServices;
	@Autowired
	DbmsJobProcess dbmsJobProcess;

	@Test
	void unitSystScheduleWritesUnitAndControllerStatesAndShutdownMarksThemDown() throws Exception {
		login(CTLR1_IP, 30);
		// Taken before the run so the UPDT_DT >= t0 filters only match rows this run wrote.
		String t0 = SysUtils.getSysTime();
		scheduler.UnitSystSchedule();

		assertEquals("1", unitCmncStts(t0));
		String hs = "SELECT COUNT(*) FROM TB_RSE_CTLR_STTS_HS WHERE ID = ? AND CMNC_STTS = ? AND UPDT_DT >= ?";
		// Controller 1 is logged in and controller 2 is not, so the history gets status 1 for one
		// and 0 for the other.
		waitRows(hs, 1, "1", "1", t0);
		waitRows(hs, 1, "2", "0", t0);
		assertEquals("1", ctlrCmncStts("1", t0));
		assertEquals("0", ctlrCmncStts("2", t0));

		// the shutdown marking: down for this server and for the logged-in controller too
		unitSystService.updateUnitSyst(false);
		dsrcCtlrService.updateCtlrStts(false);
		// The unit row is read back at once, while the controller history row is polled because it
		// arrives through the job queue.
		assertEquals("0", unitCmncStts(t0));
		waitRows(hs, 1, "1", "0", t0);

		// Passing true marks both up again; the unit row and map are checked at once, the
		// controller row is waited for.
		unitSystService.updateUnitSyst(true);
		dsrcCtlrService.updateCtlrStts(true);
		assertEquals("1", unitCmncStts(t0));
		assertEquals("1", unitSystService.getUnitSystMap().get("DSRC01").getCMNC_STTS());
		waitFor("controller 1 up again", () -> "1".equals(ctlrCmncStts("1", t0)));
	}

	@Test
	void sectionTrafficJobTimesAnObuSeenAtStartAndEndController() throws Exception {
		String obu = "0900000000000001";
		ControllerStub start = login(CTLR1_IP, 30);
		ControllerStub end = login(CTLR2_IP, 30);
		Map<String, voDsrcObuPassInfo> passMap = dsrcSectService.getDsrcObuPassMap().get("S12");

		start.send(eAuthInfo.AI_Publication, ControllerStub.obuGatherPublication(101, obu));
		waitFor("start pass of " + obu, () -> passMap.containsKey(obu));
		voDsrcObuPassInfo pass = passMap.get(obu);
		end.send(eAuthInfo.AI_Publication, ControllerStub.obuGatherPublication(102, obu));
		// The captured pass object gets its end time when controller 2 reports, so the same entry
		// is updated rather than replaced.
		waitFor("end pass of " + obu, () -> pass.getEndDsrcPassTm() != null);
		// the start set back 60 s from the end (the two publications may fall in different seconds)
		pass.setStartDsrcPassTm(LocalDateTime.parse(pass.getEndDsrcPassTm(), TM).minusSeconds(60).format(TM));

		// With a 60 s travel time the job writes speed 60, which fits a 1 km section; the timed
		// pass leaves the map and the S12 traffic row averages that single pass.
		scheduler.MakeDsrcSectTrafficJobSchedule();

		waitRows("SELECT COUNT(*) FROM TB_RSE_SECT_PASS_HS WHERE OBU_ID = ?", 1, obu);
		Map<String, Object> row = jdbc.queryForMap("SELECT * FROM TB_RSE_SECT_PASS_HS WHERE OBU_ID = ?", obu);
		assertEquals("S12", row.get("SECT_ID"));
		assertEquals(60, row.get("TRVL_TM"));
		assertEquals(60, row.get("SPED"));
		assertEquals(pass.getStartDsrcPassTm(), row.get("STRT_PASS_DT"));
		assertEquals(pass.getEndDsrcPassTm(), row.get("END_PASS_DT"));
		assertFalse(passMap.containsKey(obu), "a timed pass leaves the map");

		String traf = "SELECT COUNT(*) FROM TB_RSE_SECT_TRAF_HS WHERE SECT_ID = 'S12' AND CLCT_DT = ?"
				+ " AND PASS_CNT = 1 AND AVRG_SPED = 60 AND AVRG_TRVL_TM = 60";
		waitRows(traf, 1, row.get("CLCT_DT"));
	}

	@Test
	void sectionTrafficKeepsSpeedsWithinBoundsAndDropsOldIncompletePasses() throws Exception {
		// Passes are put straight into the program's map, bypassing the controllers, so each case
		// sets its own start and end times.
		Map<String, voDsrcObuPassInfo> passMap = dsrcSectService.getDsrcObuPassMap().get("S12");
		LocalDateTime now = LocalDateTime.now();
		// 1000 m: 10 s = 360 km/h, 3600 s = 1 km/h (out); 26 s = 138 km/h, 1200 s = 3 km/h (in)
		put(passMap, "0910000000000010", now.minusSeconds(10), now);
		put(passMap, "0910000000003600", now.minusSeconds(3600), now);
		put(passMap, "0910000000000026", now.minusSeconds(26), now);
		put(passMap, "0910000000001200", now.minusSeconds(1200), now);
		// seen at the start only: 61 minutes ago is past the 60-minute window, 30 minutes is not
		put(passMap, "0910000000000061", now.minusMinutes(61), null);
		put(passMap, "0910000000000030", now.minusMinutes(30), null);

		// Complete passes with an out-of-bounds speed and incomplete ones past the window leave
		// the map without a history row; the others are written or kept.
		dsrcSectService.makeDsrcSectTraffic();

		String sql = "SELECT COUNT(*) FROM TB_RSE_SECT_PASS_HS WHERE OBU_ID = ?";
		waitRows(sql, 1, "0910000000000026");
		waitRows(sql, 1, "0910000000001200");
		// 1000 m in 26 s is 138.46 km/h, stored as 138; in 1200 s it is exactly 3 km/h.
		assertEquals(138, jdbc.queryForObject("SELECT SPED FROM TB_RSE_SECT_PASS_HS WHERE OBU_ID = '0910000000000026'", Integer.class));
		assertEquals(3, jdbc.queryForObject("SELECT SPED FROM TB_RSE_SECT_PASS_HS WHERE OBU_ID = '0910000000001200'", Integer.class));
		for (String out : new String[] { "0910000000000010", "0910000000003600", "0910000000000061" }) {
			assertEquals(0, jdbc.queryForObject(sql, Integer.class, out), out);
			assertFalse(passMap.containsKey(out), out);
		}
		assertTrue(passMap.containsKey("0910000000000030"), "an incomplete pass within the window stays");
		// Removed by hand so later S12 tests do not find it in the shared map.
		passMap.remove("0910000000000030");
	}

	@Test
	void multimediaJobPublishesOfferTextToLoggedInControllerAndWritesHistory() throws Exception {
		ControllerStub stub = login(CTLR1_IP, 30);
		// Read before the job so the OFFR_DT >= t0 filter matches only this run's history.
		String t0 = SysUtils.getSysTime();

		scheduler.MakeMultimediaJobSchedule();

		// The end-application message must carry object id 501 and decode as a list of one entry:
		// offer section OS1 with its text.
		C2CAuthenticatedMessage m = stub.await(c -> is(c, eAuthInfo.AI_Multimedia), 5000);
		assertNotNull(m, "multimedia publication");
		byte[] msg = ControllerStub.endMessage(m).getEndApplicationMessageMsg().value;
		assertEquals(501, DsrcAsn1Utils.getObjectId(ControllerStub.endMessage(m).getEndApplicationMessageId().value));
		MultiMediaDataList list = new MultiMediaDataList();
		list.decode(new ByteArrayInputStream(msg));
		assertEquals(1, list.getMultiMediaData().size());
		MultiMediaData data = list.getMultiMediaData().get(0);
		assertEquals("OS1", data.getLinkLinkIDNumber().getBerUTF8String().get(0).toString());
		assertEquals("South 방향 Smooth", data.getDataType().getMmdCharData().toString());

		String hs = "SELECT COUNT(*) FROM TB_RSE_OFFR_INFR_HS WHERE ID = ? AND OFFR_SECT_ID = ? AND OFFR_DT >= ?"
				+ " AND OFFR_CONT = 'South 방향 Smooth'";
		waitRows(hs, 1, "1", "OS1", t0);
		// Controller 2 has no session, so the job neither publishes to it nor writes history for
		// it.
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM TB_RSE_OFFR_INFR_HS WHERE ID = '2' AND OFFR_DT >= ?",
				Integer.class, t0), "nothing offered to a controller not logged in");

		// two runs whose history jobs wait behind a slow one each keep their own rows
		String all = "SELECT COUNT(*) FROM TB_RSE_OFFR_INFR_HS WHERE ID = '1'";
		int before = jdbc.queryForObject(all, Integer.class);
		// The job added first holds a list whose iterator blocks on this latch, so it stalls when
		// its rows are walked, and the two runs' history jobs queue behind it.
		CountDownLatch slowJob = new CountDownLatch(1);
		dbmsJobProcess.add(new DbmsJobData(5, false, new ArrayList<voDsrcOffrInfrHs>() {
			@Override
			public Iterator<voDsrcOffrInfrHs> iterator() {
				try {
					slowJob.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return super.iterator();
			}
		}));
		scheduler.MakeMultimediaJobSchedule();
		scheduler.MakeMultimediaJobSchedule();
		// Releasing the latch lets the stalled job and then the queued ones finish; each run must
		// keep its own row, so the count rises by at least two.
		slowJob.countDown();
		waitRows(all, before + 2);
	}

	@Test
	void obuStatisticsCountPerControllerHourAndDayWithoutDuplicates() throws Exception {
		// the run at 00:02 builds the hour 23:00..23:59:59 and the day before
		StatisticsTime its = new StatisticsTime();
		// At 00:02 init picks the hour 20010203230000 to 20010203235959 and the day 20010203000000
		// to 20010203235959; both flags are true since the minute is below 5 and the hour is 0.
		its.init(LocalDateTime.of(2001, 2, 4, 0, 2));
		String day = "20010203";
		// Controller 1 reports OBU 01 twice and 02 once within 23:00 to 23:59:59 and 03 earlier
		// that day; the 22:59:59 row is controller 2's, and the 00:00:00 row is next day, in
		// neither period.
		obuHs("1", "0920000000000001", day + "230000");
		obuHs("1", "0920000000000001", day + "231000");
		obuHs("1", "0920000000000002", day + "235959");
		obuHs("1", "0920000000000003", day + "100000");
		obuHs("2", "0920000000000001", day + "225959");
		obuHs("1", "0920000000000004", "20010204000000");

		runStatistics(its);
		String hh = "SELECT CLCT_CNT || '/' || OBU_CNT FROM TB_RSE_OBU_CLCT_HH_STAT WHERE STAT_DT = ? AND ID = ?";
		String dd = "SELECT CLCT_CNT || '/' || OBU_CNT FROM TB_RSE_OBU_CLCT_DD_STAT WHERE STAT_DT = ? AND ID = ?";
		waitRows("SELECT COUNT(*) FROM TB_RSE_OBU_CLCT_DD_STAT WHERE STAT_DT = ?", 2, day + "000000");
		waitRows("SELECT COUNT(*) FROM TB_RSE_OBU_CLCT_HH_STAT WHERE STAT_DT = ?", 1, day + "230000");
		// Hour for controller 1: three reports from two distinct OBUs gives 3/2; the day adds the
		// 10:00 report of a third OBU for 4/3, and controller 2's single report gives 1/1 with no
		// hour row.
		assertEquals("3/2", jdbc.queryForObject(hh, String.class, day + "230000", "1"));
		assertEquals("4/3", jdbc.queryForObject(dd, String.class, day + "000000", "1"));
		assertEquals("1/1", jdbc.queryForObject(dd, String.class, day + "000000", "2"));

		// the same period again, with one more report: rows updated, not added
		obuHs("1", "0920000000000005", day + "233000");
		// A fifth OBU at 23:30 falls in both periods, so the rerun must raise controller 1's hour
		// to 4/3 and day to 5/4.
		runStatistics(its);
		waitFor("hour updated", () -> "4/3".equals(jdbc.queryForObject(hh, String.class, day + "230000", "1")));
		waitFor("day updated", () -> "5/4".equals(jdbc.queryForObject(dd, String.class, day + "000000", "1")));
		// One hour row and two day rows for 20010203 show the rerun updated rows instead of adding
		// copies.
		assertEquals(List.of(1, 2), List.of(
				jdbc.queryForObject("SELECT COUNT(*) FROM TB_RSE_OBU_CLCT_HH_STAT WHERE STAT_DT LIKE '20010203%'", Integer.class),
				jdbc.queryForObject("SELECT COUNT(*) FROM TB_RSE_OBU_CLCT_DD_STAT WHERE STAT_DT LIKE '20010203%'", Integer.class)));
	}

	/** What StatisticsSchedule runs for the hour and the day StatisticsTime picks. */
	private void runStatistics(StatisticsTime its) {
		// The fixed clock must select both periods, or this helper would build statistics the
		// schedule would skip.
		assertTrue(its.isStatHour() && its.isStatDay());
		// The period start is passed twice, as stat date and range start, followed by the range
		// end.
		statisticsServices.CRT_TB_RSE_OBU_CLCT_HH_STAT(its.getStatHourTime(), its.getStatHourTime(), its.getStatHourTo());
		statisticsServices.CRT_TB_RSE_OBU_CLCT_DD_STAT(its.getStatDayFrom(), its.getStatDayFrom(), its.getStatDayTo());
	}

	private void obuHs(String id, String obu, String regDt) {
		// CLCT_DT and REG_DT both get regDt, so the report lands in whichever period that time
		// falls in.
		jdbc.update("INSERT INTO TB_RSE_OBU_CLCT_HS (ID, CLCT_DT, OBU_ID, VHCL_TYPE, OBU_TYPE, REG_DT) VALUES (?, ?, ?, '2', '1', ?)",
				id, regDt, obu, regDt);
	}

	private static void put(Map<String, voDsrcObuPassInfo> passMap, String obu, LocalDateTime start, LocalDateTime end) {
		voDsrcObuPassInfo pass = new voDsrcObuPassInfo();
		pass.setObuId(obu);
		pass.setStartDsrcPassTm(start.format(TM));
		pass.setEndDsrcPassTm(end == null ? null : end.format(TM));
		passMap.put(obu, pass);
	}

	private String unitCmncStts(String since) {
		// queryForObject throws when no row matches, so a status not refreshed since the given
		// time fails the test.
		return jdbc.queryForObject("SELECT CMNC_STTS FROM TB_UNIT_SYST WHERE SYST_ID = 'DSRC01' AND UPDT_DT >= ?", String.class, since);
	}

	private String ctlrCmncStts(String id, String since) {
		// A list is used so a missing row yields null, letting waitFor keep polling instead of
		// failing on an exception.
		List<String> l = jdbc.queryForList("SELECT CMNC_STTS FROM TB_RSE_CTLR_STTS WHERE ID = ? AND UPDT_DT >= ?", String.class, id, since);
		return l.isEmpty() ? null : l.get(0);
	}
}
