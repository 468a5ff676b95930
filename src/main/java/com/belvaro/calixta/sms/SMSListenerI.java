/*
 * Defines the callback through which SMSReceptor delivers each incoming message it polls.
 */
package com.belvaro.calixta.sms;

import com.belvaro.calixta.GatewayException;

import java.util.Date;

public interface SMSListenerI {

	/**
	 * SMSReceptor passes a null idEnvio when the parsed id is not positive.
	 */
	public void newMessage (String source, String msg, Date date, Integer idEnvio) throws GatewayException;
	
}
