package com.belvaro.calixta.vox;

import com.belvaro.calixta.Gateway;
import com.belvaro.calixta.GatewayException;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * Esta es la clase principal para el envío de mensajes de voz a través de la 
 * plataforma Belvaro Calixta. Utilizando un objeto VoxGateway es posible
 * enviar mensajes de voz a un teléfono específico o a una lista de contactos.
 * Estos mensajes pueden ser texto que se reproducirá como audio en un 
 * teléfono, mensajes determinados por un script XML específico o encuestas
 * de voz.
 */
public class VoxGateway extends Gateway {
	
	/**
	 * Crea un objeto VoxGateway sin especificar los parámetros de
	 * conexión.
	 */
	public VoxGateway() {super();}
	
	/**
	 * Credentials go straight to Gateway. This class adds no fields, so both constructors behave
	 * as Gateway's do.
	 */
	public VoxGateway(String idCliente, String encpwd, String email){
		super (idCliente, encpwd, email);
	}

	public VoxGateway(String idCliente, String encpwd, String email,
			String protocol, String host, int port){
		super (idCliente, encpwd, email, protocol, host, port);
	}

	/**
	 * Reproduce un mensaje en el teléfono especificado como audio.
	 * @param number El número de teléfono del destinatario.
	 * @param message El mensaje que se reproducirá como audio en el
	 *                destinatario.
	 * @return El código de respuesta del servidor.
	 * @throws com.belvaro.calixta.GatewayException Si existen errores.
	 */
    public int sendMessage(String number, String message) throws GatewayException {	
    	// The text is concatenated into the markup unchanged, so any '<' or '&' in message becomes
    	// part of the XML, not spoken text. The voice is always Carlos here; sendExtendedMessage
    	// lets the caller choose.
    	message = "<texto voz=\"Carlos\">" + message + "</texto>";
    	// The four-argument send passes no property table, so dialing options such as
    	// horarioMarcado cannot be set through this overload.
    	return send(number, null, message, "VOZ");
    }
    
	/**
	 * Reproduce un mensaje en la lista de contactos especificado como audio.
	 * @param list El id de la lista de contactos.
	 * @param message El mensaje que se reproducirá como audio en cada uno de 
	 *                los destinatarios.
	 * @return El código de respuesta del servidor.
	 * @throws com.belvaro.calixta.GatewayException Si existen errores.
	 */
    public int sendMessageToList(String list, String message) throws GatewayException {		
    	//Vamos con la distribución por listas.
    	message = "<texto voz=\"Carlos\">" + message + "</texto>";
    	// Same wrapping as sendMessage. number is null because the destination is the list.
    	return send(null, list, message, "VOZ");
    }

	/**
	 * Reproduce un mensaje en el teléfono especificado como audio con
	 * los parámetros especificados en el Hashtable.
	 * @param number El número de teléfono del destinatario.
	 * @param message El mensaje que se reproducirá como audio en el
	 *                destinatario.
	 * @param descProperties Las propiedades adicionales del envío.
	 *                Existen varias propiedades:
	 *             <ul>
	 *             <li><b>horarioMarcado</b> Si es 0, se enviará el mensaje ó pregunta inmediatamente
	 *             . Si se manda 1, entonces se enviará el mensaje se enviará de acuerdo a los horarios
	 *             de marcación que definió en la opción Configuración.</li>
	 *             <li><b>horaInicio</b> Si horario marcado es 1, entonces esta propiedad contiene
	 *             la hora a partir de la cual se deberá marcar, en formato decimal. Es decir 3:30
	 *             se enviaría como 3.5, 3:15 como 3.25, etc.</li>
	 *             <li><b>horaFin</b> Si horario marcado es 1, entonces esta propiedad contiene
	 *             la hora máxima a la se deberá marcar, en formato decimal. Es decir 3:30
	 *             se enviaría como 3.5, 3:15 como 3.25, etc.</li>
	 *             <li><b>intentos</b> Si horario marcado es 1, entonces esta propiedad indica el número
	 *             máximo de intentos.</li>
	 *             <li><b>esperaOcupado</b> Si horario marcado es 1, entonces este parámetro indica
	 *             el tiempo que se deberá esperar para que si el teléfono marcado
	 *             esta ocupado se postergue el intento de marcación.</li>
	 *             <li><b>tiempoRing</b> Si horario marcado es 1, entonces este parámetro se utiliza
	 *             para indicar el tiempo en el cual si nadie contesta la llamada se cuelgue y se
	 *             postergue el intento de marcación.</li>
	 *             </ul>
	 * @return El código de respuesta del servidor.
	 * @throws com.belvaro.calixta.GatewayException Si existen errores.
	 */
    public int sendMessage(String number, String message, Hashtable descProperties) throws GatewayException {
    	// descProperties is passed through unchanged; the wrapping is the only change made to the
    	// caller's input.
    	message = "<texto voz=\"Carlos\">" + message + "</texto>";
    	return send(number, null, message, "VOZ", descProperties);
    }
    
	/**
	 * Reproduce un mensaje en la lista de contactos especificado como audio con
	 * el objeto de parámetros.
	 * @param list El id de la lista de contactos de los destinatarios.
	 * @param message El mensaje que se reproducirá como audio en cada uno de 
	 *                los destinatarios.
	 * @param descProperties Las propiedades adicionales del envío.
	 *                Existen varias propiedades:
	 *             <ul>
	 *             <li><b>horarioMarcado</b> Si es 0, se enviará el mensaje ó pregunta inmediatamente
	 *             . Si se manda 1, entonces se enviará el mensaje se enviará de acuerdo a los horarios
	 *             de marcación que definió en la opción Configuración.</li>
	 *             <li><b>horaInicio</b> Si horario marcado es 1, entonces esta propiedad contiene
	 *             la hora a partir de la cual se deberá marcar, en formato decimal. Es decir 3:30
	 *             se enviaría como 3.5, 3:15 como 3.25, etc.</li>
	 *             <li><b>horaFin</b> Si horario marcado es 1, entonces esta propiedad contiene
	 *             la hora máxima a la se deberá marcar, en formato decimal. Es decir 3:30
	 *             se enviaría como 3.5, 3:15 como 3.25, etc.</li>
	 *             <li><b>intentos</b> Si horario marcado es 1, entonces esta propiedad indica el número
	 *             máximo de intentos.</li>
	 *             <li><b>esperaOcupado</b> Si horario marcado es 1, entonces este parámetro indica
	 *             el tiempo que se deberá esperar para que si el teléfono marcado
	 *             esta ocupado se postergue el intento de marcación.</li>
	 *             <li><b>tiempoRing</b> Si horario marcado es 1, entonces este parámetro se utiliza
	 *             para indicar el tiempo en el cual si nadie contesta la llamada se cuelgue y se
	 *             postergue el intento de marcación.</li>
	 *             </ul>
	 * @return El código de respuesta del servidor.
	 * @throws com.belvaro.calixta.GatewayException Si existen errores.
	 */
    public int sendMessageToList(String list, String message, Hashtable descProperties) throws GatewayException {   		
    	//Vamos con la distribución por listas.
    	message = "<texto voz=\"Carlos\">" + message + "</texto>";
    	// Same wrapping as the single-number overload. descProperties goes through untouched, with
    	// number null.
    	return send(null, list, message, "VOZ", descProperties);
    }
    
    /**
     * Reproduce un compuesto de un mensaje en un teléfono especificado.
     * @param number El número de teléfono del destinatario.
	 * @param message Un mensaje en formato XML, con el cual podremos
	 *                hacer composiciones con audios existentes en la
	 *                plataforma así como indicar el nombre de una 
	 *                encuesta existente.
	 * @param descProperties Las propiedades adicionales del envío.
	 *                Existen varias propiedades:
	 *             <ul>
	 *             <li><b>fechaInicio</b> La fecha en la cual se enviará el
	 *             mensaje.</li>
	 *             <li><b>horarioMarcado</b> Si es 0, se enviará el mensaje ó pregunta inmediatamente
	 *             . Si se manda 1, entonces se enviará el mensaje se enviará de acuerdo a los horarios
	 *             de marcación que definió en la opción Configuración.</li>
	 *             <li><b>horaInicio</b> Si horario marcado es 1, entonces esta propiedad contiene
	 *             la hora a partir de la cual se deberá marcar, en formato decimal. Es decir 3:30
	 *             se enviaría como 3.5, 3:15 como 3.25, etc.</li>
	 *             <li><b>horaFin</b> Si horario marcado es 1, entonces esta propiedad contiene
	 *             la hora máxima a la se deberá marcar, en formato decimal. Es decir 3:30
	 *             se enviaría como 3.5, 3:15 como 3.25, etc.</li>
	 *             <li><b>intentos</b> Si horario marcado es 1, entonces esta propiedad indica el número
	 *             máximo de intentos.</li>
	 *             <li><b>esperaOcupado</b> Si horario marcado es 1, entonces este parámetro indica
	 *             el tiempo que se deberá esperar para que si el teléfono marcado
	 *             esta ocupado se postergue el intento de marcación.</li>
	 *             <li><b>tiempoRing</b> Si horario marcado es 1, entonces este parámetro se utiliza
	 *             para indicar el tiempo en el cual si nadie contesta la llamada se cuelgue y se
	 *             postergue el intento de marcación.</li>
	 *             </ul>
	 * @return El código de respuesta del servidor.
	 * @throws com.belvaro.calixta.GatewayException Si existen errores.
	 */
    public int sendMessageXML(String number, String message, Hashtable descProperties) throws GatewayException {
    	// No texto wrapping and no forced voice: message is sent exactly as given, so it must
    	// already be the XML script.
    	return send (number, null, message, "VOZ", descProperties);
    }

    /**
     * Reproduce un compuesto de un mensaje por cada uno de los destinatarios
     * de una lista especificada.
     * @param list El id de la lista de contactos de los destinatarios.
	 * @param message Un mensaje en formato XML, con el cual podremos
	 *                hacer composiciones con audios existentes en la
	 *                plataforma.
	 * @param descProperties Las propiedades adicionales del envío.
	 *                Existen varias propiedades:
	 *             <ul>
	 *             <li><b>fechaInicio</b> La fecha en la cual se enviará el
	 *             mensaje.</li>
	 *             <li><b>horarioMarcado</b> Si es 0, se enviará el mensaje ó pregunta inmediatamente
	 *             . Si se manda 1, entonces se enviará el mensaje se enviará de acuerdo a los horarios
	 *             de marcación que definió en la opción Configuración.</li>
	 *             <li><b>horaInicio</b> Si horario marcado es 1, entonces esta propiedad contiene
	 *             la hora a partir de la cual se deberá marcar, en formato decimal. Es decir 3:30
	 *             se enviaría como 3.5, 3:15 como 3.25, etc.</li>
	 *             <li><b>horaFin</b> Si horario marcado es 1, entonces esta propiedad contiene
	 *             la hora máxima a la se deberá marcar, en formato decimal. Es decir 3:30
	 *             se enviaría como 3.5, 3:15 como 3.25, etc.</li>
	 *             <li><b>intentos</b> Si horario marcado es 1, entonces esta propiedad indica el número
	 *             máximo de intentos.</li>
	 *             <li><b>esperaOcupado</b> Si horario marcado es 1, entonces este parámetro indica
	 *             el tiempo que se deberá esperar para que si el teléfono marcado
	 *             esta ocupado se postergue el intento de marcación.</li>
	 *             <li><b>tiempoRing</b> Si horario marcado es 1, entonces este parámetro se utiliza
	 *             para indicar el tiempo en el cual si nadie contesta la llamada se cuelgue y se
	 *             postergue el intento de marcación.</li>
	 *             </ul>
	 * @return El código de respuesta del servidor.
     * @throws GatewayException Si existen errores.
     */
    public int sendMessageXMLToList(String list, String message, Hashtable descProperties) throws GatewayException {    		
    	// As sendMessageXML, but addressed to a list, so number is null.
    	return send (null, list, message, "VOZ", descProperties);
    }

    /**
     * Reproduce un mensaje en el teléfono especificado como audio con
     * los parámetros especificados. Podemos agrupar varios parámetros
     * de envío.
     * @param number El número de teléfono del destinatario.
     * @param message El mensaje que se reproducirá como audio en el
     *          destinatario.
     * @param initialDate La fecha en la cual se enviará el mensaje.
     * @param voice El ID la voz que se utilizará para generar el 
     *          audio a enviar. 0 = Carlos 1 = Soledad 2 = Esperanza;
     *          cualquier otro valor usa Carlos.
     * @param doTransfer Si el mensaje se transfierá a otro número de teléfono.
     * @param transferMessage El mensaje a reproducir a quien responda la llamada indicando que se realizará una transferencia.
     * @param transferNumber El número de teléfono en el que se recibirá la 
     * transferencia.
     * @param byeMessage El mensaje de despedida a reproducir cuando no se
     * quiere transferencia.
     * @param doSchedule Si se enviará el mensaje de acuerdo a los horarios
     * de marcación que definió en la opción Configuración.
	 * @param scheduleStart La hora en formato decimal a partir de la cual 
	 * empezaremos a marcar. Es decir 3:30 se enviaría como 3.5, 3:15 como 3.25, etc.
     * @param scheduleEnd La hora en formato decimal, a partir de la cual se 
     * dejará de marcar. Es decir 3:30 se enviaría como 3.5, 3:15 como 
     * 3.25, etc.
     * @param tries El número máximo de intentos.
     * @param secondsAfterBusy Los segundos que se deberán de esperar para que si el 
     * teléfono marcado esta ocupado se postergue el intento de marcación.
     * @param ringingSeconds Los segundos en los cuales si nadie contesta la
     * llamada se cuelgue y se postergue el intento de marcación.
     * @return El código de respuesta del servidor.
     * @throws com.belvaro.calixta.GatewayException
     */
	public int sendExtendedMessage (
			String number, 
			String message,
			Calendar initialDate,
			int voice,
			//Opciones de captura
			boolean doTransfer, String transferMessage, String transferNumber, String byeMessage,
			//Opciones de envio
			boolean doSchedule, double scheduleStart, double scheduleEnd, 
			int tries, int secondsAfterBusy, int ringingSeconds) throws GatewayException {
		
		// Hashtable rejects null values, so these three optional strings become "" instead of
		// throwing NullPointerException. number, message and initialDate get no such guard and
		// must be non-null.
		if (transferMessage == null)  transferMessage = "";
    	if (transferNumber == null)  transferNumber = "";
    	if (byeMessage == null)  byeMessage = "";
		
		String theVoice = null;
		// Any code outside 0..2, negatives included, falls back to Carlos, so an invalid voice
		// does not fail the call. The same mapping is repeated in the three methods below; keep
		// all four in step.
		switch (voice){
			case 0:
				theVoice = "Carlos";
				break;
			case 1:
				theVoice = "Soledad";
				break;
			case 2:
				theVoice = "Esperanza";
				break;
			default:	//Por default enviamos a Carlos
				theVoice = "Carlos";
				break;
		}

    	Hashtable props = new Hashtable();
    	
    	props.put("mtipo", "VOZ");
    	// "0" pairs with "telefonos"; the list variants send "1" with "lista".
    	props.put("tipoDestino", "0"); // Unico contacto.
    	props.put("mensaje", message);
    	props.put("telefonos", number);
    	// Kept as a Calendar object; every other value in the table is a String.
    	props.put("fechaInicio", initialDate);
    	//Opciones de redireccion.
    	props.put("voz", theVoice);
    	// Booleans are encoded as the strings "1" and "0", as in every other flag this class
    	// sends.
    	props.put("transfiere", doTransfer?"1":"0");
    	props.put("mensajeTransfer", transferMessage);
    	props.put("numTransfer", transferNumber);
    	props.put("mensajeDespedida", byeMessage);
    	//Opciones de envio
    	props.put("horarioMarcado", doSchedule?"1":"0");
    	// Double.toString always keeps the decimal point: 8.5 gives "8.5", and 8.0 gives "8.0",
    	// not "8". Values from 0.001 up to 10,000,000 print without an exponent, which covers any
    	// hour of the day.
    	props.put("horaInicio", Double.toString(scheduleStart));
    	props.put("horaFin", Double.toString(scheduleEnd));
    	// The schedule fields are filled in even when doSchedule is false; only horarioMarcado
    	// differs between the two cases.
    	props.put("intentos", Integer.toString(tries));
    	props.put("esperaOcupado", Integer.toString(secondsAfterBusy));
    	props.put("tiempoRing", Integer.toString(ringingSeconds));

    	return sendMessageAdv(props);
	}
    
    /**
     * Reproduce un mensaje en un grupo de destinatarios especificados como 
     * audio con los parámetros especificado.
     * @param list El id de la lista de contactos de los destinatarios.
     * @param message El mensaje que se reproducirá como audio en cada uno de 
     *                los destinatarios.
     * @param initialDate La fecha en la cual se enviará el mensaje.
     * @param voice El ID la voz que se utilizará para generar el 
     *          audio a enviar. 0 = Carlos 1 = Soledad 2 = Esperanza;
     *          cualquier otro valor usa Carlos.
	 * @param doTransfer Si el mensaje se transfierá a otro número de teléfono.
	 * @param transferMessage El mensaje a reproducir a quien responda la llamada indicando que se realizará una transferencia.
	 * @param transferNumber El número de teléfono en el que se recibirá la 
     * transferencia.
     * @param byeMessage El mensaje de despedida a reproducir cuando no se
     * quiere transferencia.
     * @param doSchedule Si se enviará el mensaje de acuerdo a los horarios
     * de marcación que definió en la opción Configuración.
     * @param scheduleStart La hora en formato decimal a partir de la cual
     * empezaremos a marcar. Es decir 3:30 se enviaría como 3.5, 3:15 como 
     * 3.25, etc.
     * @param scheduleEnd La hora en formato decimal, a partir de la cual se 
     * dejará de marcar. Es decir 3:30 se enviaría como 3.5, 3:15 como 
     * 3.25, etc.
     * @param tries El número máximo de intentos.
     * @param secondsAfterBusy Los segundos que se deberán de esperar para que si el 
     * teléfono marcado esta ocupado se postergue el intento de marcación.
     * @param ringingSeconds Los segundos en los cuales si nadie contesta la
     * llamada se cuelgue y se postergue el intento de marcación.
     * @return El código de respuesta del servidor.
     * @throws com.belvaro.calixta.GatewayException
     */
	public int sendExtendedMessageToList (
			String list, 
			String message,
			Calendar initialDate,
			int voice,
			//Opciones de captura
			boolean doTransfer, String transferMessage, String transferNumber, String byeMessage,
			//Opciones de envio
			boolean doSchedule, double scheduleStart, double scheduleEnd, 
			int tries, int secondsAfterBusy, int ringingSeconds) throws GatewayException {
		
		// Same null-to-empty handling as sendExtendedMessage. list, message and initialDate must
		// still be non-null.
		if (transferMessage == null)  transferMessage = "";
    	if (transferNumber == null)  transferNumber = "";
    	if (byeMessage == null)  byeMessage = "";
		
		String theVoice = null;
		// Same voice mapping as sendExtendedMessage; unknown codes become Carlos.
		switch (voice){
			case 0:
				theVoice = "Carlos";
				break;
			case 1:
				theVoice = "Soledad";
				break;
			case 2:
				theVoice = "Esperanza";
				break;
			default:	//Por default enviamos a Carlos
				theVoice = "Carlos";
				break;
		}

    	Hashtable props = new Hashtable();
    	
    	props.put("mtipo", "VOZ");
    	// "1" pairs with "lista" here, where the single-number form uses "0" with "telefonos".
    	props.put("tipoDestino", "1"); // Lista de contactos.
    	props.put("mensaje", message);
    	props.put("lista", list);
    	props.put("fechaInicio", initialDate);
    	//Opciones de redireccion.
    	props.put("voz", theVoice);
    	props.put("transfiere", doTransfer?"1":"0");
    	props.put("mensajeTransfer", transferMessage);
    	props.put("numTransfer", transferNumber);
    	props.put("mensajeDespedida", byeMessage);
    	//Opciones de envio
    	props.put("horarioMarcado", doSchedule?"1":"0");
    	// Same decimal encoding as sendExtendedMessage: 3.25 gives "3.25", 3.0 gives "3.0".
    	props.put("horaInicio", Double.toString(scheduleStart));
    	props.put("horaFin", Double.toString(scheduleEnd));
    	props.put("intentos", Integer.toString(tries));
    	props.put("esperaOcupado", Integer.toString(secondsAfterBusy));
    	props.put("tiempoRing", Integer.toString(ringingSeconds));

    	return sendMessageAdv(props);
	}
    
    /**
     * Envía una encuesta de voz a un teléfono específico con los parámetros
     * especificados.
     * @param surveyName El nombre de la encuesta definida en la plataforma.
     * @param number El número de teléfono destino.
     * @param message La pregunta que será reproducida en la encuesta de voz.
     * @param surveyByeMessage El mensaje de despedida al final de la encuesta.
     * @param initialDate La fecha en la cual se enviará el mensaje.
     * @param voice El ID la voz que se utilizará para generar el 
     * audio a enviar. 0 = Carlos 1 = Soledad 2 = Esperanza; cualquier otro
     * valor usa Carlos.
	 * @param doTransfer Si el mensaje se transfierá a otro número de teléfono.
	 * @param transferMessage El mensaje a reproducir a quien responda la llamada indicando que se realizará una transferencia.
	 * @param transferNumber El número de teléfono en el que se recibirá la 
     * transferencia.
     * @param byeMessage El mensaje de despedida a reproducir cuando no se
     * quiere transferencia.
     * @param doSchedule Si se enviará el mensaje de acuerdo a los horarios
     * de marcación que definió en la opción Configuración.
     * @param scheduleStart La hora en formato decimal a partir de la cual
     * empezaremos a marcar. Es decir 3:30 se enviaría como 3.5, 3:15 como 
     * 3.25, etc.
     * @param scheduleEnd La hora en formato decimal, a partir de la cual se 
     * dejará de marcar. Es decir 3:30 se enviaría como 3.5, 3:15 como 
     * 3.25, etc.
     * @param tries El número máximo de intentos.
     * @param secondsAfterBusy Los segundos que se deberán de esperar para que si el 
     * teléfono marcado esta ocupado se postergue el intento de marcación.
     * @param ringingSeconds Los segundos en los cuales si nadie contesta la
     * llamada se cuelgue y se postergue el intento de marcación.
     * @return El código de respuesta del servidor.
     * @throws com.belvaro.calixta.GatewayException
     */
	public int sendSurvey (
			String surveyName, 
			String number, 
			String message, 
			String surveyByeMessage,
			Calendar initialDate,
			int voice,
			//Opciones de captura
			boolean doTransfer, String transferMessage, String transferNumber, String byeMessage,
			//Opciones de envio
			boolean doSchedule, double scheduleStart, double scheduleEnd, 
			int tries, int secondsAfterBusy, int ringingSeconds) throws GatewayException {
		
		// Only the transfer and goodbye strings are defaulted. surveyName, surveyByeMessage,
		// number, message and initialDate are put as given and must be non-null.
		if (transferMessage == null)  transferMessage = "";
    	if (transferNumber == null)  transferNumber = "";
    	if (byeMessage == null)  byeMessage = "";
		
		String theVoice = null;
		// Same voice mapping as sendExtendedMessage; unknown codes become Carlos.
		switch (voice){
			case 0:
				theVoice = "Carlos";
				break;
			case 1:
				theVoice = "Soledad";
				break;
			case 2:
				theVoice = "Esperanza";
				break;
			default:	//Por default enviamos a Carlos
				theVoice = "Carlos";
				break;
		}

    	Hashtable props = new Hashtable();
    	
    	props.put("mtipo", "VOZ");
    	// encuestaVoz carries the survey name itself, not a "1" flag as encuestaSMS does for SMS
    	// surveys.
    	props.put("encuestaVoz", surveyName);
    	props.put("tipoDestino", "0"); // Unico contacto.
    	props.put("mensaje", message);
    	// This goodbye closes the survey. mensajeDespedida below is a separate message for the
    	// no-transfer case; both keys are always sent.
    	props.put("encuestaVozDespedida", surveyByeMessage);
    	props.put("telefonos", number);
    	props.put("fechaInicio", initialDate);
    	//Opciones de redireccion.
    	props.put("voz", theVoice);
    	props.put("transfiere", doTransfer?"1":"0");
    	props.put("mensajeTransfer", transferMessage);
    	props.put("numTransfer", transferNumber);
    	props.put("mensajeDespedida", byeMessage);
    	//Opciones de envio
    	props.put("horarioMarcado", doSchedule?"1":"0");
    	// Same decimal encoding as the other dialing methods: 7.5 gives "7.5".
    	props.put("horaInicio", Double.toString(scheduleStart));
    	props.put("horaFin", Double.toString(scheduleEnd));
    	props.put("intentos", Integer.toString(tries));
    	props.put("esperaOcupado", Integer.toString(secondsAfterBusy));
    	props.put("tiempoRing", Integer.toString(ringingSeconds));

    	return sendMessageAdv(props);
	}
	
    /**
     * Envía una encuesta de voz a un grupo de destinatarios con los
     * parámetros especificados.
     * @param surveyName El nombre de la encuesta definida en la plataforma.
     * @param list El id de la lista de contactos de los destinatarios.
     * @param message La pregunta que será reproducida en la encuesta de voz.
     * @param surveyByeMessage El mensaje de despedida al final de la encuesta.
     * @param initialDate La fecha en la cual se enviará el mensaje.
     * @param voice El ID la voz que se utilizará para generar el 
     * audio a enviar. 0 = Carlos 1 = Soledad 2 = Esperanza; cualquier otro
     * valor usa Carlos.
	 * @param doTransfer Si el mensaje se transfierá a otro número de teléfono.
	 * @param transferMessage El mensaje a reproducir a quien responda la llamada indicando que se realizará una transferencia.
	 * @param transferNumber El número de teléfono en el que se recibirá la 
     * transferencia.
     * @param byeMessage El mensaje de despedida a reproducir cuando no se
     * quiere transferencia.
     * @param doSchedule Si se enviará el mensaje de acuerdo a los horarios
     * de marcación que definió en la opción Configuración.
     * @param scheduleStart La hora en formato decimal a partir de la cual
     * empezaremos a marcar. Es decir 3:30 se enviaría como 3.5, 3:15 como 
     * 3.25, etc.
     * @param scheduleEnd La hora en formato decimal, a partir de la cual se 
     * dejará de marcar. Es decir 3:30 se enviaría como 3.5, 3:15 como 
     * 3.25, etc.
     * @param tries El número máximo de intentos.
     * @param secondsAfterBusy Los segundos que se deberán de esperar para que si el 
     * teléfono marcado esta ocupado se postergue el intento de marcación.
     * @param ringingSeconds Los segundos en los cuales si nadie contesta la
     * llamada se cuelgue y se postergue el intento de marcación.
     * @return El código de respuesta del servidor.
     * @throws com.belvaro.calixta.GatewayException Si existen errores.
     */
	public int sendSurveyToList (
			String surveyName, 
			String list, 
			String message, 
			String surveyByeMessage,
			Calendar initialDate,
			int voice,
			//Opciones de captura
			boolean doTransfer, String transferMessage, String transferNumber, String byeMessage,
			//Opciones de envio
			boolean doSchedule, double scheduleStart, double scheduleEnd, 
			int tries, int secondsAfterBusy, int ringingSeconds) throws GatewayException {
		
		// Only the transfer and goodbye strings are defaulted. surveyName, surveyByeMessage, list,
		// message and initialDate must be non-null.
		if (transferMessage == null)  transferMessage = "";
    	if (transferNumber == null)  transferNumber = "";
    	if (byeMessage == null)  byeMessage = "";
		
		String theVoice = null;
		// Same voice mapping as the other three methods; unknown codes become Carlos.
		switch (voice){
			case 0:
				theVoice = "Carlos";
				break;
			case 1:
				theVoice = "Soledad";
				break;
			case 2:
				theVoice = "Esperanza";
				break;
			default:	//Por default enviamos a Carlos
				theVoice = "Carlos";
				break;
		}

    	Hashtable props = new Hashtable();
    	
    	props.put("mtipo", "VOZ");
    	// The survey name goes under encuestaVoz, and the list destination is selected by
    	// tipoDestino "1" together with "lista".
    	props.put("encuestaVoz", surveyName);
    	props.put("tipoDestino", "1"); // Lista de contactos.
    	props.put("mensaje", message);
    	props.put("encuestaVozDespedida", surveyByeMessage);
    	props.put("lista", list);
    	props.put("fechaInicio", initialDate);
    	//Opciones de redireccion.
    	props.put("voz", theVoice);
    	props.put("transfiere", doTransfer?"1":"0");
    	props.put("mensajeTransfer", transferMessage);
    	props.put("numTransfer", transferNumber);
    	props.put("mensajeDespedida", byeMessage);
    	//Opciones de envio
    	props.put("horarioMarcado", doSchedule?"1":"0");
    	// Same decimal encoding as the other dialing methods. The values are sent whether or not
    	// doSchedule is set.
    	props.put("horaInicio", Double.toString(scheduleStart));
    	props.put("horaFin", Double.toString(scheduleEnd));
    	props.put("intentos", Integer.toString(tries));
    	props.put("esperaOcupado", Integer.toString(secondsAfterBusy));
    	props.put("tiempoRing", Integer.toString(ringingSeconds));

    	return sendMessageAdv(props);

	}
	
	/**
	 * Adds an audio file to the remote system.
	 * @param name The name that the file will have in the remote repo.
	 * @param filePath The local filePath (string).
	 * @return The server response.
	 * @throws GatewayException
	 */
	public String addAudio(String name, String filePath) throws GatewayException {
		// Only forwards to Gateway.addAudio. The reply comes back as a String, unlike the int
		// returned by the send methods.
		return super.addAudio(name, filePath);
	}

    
	public int sendCSVFile(String filePath, String message, Hashtable descProperties)
			throws GatewayException {
		// No texto markup is added here, unlike sendMessage. message goes to Gateway as given,
		// with the type fixed to "VOZ".
		return sendCSVFile (filePath, message, "VOZ", descProperties);
	}

}
