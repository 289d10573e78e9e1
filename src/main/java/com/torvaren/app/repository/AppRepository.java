package com.torvaren.app.repository;

import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.vo.voDsrcOffrDrct;
import com.torvaren.app.vo.voObuNonCrypt;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The master data and live objects the network threads share. The lists are copy-on-write, so
 * they can be iterated while a reload replaces their content.
 */
public class AppRepository {

	private static volatile AppRepository _instance = null;
	public static AppRepository getInstance() {
		if ( _instance == null ) {
			synchronized(AppRepository.class) {
				if ( _instance == null ) {
					_instance = new AppRepository();
				}
			}
		}
		return _instance;
	}

	// controller ID -> controller
	private final ConcurrentHashMap<String, voDsrcCtlr> ctlrMap = new ConcurrentHashMap<>();
	// controller IP -> controller
	private final ConcurrentHashMap<String, voDsrcCtlr> ctlrIpMap = new ConcurrentHashMap<>();
	// RSE_ID -> offer directions of that RSE
	private final ConcurrentHashMap<String, List<voDsrcOffrDrct>> rseOffrDrctMap = new ConcurrentHashMap<>();

	// controller ID -> IDs of the sections that start / end there (an entry for every controller)
	public final ConcurrentHashMap<String, List<String>> dsrcSectStartMap = new ConcurrentHashMap<>();
	public final ConcurrentHashMap<String, List<String>> dsrcSectEndMap = new ConcurrentHashMap<>();

	public final List<voObuNonCrypt> obuNonCryptList = new CopyOnWriteArrayList<>();

	private AppRepository() {
	}

	public ConcurrentHashMap<String, voDsrcCtlr> getCtlrMap() {
		return this.ctlrMap;
	}

	public ConcurrentHashMap<String, voDsrcCtlr> getCtlrIpMap() {
		return this.ctlrIpMap;
	}

	public ConcurrentHashMap<String, List<voDsrcOffrDrct>> getRseOffrDrctMap() {
		return this.rseOffrDrctMap;
	}

	/**
	 * The offer directions of the RSE, or null when it has none.
	 */
	public List<voDsrcOffrDrct> getRseOffrDrctList(String rseId) {
		if (rseId == null) {
			return null;
		}
		return this.rseOffrDrctMap.get(rseId);
	}
}
