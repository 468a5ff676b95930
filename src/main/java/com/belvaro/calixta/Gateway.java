/*
 * Abstract base for a client of a remote SMS and voice gateway; subclasses supply sendMessage and
 * sendMessageToList. The constructors build three credential pairs (cte, encpwd, email), and each
 * request method places them after its own fixed pairs. Requests go out through Utils as arrays of
 * NameValuePair, and the host settings given to the six-argument constructor are passed to Utils.
 * Send-style responses count as success when they contain "OK", and the integer after it is
 * returned. getSaldos and getResultFile parse their responses field by field.
 */
package com.belvaro.calixta;

import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.httpclient.NameValuePair;

abstract public class Gateway
{
	/**
	 * Service codes numbered 0 to 7; getSaldos treats code 0 differently from all the others.
	 */
	final int   SERVICIO_DINERO             = 0;
	final int   SERVICIO_SMS		        = 1;
	final int   SERVICIO_MIN_ZONA_PLUS      = 2;
	final int   SERVICIO_MIN_ZONA_A         = 3;
	final int   SERVICIO_MIN_ZONA_B         = 4;
	final int   SERVICIO_MIN_ZONA_C         = 5;
	final int   SERVICIO_MIN_CELULARNAL	    = 6;
	final int   SERVICIO_MIN_UNIVERSAL	    = 7;
    /**
     * Stays null after the no-argument constructor; every request method then checks for null and
     * sends no credential pairs.
     */
    NameValuePair[] baseParams; 
    String protocol = null;
    String host = null;
    int port = 0;

	public Gateway(){
	}
	
	public Gateway(String idCliente, String encpwd, String email){
		baseParams = new NameValuePair[3];
		baseParams[0] = new NameValuePair("cte", idCliente);
		baseParams[1] = new NameValuePair("encpwd", encpwd);
		baseParams[2] = new NameValuePair("email", email);
	}

    public Gateway(String idCliente, String encpwd, String email, String protocol, String host, int port){
		baseParams = new NameValuePair[3];
		baseParams[0] = new NameValuePair("cte", idCliente);
		baseParams[1] = new NameValuePair("encpwd", encpwd);
		baseParams[2] = new NameValuePair("email", email);
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        // Utils gets connection settings only when a host is given; with a null host it keeps
        // whatever settings it already had.
        if(this.host != null){
            Utils.setCnnParams(protocol, host, port);
        }
    }
    
	abstract public int sendMessage(String telefono, String mensaje) 
         throws GatewayException;
    
    abstract public int sendMessageToList(String nomLista, String mensaje)
             throws GatewayException;

    /**
     * Expects "OK|" and then CRLF-separated lines of "code,amount,third". For code 0 the third
     * field is added to the amount, so "0,10.5,4.5" yields a Saldo of 15.0. For any other code the
     * third field is an expiry in the timeToDouble scale, and the line is kept only if that expiry
     * is after now and the amount is above zero. Lines whose amount is zero or below are dropped.
     * A response that does not start with "OK|" raises GatewayException carrying the response
     * text.
     */
    public Collection getSaldos() throws GatewayException
    {
        String response = Utils.sendHttpRequest("sms.remote.getsaldo.sa", baseParams);
        
		// The current time is converted with the same Utils scale as the expiry field, so the
		// comparison below is like for like.
		long time = Calendar.getInstance().getTimeInMillis();
        double dTime = Utils.timeToDouble(time);
        Vector saldos = new Vector();
		// The length check means a bare "OK|" with nothing after it counts as failure and reaches
		// the throw.
		if(response.length() > 3 && response.substring(0,3).equals("OK|"))
		{
			// Drops the first five characters, so the "OK|" prefix and the next two characters are
			// skipped before the lines are split.
			response = response.substring(5);
			String[] renglones = response.split("\r\n");
			for(int i = 0; i < renglones.length; i++){
				String[] detalles = renglones[i].split(",");
				if(detalles[0].equals("0")){
					double monto = Double.parseDouble(detalles[1]) + Double.parseDouble(detalles[2]); 
					if(monto > 0)
					{
						Saldo saldo = new Saldo(Integer.parseInt(detalles[0]), monto);
						saldos.add(saldo);
					}
				}
				else{
					double vencimiento = Double.parseDouble(detalles[2]);
					if(vencimiento > dTime)
					{
						double monto = Double.parseDouble(detalles[1]);
						if(monto > 0)
						{
							Saldo saldo = new Saldo(Integer.parseInt(detalles[0]), monto);
							saldos.add(saldo);
						}
					}
				}
			}
			return saldos;
        }
        throw new GatewayException("Error al obtener los saldos: " + response);
    }

    /**
     * Same as the five-argument send with no extra properties, so only establishHourRange=1 is
     * added.
     */
    protected int send(String number, String list, String message, String mtipo) throws GatewayException
    {
        return send(number, list, message, mtipo, null);
    }

    /**
     * The array holds msg, numtel, lista and mtipo, then the base credentials, then every caller
     * property. The caller's Hashtable is the object that gets changed: mergeProps puts
     * establishHourRange=1 into it, replacing any value it held. The id is read from three
     * characters past where "OK" starts, so "OK|57" returns 57. A response with no "OK" raises
     * GatewayException with the text appended.
     */
    protected int send(String number, String list, String message, String mtipo, Hashtable descProperties) throws GatewayException
    {
        if(descProperties == null)
            descProperties = new Hashtable();

        // The size is the 4 fixed pairs, the base pairs, the caller's pairs and 1 slot for the
        // "establishHourRange" pair that mergeProps adds when the caller's table lacks it. For
        // example, 4 + 3 + 2 + 1 = 10.
        NameValuePair[] params = new NameValuePair[ 4 + (baseParams == null ? 0 : baseParams.length) + descProperties.size() + (descProperties.containsKey("establishHourRange") ? 0 : 1)];
        params[0] = new NameValuePair("msg", message);   
        params[1] = new NameValuePair("numtel", number);
        params[2] = new NameValuePair("lista", list);
        params[3] = new NameValuePair("mtipo", mtipo);

        if(baseParams != null)
            System.arraycopy(baseParams, 0, params, 4, baseParams.length);

        // The offset is the first free slot after the fixed and base pairs; mergeProps fills from
        // there to the array's end.
        mergeProps(params, 4 + (baseParams == null ? 0 : baseParams.length), descProperties);

        String response = Utils.sendHttpRequest("sms.send.remote.sa", params);

        // Any response that contains "OK" anywhere passes this test; a non-numeric tail after it
        // makes parseInt throw NumberFormatException.
        if(response.indexOf("OK") == -1)
            throw new GatewayException("No fué posible entregar el mensaje. " + response);
        else
            return Integer.parseInt(response.substring(response.indexOf("OK") + 3));
    }

    /**
     * Sends a reply pairing cadena with mensaje under the "smsi.sendresponse.remote" action.
     * Unlike send, it returns nothing: success means only that the response contains "OK", and
     * otherwise it throws.
     */
    public void sendRespuesta(String cadena, String mensaje) throws GatewayException
    {
        NameValuePair[] params = new NameValuePair[ 2 + (baseParams == null? 0 : baseParams.length)];
        params[0] = new NameValuePair("cadena", cadena);
        params[1] = new NameValuePair("mensaje", mensaje);

        if(baseParams != null)
            System.arraycopy(baseParams, 0, params, 2, baseParams.length);

        String response = Utils.sendHttpRequest("smsi.sendresponse.remote", params);

        if(response.indexOf("OK") == -1)
            throw new GatewayException("No fué posible entregar la respuesta." + response);
    }
    
    /**
     * Adds establishHourRange=1 before enumerating, so the table's size matches the slots the
     * callers reserved: one extra when the key was absent, none when it was present. Pairs are
     * written in the Hashtable's enumeration order, which is not the order of insertion. Keys and
     * values are cast to String, so any other type makes this throw ClassCastException.
     */
    private void mergeProps(NameValuePair[] params, int offset, Hashtable descProperties)
    {
        descProperties.put("establishHourRange", "1");
        Enumeration keys = descProperties.keys();
        int i = 0;
        while(keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            params[i + offset] = new NameValuePair(key, (String)descProperties.get(key));
            i++;
        }
    }

    /**
     * Same as the four-argument form with no extra properties.
     */
    protected int sendCSVFile(String filePath, String message, String mtipo) throws GatewayException
    {
        return sendCSVFile(filePath, message, mtipo, null);
    }

    /**
     * Uploads the file at filePath together with mensaje, mtipo, tipoDestino=2, the credentials
     * and the merged properties, all sent to the full URL built for "sms.extsend.remote.sa". A
     * null response and a response with no "OK" both raise GatewayException. On success the id is
     * parsed from three characters past "OK", as in send.
     */
    protected int sendCSVFile(String filePath, String message, String mtipo, Hashtable descProperties) throws GatewayException
    {
        if(descProperties == null)
            descProperties = new Hashtable();

        // The size is the 3 fixed pairs, the base pairs, the caller's pairs and 1 slot for the
        // pair added by mergeProps, unless the caller's table already holds it.
        NameValuePair[] params = new NameValuePair[ 3 + (baseParams == null ? 0 : baseParams.length) + descProperties.size() + (descProperties.containsKey("establishHourRange") ? 0 : 1)];
        params[0] = new NameValuePair("mensaje", message);
        params[1] = new NameValuePair("mtipo", mtipo);
        params[2] = new NameValuePair("tipoDestino", "2");

        if(baseParams != null)
            System.arraycopy(baseParams, 0, params, 3, baseParams.length);

        mergeProps(params, 3 + (baseParams == null ? 0 : baseParams.length), descProperties);

        String response = Utils.sendFileRequest(Utils.getGatewayUrl("sms.extsend.remote.sa"), params, filePath);

        if( response == null || (response.indexOf("OK") == -1)) throw new GatewayException("No fué posible programar el envío. " + (response == null ? "No se obtuvo respuesta" : response));
        else return Integer.parseInt(response.substring(response.indexOf("OK") + 3));
    }

    protected int sendCSV(String csv, String message, String mtipo) throws GatewayException
    {
        return sendCSV(csv, message, mtipo, null);
    }

    /**
     * Builds the same pairs as sendCSVFile, but passes the CSV content itself as a string, and
     * Utils sends it as a file.
     */
    protected int sendCSV(String csv, String message, String mtipo, Hashtable descProperties) throws GatewayException
    {
        if(descProperties == null) descProperties = new Hashtable();

        NameValuePair[] params = new NameValuePair[ 3 + (baseParams == null ? 0 : baseParams.length) + descProperties.size() + (descProperties.containsKey("establishHourRange") ? 0 : 1)];
        params[0] = new NameValuePair("mensaje", message);
        params[1] = new NameValuePair("mtipo", mtipo);
        params[2] = new NameValuePair("tipoDestino", "2");

        if(baseParams != null) System.arraycopy(baseParams, 0, params, 3, baseParams.length);

        mergeProps(params, 3 + (baseParams == null ? 0 : baseParams.length), descProperties);

        String response = Utils.sendStrAsFileRequest(Utils.getGatewayUrl("sms.extsend.remote.sa"), params, csv);

        if(response.indexOf("OK") == -1) throw new GatewayException("No fué posible programar el envío. " + response);
        else return Integer.parseInt(response.substring(response.indexOf("OK") + 3));
    }

    /**
     * Uploads the file under the form field "archivoAudio" with desc and the credentials. The raw
     * response text is returned unchecked, so the caller must detect success or failure itself.
     */
    protected String addAudio(String desc, String filePath) throws GatewayException
    {
        NameValuePair[] params = new NameValuePair[ 1 + (baseParams == null ? 0 : baseParams.length)];
        
        params[0] = new NameValuePair("desc", desc);
        if(baseParams != null) System.arraycopy(baseParams, 0, params, 1, baseParams.length);

        return Utils.sendFileRequest(Utils.getGatewayUrl("sms.audio.add.remote"), filePath, "archivoAudio", params);
    } 
    
    /**
     * Copies named entries from props into 22 fixed pairs, several under different wire names:
     * telefonos goes out as destino, horarioMarcado as establishHourRange and esperaOcupado as
     * delayOcupado. A missing key gives a null value for its pair. A non-String value, or a
     * fechaInicio that is not a Calendar, makes a cast throw ClassCastException.
     */
    public int sendMessageAdv(Hashtable props) throws GatewayException
    {
        // Procesado de fecha:

        Calendar initialDate = (Calendar) props.get("fechaInicio");
        // Without fechaInicio the current moment is used. The text is day/month/year/hour/minute
        // with no zero padding, and the month is shifted by one because Calendar counts from zero,
        // so the 5th of March at 9:07 gives "5/3/<year>/9/7".
        if(initialDate == null) initialDate = Calendar.getInstance();
        String fechaInicio = initialDate.get(Calendar.DAY_OF_MONTH) + "/" +
                             (initialDate.get(Calendar.MONTH) + 1) + "/" +
                             initialDate.get(Calendar.YEAR) + "/" +
                             initialDate.get(Calendar.HOUR_OF_DAY) + "/" +
                             initialDate.get(Calendar.MINUTE);

		// The credentials start at index 22, straight after the 21 fixed indexes.
		NameValuePair[] params = new NameValuePair[ 22 + (baseParams == null ? 0 : baseParams.length)];
        
	    params[0] = new NameValuePair("mtipo", (String) props.get("mtipo"));
	    params[1] = new NameValuePair("mensaje", (String) props.get("mensaje"));
	    params[2] = new NameValuePair("tipoDestino", (String) props.get("tipoDestino"));
	    params[3] = new NameValuePair("destino", (String) props.get("telefonos"));
	    params[4] = new NameValuePair("lista", (String) props.get("lista"));
	    params[5] = new NameValuePair("fechaInicio", fechaInicio);
	    params[6] = new NameValuePair("flash", (String) props.get("flash"));
	    params[7] = new NameValuePair("mensajeAd1", (String) props.get("encuestaGracias"));
	    params[8] = new NameValuePair("reenviarResp", (String) props.get("reenviarResp"));
        params[9] = new NameValuePair("voz", (String) props.get("voz"));
	    params[10] = new NameValuePair("nombreEncuesta", (String) props.get("encuestaVoz"));
	    params[11] = new NameValuePair("msjEncVozBye", (String) props.get("encuestaVozDespedida"));
	    params[12] = new NameValuePair("doTransfer", (String) props.get("transfiere"));
	    params[13] = new NameValuePair("mensajeTransf", (String) props.get("mensajeTransfer"));
	    params[14] = new NameValuePair("numTransfer", (String) props.get("numTransfer"));
	    params[15] = new NameValuePair("mensajeDespedida", (String) props.get("mensajeDespedida"));
        params[16] = new NameValuePair("establishHourRange", (String) props.get("horarioMarcado"));
	    params[17] = new NameValuePair("horaInicio", (String) props.get("horaInicio"));
	    params[18] = new NameValuePair("horaFin", (String) props.get("horaFin"));
	    params[19] = new NameValuePair("intentos", (String) props.get("intentos"));
	    params[20] = new NameValuePair("delayOcupado", (String) props.get("esperaOcupado"));
	    params[21] = new NameValuePair("tiempoRing", (String) props.get("tiempoRing"));

        if(baseParams != null)
            System.arraycopy(baseParams, 0, params, 22, baseParams.length);

        String action = "sms.extsend.remote.sa";
        String encuestaSMS = (String) props.get("encuestaSMS");
        // Only the exact string "1" switches to the SMS survey action; null or any other value
        // keeps the plain send action.
        if("1".equals(encuestaSMS)) action = "encsms.extsend.remote.sa";

        String response = Utils.sendHttpRequest(action, params);
        if(response.indexOf("OK") == -1)
            throw new GatewayException("No fue posible entregar el mensaje. " + response);
        else
            return Integer.parseInt(response.substring(response.indexOf("OK") + 3));
    }

    /**
     * Returns true when a full or partial result file was downloaded, and false when the server
     * answered ERROR with code 100.
     */
    public boolean getResultFile(int idEnvio, String filePath) throws GatewayException
    {
        return getResultFile(idEnvio, filePath, false, false) != 0;
    }

    /**
     * Asks for the result URL; forceGen and parcial are "1" when their flag is set and empty
     * otherwise. "ERROR|100" returns 0, and any other ERROR throws with the full response.
     * "OK|url" downloads that URL into filePath with the credentials. It then returns 2 when the
     * URL contains "/parcial/1/" and 1 otherwise, and any other first field throws.
     */
    public int getResultFile(int idEnvio, String filePath, boolean parcial, boolean regenerate) throws GatewayException
    {
        NameValuePair[] params = new NameValuePair[ 3 + (baseParams == null ? 0 : baseParams.length)];
        params[0] = new NameValuePair("idEnvio", ""+idEnvio);
        params[1] = new NameValuePair("forceGen", ((regenerate? "1" : "")));
        params[2] = new NameValuePair("parcial", (parcial? "1" : ""));
        
        if(baseParams != null)
            System.arraycopy(baseParams, 0, params, 3, baseParams.length);

        String url = null;
        String response = Utils.sendHttpRequest("calixta.remote.result.url", params);
        // The pipe is escaped because split takes a regular expression, in which a bare "|" would
        // match the empty string.
        String[] campos = response.split("\\|");

        // ERROR is matched ignoring case, but OK further down must match exactly after trimming.
        if(campos[0].trim().equalsIgnoreCase("ERROR")){
            if(campos[1].equals("100"))
                return 0;
            else
                throw new GatewayException(response);
        }
        else if(campos[0].trim().equals("OK")){
            url = campos[1].trim();
            Utils.sendHttpRequestToFile(url, baseParams, filePath);
            if(url.indexOf("/parcial/1/") > -1)
                return 2;
            else
                return 1;
        }
        else{
            throw new GatewayException("Respuesta inesperada.");
        }
    }
}
