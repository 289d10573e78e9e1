/*
 * Serves the web pages and endpoints for viewing and managing the controllers held in the
 * AppRepository singleton map, which is keyed by string ID. The page and JSON endpoints copy that
 * map into Integer-keyed maps. The action endpoints look up one controller by id, or loop over all
 * of them, to close its channel, reset its connect count or send a reset command through
 * ControlDeviceService. The controller objects are shared with the repository, so every change
 * made here is a change to live state. Each action returns a fixed message string whether or not
 * anything was done.
 */
package com.torvaren.app.webapp.controller;

import com.belvario.asn1dsrc.enums.eControlCommand;
import com.belvario.asn1dsrc.enums.eControlDeviceId;
import com.torvaren.app.config.ServerConfig;
import com.torvaren.app.repository.AppRepository;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.webapp.service.FileService;
import com.torvaren.app.xnettcp.handler.DsrcAsn1ServerConnectionHandler;
import com.torvaren.app.xnettcp.handler.DsrcAsn1ServerIdleStateHandler;
import com.torvaren.app.xnettcp.process.service.ControlDeviceService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 웹 어플리케이션
 */
@Controller
public class WebAppController {
	private static final Logger log = LoggerFactory.getLogger(WebAppController.class);

	private final ResourceLoader resourceLoader;
	private final ServerConfig serverConfig;
	private final FileService fileService;

	public WebAppController(ResourceLoader resourceLoader, ServerConfig serverConfig, FileService fileService) {
		this.resourceLoader = resourceLoader;
		this.serverConfig = serverConfig;
		this.fileService = fileService;
	}

	/**
	 * 제어기 정보
	 */
	@RequestMapping("/controller")
	public String controller(Model model, HttpServletRequest request) {
		String result = "controller";

		// A TreeMap keyed by the numeric ID lists controllers in ascending number order, so ID 10
		// comes after 9. If two entries give the same ID, the later one replaces the earlier.
		SortedMap<Integer, voDsrcCtlr> ctlrMap = new TreeMap<Integer, voDsrcCtlr>();

		for(Map.Entry<String, voDsrcCtlr> e : AppRepository.getInstance().getCtlrMap().entrySet()) {
			voDsrcCtlr obj = e.getValue();
			// The net state is written on the shared repository object, not on a copy, so a state
			// of 0 becomes 2 in live state, not only on this page.
			if(obj.getNetState() == 0 && (obj.getChannel() != null || obj.getLogin() != null)) {
				obj.setNetState(2);
			}

			ctlrMap.put(Integer.valueOf(obj.getID()), obj );
		}

		model.addAttribute("ServerConfig", serverConfig);
		model.addAttribute("list", ctlrMap);
		// The server time is formatted at request time so the page can show it next to the
		// controller states.
		model.addAttribute("ServerTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

		return result;
	}

	/**
	 * 제어기 정보 가져오기
	 */
	@RequestMapping("/getControllerInfo")
	@ResponseBody
	public ConcurrentHashMap<Integer, voDsrcCtlr> getControllerInfo() {
		// A new map is built on each call, but its values are the same controller objects the
		// repository holds.
		ConcurrentHashMap<Integer, voDsrcCtlr> ctlrMap = new ConcurrentHashMap<>();

		for(Map.Entry<String, voDsrcCtlr> e : AppRepository.getInstance().getCtlrMap().entrySet()) {
			voDsrcCtlr obj = e.getValue();
			ctlrMap.put(Integer.valueOf(obj.getID()), obj );
		}

		return ctlrMap;
	}

	/**
	 * 제어기 강제 접속 종료
	 */
	@RequestMapping("/disconnectController")
	@ResponseBody
	public String disconnectController(@RequestParam("id") String id) {
		String result = "제어기와의 통신 연결을 종료 하였습니다.";

		voDsrcCtlr ctlr = AppRepository.getInstance().getCtlrMap().get(id);
		// A controller counts as connected only with a positive net state and a non-null channel;
		// otherwise the not-connected message is returned.
		if(ctlr != null && ctlr.getNetState() > 0 && ctlr.getChannel() != null ) {
			// A net state of 1 closes through the connection handler. Any other positive state
			// closes through the idle-state handler, which also receives the controller object.
			if(ctlr.getNetState() == 1) {
				DsrcAsn1ServerConnectionHandler.disconnectChannel(ctlr.getChannel());
			} else {
				DsrcAsn1ServerIdleStateHandler.disconnectChannel(ctlr, ctlr.getChannel());
			}

			try {
				// The request thread waits one second after asking for the close before it
				// replies. If interrupted, it only prints the trace and still returns the success
				// message.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			result = "제어기는 현재 연결되어 있지 않습니다.";
		}

		return result;
	}

	/**
	 * 제어기전부 강제 접속 종료
	 */
	@RequestMapping("/allDisconnectController")
	@ResponseBody
	public String allDisconnectController() {
		String result = "통신 연결 중인 제어기와의 통신 연결을 종료 하였습니다.";

		for(Map.Entry<String, voDsrcCtlr> e : AppRepository.getInstance().getCtlrMap().entrySet()) {
			voDsrcCtlr ctlr = e.getValue();
			// Unlike the single disconnect, this test has no net state check. Any controller with
			// a channel is closed, and a state of 0 takes the idle-state handler branch.
			if(ctlr != null && ctlr.getChannel() != null ) {
				if(ctlr.getNetState() == 1) {
					DsrcAsn1ServerConnectionHandler.disconnectChannel(ctlr.getChannel());
				} else {
					DsrcAsn1ServerIdleStateHandler.disconnectChannel(ctlr, ctlr.getChannel());
				}
			}
		}

		// There is one wait after the whole loop, not one per controller.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 제어기 연결횟수 초기화
	 */
	@RequestMapping("/resetConnCount")
	@ResponseBody
	public String resetConnCount(@RequestParam("id") String id) {
		String result = "통신 접속횟수를 초기화 하였습니다.";

		voDsrcCtlr ctlr = AppRepository.getInstance().getCtlrMap().get(id);
		// An unknown id is skipped, and the success message is still returned.
		if(ctlr != null) {
			ctlr.resetConnectCount();
		}

		return result;
	}

	/**
	 * 제어기 전부 연결횟수 초기화
	 */
	@RequestMapping("/allResetConnCount")
	@ResponseBody
	public String allResetConnCount() {
		String result = "모든 제어기의 통신 접속횟수를 초기화 하였습니다.";

		for(Map.Entry<String, voDsrcCtlr> e : AppRepository.getInstance().getCtlrMap().entrySet()) {
			voDsrcCtlr ctlr = e.getValue();
			ctlr.resetConnectCount();
		}

		return result;
	}

	/**
	 * 제어기 리셋
	 */
	@RequestMapping("/resetController")
	@ResponseBody
	public String resetController(@RequestParam("id") String id) {
		String result = "제어기를 리셋 하였습니다.";

		voDsrcCtlr ctlr = AppRepository.getInstance().getCtlrMap().get(id);
		// These are the same connected conditions as the single disconnect.
		if(ctlr == null || ctlr.getNetState() <= 0 || ctlr.getChannel() == null ) {
			result = "제어기는 현재 연결되어 있지 않습니다.";
		} else if (!ControlDeviceService.getInstance().requestSubscriptionDeviceCommand(true, ctlr, ctlr.getChannel(),
				eControlDeviceId.ControlDeviceId_Controller.getValue(), eControlCommand.ControlCommand_Reset.getValue())) {
			// If the command request returns false, the reply is also the not-connected message.
			result = "제어기는 현재 연결되어 있지 않습니다.";
		}

		return result;
	}

	/**
	 * 제어기 모두 리셋
	 */
	@RequestMapping("/allResetController")
	@ResponseBody
	public String allResetController(@RequestParam(value = "id", required = false) String id) {
		String result = "통신 연결 중인 제어기를 리셋 하였습니다.";

		for(Map.Entry<String, voDsrcCtlr> e : AppRepository.getInstance().getCtlrMap().entrySet()) {
			voDsrcCtlr ctlr = e.getValue();
			// This uses the same connected test as the single disconnect, and the net state again
			// picks which handler closes the channel.
			if(ctlr != null && ctlr.getNetState() > 0 && ctlr.getChannel() != null ) {
				if(ctlr.getNetState() == 1) {
					DsrcAsn1ServerConnectionHandler.disconnectChannel(ctlr.getChannel());
				} else {
					DsrcAsn1ServerIdleStateHandler.disconnectChannel(ctlr, ctlr.getChannel());
				}

			}
		}

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return result;
	}

}
