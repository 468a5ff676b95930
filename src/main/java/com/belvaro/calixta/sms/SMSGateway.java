package com.belvaro.calixta.sms;

import com.belvaro.calixta.Gateway;
import com.belvaro.calixta.GatewayException;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * Esta es la clase principal para el envío de mensajes SMS a través de la 
 * plataforma Belvaro Calixta. Utilizando un objeto SMSGateway es posible
 * enviar mensajes SMS a un teléfono especifico o a una lista de contactos.
 * También mediante esta interfaz es posible programar envío de encuestas, 
 * para esto se enviará automaticamente un mensaje con la pregunta 
 * especificada y una vez que el destino responda el mensaje se enviará
 * un mensaje de agradecimiento especificado, o el mensaje default del sistema.
 * @see com.belvaro.calixta.sms.SMSReceptor
 * @see com.belvaro.calixta.sms.SMSListenerI
 */
public class SMSGateway extends Gateway {
    
	/**
	 * Both credential constructors only forward to Gateway. This class keeps no state of its own,
	 * so every send below uses the connection Gateway was set up with.
	 */
	public SMSGateway (String idCliente, String encpwd, String email){
		super (idCliente, encpwd, email);
	}

	public SMSGateway (String idCliente, String encpwd, String email,
			String protocol, String host, int port){
		super (idCliente, encpwd, email, protocol, host, port);
	}
	
    public SMSGateway() {
		super();
	}

	/**
     * Envía un mensaje a un número de teléfono específico.
     * @param number El número al que se le enviará el mensaje.
     * @param message El mensaje que se enviará.
     * @return La respuesta del servidor.
     * @throws com.belvaro.calixta.GatewayException Si ocurre algún error.
     */
    public int sendMessage(String number, String message) throws GatewayException {
    	// The list argument is null because the destination is the number. An empty Hashtable
    	// stands for "no extra properties" in the five-argument send.
    	return send(number, null, message, "SMS", new Hashtable());
    }

    /**
     * Envía un mensaje a un número de telefono específico, con los 
     * parámetros especificados en la tabla hash.
     * @param number El número al que se le enviará el mensaje.
     * @param message El mensaje que se enviará.
     * @param descProps La lista de propiedades adicionales, por ejemplo
     *        <ul>
     *        <li>fechaInicio: Fecha en la que se enviará el mensaje.</li>
     *        <li>flash: Se envía el mensaje como flash, 1 para indicar "si"
     *        o 0 para indicar "no".</li>
     *        <li>reenviarResp: Se reenvian las respuestas a este destino, 1
     *        para indicar "si" o 0 para indicar "no".</li>
     *        </ul>
     * @return La respuesta del servidor.
     * @throws com.belvaro.calixta.GatewayException Si ocurre algún error.
     */
    public int sendMessage(String number, String message, Hashtable descProps) throws GatewayException {
    	return send(number, null, message, "SMS", descProps);
    }

    /**
     * Envía un mensaje a una lista de contactos específica.
     * @param list El identificador de la lista de contactos a la cual
     *        enviar el mensaje.
     * @param message El mensaje que se enviará.
     * @return La respuesta del servidor.
     * @throws com.belvaro.calixta.GatewayException Si ocurre algún error.
     */
    public int sendMessageToList(String list, String message) throws GatewayException {
    	// Uses the four-argument send, so no property table is passed at all. sendMessage(String,
    	// String) passes an empty one instead.
    	return send(null, list, message, "SMS");
    }

    /**
     * Envía un mensaje a una lista de contactos específica, con los 
     * parámetros especificados en la tabla hash.
     * @param list El identificador de la lista de contactos a la cual
     *        se enviará el mensaje.
     * @param message El mensaje que se enviará.
     * @param descProps La lista de propiedades adicionales, por ejemplo
     *        <ul>
     *        <li>fechaInicio: Fecha en la que se enviará el mensaje.</li>
     *        <li>flash: Se envía el mensaje como flash, 1 para indicar "si"
     *        o 0 para indicar "no".</li>
     *        <li>reenviarResp: Se reenvian las respuestas a este destino, 1
     *        para indicar "si" o 0 para indicar "no".</li>
     *        </ul>
     * @return La respuesta del servidor.
     * @throws com.belvaro.calixta.GatewayException Si ocurre algún error.
     */
    public int sendMessageToList(String list, String message, Hashtable descProps) throws GatewayException {
    	// descProps is handed to send as is; this method adds no keys of its own.
    	return send(null, list, message, "SMS", descProps);
    }
    
    /**
     * Envía un mensaje SMS especificando parametros adicionales.
     * @param number El número de teléfono al que se enviará el mensaje.
     * @param message El mensaje que se enviará.
     * @param initialDate La fecha en la cual se enviará el mensaje.
     * @param flash Si el mensaje se envia como flash.
     * @param forwardResponses Si se reenvian las respuestas a este destino.
     * @return La respuesta del servidor.
     * @throws com.belvaro.calixta.GatewayException Si existen errores.
     */
    public int sendExtendedMessage(String number, String message, Calendar initialDate,
    								boolean flash, boolean forwardResponses) throws GatewayException {
    	// Hashtable rejects null keys and values with NullPointerException. So number, message and
    	// initialDate must all be non-null, or the call fails before anything is sent.
    	Hashtable props = new Hashtable();
    	props.put("mtipo", "SMS");
    	// tipoDestino "0" goes with the "telefonos" key; the list variants use "1" with "lista".
    	// Keep each pair together when adding destinations.
    	props.put("tipoDestino", "0");
    	props.put("telefonos", number);
    	props.put("mensaje", message);
    	// fechaInicio is stored as the Calendar object itself, while every flag is a "1"/"0"
    	// string.
    	props.put("fechaInicio", initialDate);
    	props.put("flash", flash?"1":"0");
    	props.put("reenviarResp", forwardResponses?"1":"0");
    	return sendMessageAdv(props);
    }
    
    /**
     * Envía un mensaje SMS especificando parametros adicionales.
     * @param list El identificador de la lista a la que se le enviará el mensaje.
     * @param message El mensaje que se enviará.
     * @param initialDate La fecha en la cual se enviará el mensaje.
     * @param flash Si el mensaje se envia como flash.
     * @param forwardResponses Si se reenvian las respuestas a este destino.
     * @return La respuesta del servidor.
     * @throws com.belvaro.calixta.GatewayException Si existen errores.
     */
    public int sendExtendedMessageToList(String list, String message, Calendar initialDate,
    								boolean flash, boolean forwardResponses) throws GatewayException {
    	Hashtable props = new Hashtable();
    	props.put("mtipo", "SMS");
    	// "1" selects list delivery and pairs with "lista". sendExtendedMessage is the
    	// single-number form, with "0" and "telefonos".
    	props.put("tipoDestino", "1");
    	props.put("lista", list);
    	props.put("mensaje", message);
    	props.put("fechaInicio", initialDate);
    	props.put("flash", flash?"1":"0");
    	props.put("reenviarResp", forwardResponses?"1":"0");
    	return sendMessageAdv(props);
    }
    
    /**
     * Envía un archivo CSV.
     * @param filePath El nombre del archivo CSV a enviar.
     * @param message El mensaje que se enviará a cada uno de los contactos.
     * @param descProps Las propiedades que se añadirán a este mensaje.
     * @return La respuesta del servidor.
     * @throws com.belvaro.calixta.GatewayException
     */
    public int sendCSVFile(String filePath, String message, Hashtable descProps) throws GatewayException {
    	// Delegates to Gateway with the message type fixed to "SMS".
    	return sendCSVFile(filePath, message, "SMS", descProps);
    }
    
    /**
     * Envía un archivo CSV.
     * @param filePath El nombre del archivo CSV a enviar.
     * @param message El mensaje que se enviará a cada uno de los contactos.
     * @return La respuesta del servidor.
     * @throws com.belvaro.calixta.GatewayException
     */
    public int sendCSVFile(String filePath, String message) throws GatewayException {
    	return sendCSVFile(filePath, message, "SMS");
    }
    
    /**
     * Envía una cadena en formato CSV.
     * @param csv Cadena en formato CSV para enviar.
     * @param message El mensaje que se enviará a cada uno de los contactos.
     * @return La respuesta del servidor.
     * @throws com.belvaro.calixta.GatewayException
     */
    public int sendCSVString(String csv, String message) throws GatewayException {
    	// Goes through Gateway.sendCSV, not sendCSVFile, so csv is the CSV text itself, not a
    	// path.
    	return sendCSV(csv, message, "SMS");
    }
    
    /**
     * Envía una cadena en formato CSV.
     * @param csv Cadena en formato CSV para enviar.
     * @param message El mensaje que se enviará a cada uno de los contactos.
     * @param descProps Las propiedades que se añadirán a este mensaje.
     * @return La respuesta del servidor.
     * @throws com.belvaro.calixta.GatewayException
     */
    public int sendCSVString(String csv, String message, Hashtable descProps) throws GatewayException {
    	return sendCSV(csv, message, "SMS", descProps);
    }
    
    /**
     * Envía una encuesta por SMS. Se manda un mensaje a un teléfono especifico y
     * una vez que el usuario responda se manda el mensaje de gracias.
     * @param number El número de teléfono al que se enviará la pregunta.
     * @param message La pregunta que se enviará al destinatario.
     * @param thanksMessage El mensaje que se enviará al destinatario una vez
     *        que el usuario responda a la pregunta.
     * @param initialDate La fecha a la cual se enviará el mensaje.
     * @param forwardResponses Si es verdadero, las respuestas se reenvían
     *        a este destino.
     * @return La respuesta del servidor.
     * @throws com.belvaro.calixta.GatewayException
     */    
    public int sendSurvey(String number, String message, String thanksMessage,
    				Calendar initialDate, boolean forwardResponses) throws GatewayException {
    	Hashtable props = new Hashtable();
    	
    	props.put("mtipo", "SMS");
    	// encuestaSMS "1" marks the send as a survey; it is set alongside mtipo "SMS", not instead
    	// of it.
    	props.put("encuestaSMS", "1");
    	props.put("tipoDestino", "0");
    	props.put("telefonos", number);
    	props.put("mensaje", message);
    	// As in sendSurveyToList, a missing thanks message is sent as an empty string.
    	if (thanksMessage == null)  thanksMessage = "";
    	props.put("encuestaGracias", thanksMessage);
    	props.put("fechaInicio", initialDate);
    	props.put("reenviarResp", forwardResponses?"1":"0");

    	return sendMessageAdv(props);
    }
    
    /**
     * Envia una encuesta por SMS. Se manda un mensaje a una lista predefinida y
     * una vez que el usuario responda se manda el mensaje de gracias.
     * @param list El id de la lista predefinida a la cual se enviará la
     *        pregunta. 
     * @param message La pregunta que se enviará al destinatario.
     * @param thanksMessage El mensaje que se enviará al destinatario una vez
     *        que el usuario responda a la pregunta. Si es null se envía
     *        una cadena vacía.
     * @param initialDate La fecha a la cual se enviará el mensaje.
     * @param forwardResponses Si es verdadero, las respuestas se reenvían
     *        a este destino.
     * @return La respuesta del servidor.
     * @throws com.belvaro.calixta.GatewayException
     */
    public int sendSurveyToList(String list, String message, String thanksMessage,
			Calendar initialDate, boolean forwardResponses) throws GatewayException {
    	
    	// Hashtable cannot hold null, so a missing thanks message is sent as an empty string
    	// instead of failing. message, list and initialDate get no such guard and must be
    	// non-null.
    	if (thanksMessage == null)  thanksMessage = "";
    	
    	Hashtable props = new Hashtable();
    	
    	props.put("mtipo", "SMS");
    	props.put("encuestaSMS", "1");
    	props.put("tipoDestino", "1");
    	props.put("lista", list);
    	props.put("mensaje", message);
    	props.put("encuestaGracias", thanksMessage);
    	props.put("fechaInicio", initialDate);
    	props.put("reenviarResp", forwardResponses?"1":"0");

    	return sendMessageAdv(props);
	}

}
