/*
 * Lazily creates one shared UserCommandService; the shown class holds only a logger and handles
 * nothing else.
 */
package com.torvaren.app.xnettcp.process.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserCommandService {
	
	private static final Logger log 	= LoggerFactory.getLogger(UserCommandService.class);

	/**
	 * This field is not volatile, unlike the other services' instance fields.
	 */
	private static UserCommandService _instance = null;
	public static UserCommandService getInstance(){
		if ( _instance == null ) {
			synchronized(UserCommandService.class){
				if ( _instance == null ) {
					_instance = new UserCommandService();
				}
			}
		}

		return _instance;
	}
	
}
