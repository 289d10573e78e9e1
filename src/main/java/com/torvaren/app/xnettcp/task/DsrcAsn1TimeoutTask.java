/*
 * Timer work bound to one controller and one packet number. When run, it drops the registered
 * command kept under that number; if a user command is pending under the same number, it removes
 * it and reports it through the CenterCommResponseService bean with result code 2. The
 * controller's log key is placed in the MDC for the run.
 */
package com.torvaren.app.xnettcp.task;

import com.torvaren.app.config.AppUtils;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.vo.voDsrcCtlrCntl;
import com.torvaren.app.xnetudp.service.CenterCommResponseService;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * <pre>
 * com.torvaren.app.xnettcp.task
 * 		|_ DsrcAsn1TimeoutTask.java
 * DSRC TimeoutTask
 * </pre>
 *
 **/
public class DsrcAsn1TimeoutTask extends TimerTask {
    private final static Logger log = LoggerFactory.getLogger(DsrcAsn1TimeoutTask.class);
    
    private final voDsrcCtlr obj;
    private final int packetNmbr;
    
    /**
     * Constructor
     * 
     * @param voDsrcCtlr obj
     * @param int packetNmbr
     */
    public DsrcAsn1TimeoutTask(voDsrcCtlr obj, int packetNmbr) {
    	this.obj = obj;
        this.packetNmbr = packetNmbr;
    }

    /**
     * TimeoutTask실행
     */
    @Override
    public void run() {
        MDC.put("id", obj.getLogKey());
        
        log.info("DsrcAsn1TimeoutTask-run: packetNmbr: {}, obj: {}", packetNmbr, obj.getID());
        
        obj.removeRegisteredCommands(packetNmbr, false);
        
        voDsrcCtlrCntl command = obj.getUserCommands(packetNmbr);
        
        // Only a command issued by a user gets a response; a number with no such command just has
        // its registered entry dropped.
        if(command != null) {
	        obj.removeUserCommands(packetNmbr);
	        CenterCommResponseService responseService = AppUtils.getBean(CenterCommResponseService.class);
	        responseService.response(obj, command, (byte) 2);
        }
        
        MDC.remove(obj.getLogKey());
        MDC.clear();
    }
}
