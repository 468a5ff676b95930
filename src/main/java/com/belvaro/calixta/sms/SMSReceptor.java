package com.belvaro.calixta.sms;

import com.belvaro.calixta.GatewayException;
import com.belvaro.calixta.Utils;

import java.io.IOException;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Esta clase sirve para utilizar el API manejador de mensajes IN para el 
 * envio de mensajes SMS.
 * Utilizando esta clase podemos consultar los mensajes que hemos recibido de
 * manera asincrona.
 * 
 * Como registrarnos y procesar los mensajes.
 * <pre>
 * SMSReceptor rec = new SMSReceptor();
 * rec.register(new SMSListenerI(){
 * 	public void newMessage(String source, String msg, java.util.Date date, Integer idEnvio){
 *   System.out.println("Nuevo Mensaje(" + source + "): " + msg + " @" + date);
 * 	}
 * });
 * </pre>
 * 
 * Finalizar la recepcion de mensajes. Despues de este llamado no seran mas
 * procesados mensajes.
 * <pre>
 * 	rec.stopSMSCheck();
 * </pre>
 *
 */
public class SMSReceptor extends Thread {

	private SMSListenerI listener = null;
	/**
	 * Poll interval in milliseconds. startSMSCheck overwrites it before the thread starts.
	 */
	private long time = 10000;
	private ResourceBundle rb;
	private String url;
	/**
	 * Connection timeout in seconds. A missing or non-numeric calixta.remoteserver.timeout leaves
	 * 0, which HttpClient treats as no timeout.
	 */
	private int timeout = 0;
	private volatile boolean stop = false;
	
	public SMSReceptor (){
		// ResourceBundle.getString throws MissingResourceException for absent keys, so a bad
		// server config fails here rather than on the first poll.
		rb = ResourceBundle.getBundle ("CalixtaConfig");
	    
		url = new StringBuffer().
					append(rb.getString("calixta.remoteserver.protocol")).
					append("://").
					append(rb.getString("calixta.remoteserver.url")).
					append(":").
					append(rb.getString("calixta.remoteserver.port")).
					append("/Controller.php/__a/sms.remote.getlastmessages.sa").toString();
		
	    try {
	    	timeout = Integer.parseInt(rb.getString("calixta.remoteserver.timeout"));
	    }catch (Exception e){
	    	timeout = 0;
	    }
	}
	
	public void register (SMSListenerI listener){
		this.listener = listener;
	}
	
	/**
	 * Comienza con la comprobacion de mensajes SMS cada 10 segundos.
	 * @throws com.belvaro.calixta.GatewayException si se presentaron errores.
	 */
	public void startSMSCheck () throws GatewayException {
		startSMSCheck (10000);
	}
	
	/**
	 * Comienza con la comprobacion de mensajes SMS periodicamente
	 * @param time La cantidad de tiempo entre una comprobacion y la siguiente.
	 * @throws com.belvaro.calixta.GatewayException si se presentaron errores.
	 */
	public void startSMSCheck (long time) throws GatewayException {
		if (listener == null){
			throw new GatewayException ("Debe registrar un objeto listener.");
		}
		this.time = time;
		// Thread.start runs only once, so a second startSMSCheck on the same receptor throws
		// IllegalThreadStateException.
		start ();
	}
	
	/**
	 * Detiene la programacion de la comprobacion de mensajes.
	 */
	public void stopSMSCheck (){
		// This only sets the flag. A poll in progress and the current sleep still finish, so the
		// thread exits up to one interval later.
		stop = true;
	}
	
	public void run (){
		try {
			// A failed poll, such as a non-200 status, a malformed message line or a listener
			// that throws, is printed and the next poll follows after the usual interval.
			while (!stop){
				try {
					getMessages ();
				}catch (Exception e){
					e.printStackTrace();
				}
				sleep (time);
			}
		}catch (InterruptedException e){
			e.printStackTrace();
		}catch (Throwable e){
			e.printStackTrace();
		}
	}

	/**
	 * Consulta los mensajes recibidos en la plataforma y los procesa.
	 * @throws GatewayException si existe algun error.
	 */
    public void getMessages() throws GatewayException {
    	
        String resp = null;
        
        HttpClient client = new HttpClient ();
        
        // Configuramos las propiedades del control de error
        client.getParams().setParameter (HttpConnectionParams.CONNECTION_TIMEOUT, new Integer(timeout*1000));

        GetMethod method = new GetMethod (url);
        
        // Configuramos las propiedades del control de transporte
        method.getParams().setParameter (HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
        
        String clienteId = rb.getString ("calixta.clientid");
        String encpwd = rb.getString ("calixta.password");
        String email = rb.getString ("calixta.user");

        // id lies in 0..99999999. It is sent in clear as "id" and also feeds the lock, together
        // with its HashUtil string and the client id.
        long id = Math.round(Math.random() * 99999999l);
        String key = HashUtil.SHA1AsString(id+"");
        String seed = id + key + clienteId;
        String lock = Utils.genLock(seed);

        NameValuePair[] params = {
                new NameValuePair("cte", clienteId),
                new NameValuePair("id", id+""),
                new NameValuePair("lock", lock),
                new NameValuePair("encpwd", encpwd),
                new NameValuePair("campos", 4+""),
                new NameValuePair("email", email)
        };

        method.setQueryString (params);
        
        try {
             // Ejecutamos el metodo
             int statusCode = client.executeMethod( method );
             
             if( statusCode != HttpStatus.SC_OK ) {
            	throw new GatewayException ("No fué posible establecer la conexión con el Gateway " + statusCode);
             }
             
             byte[] responseBody = method.getResponseBody();
             resp = new String (responseBody);
             
             // This only checks that "OK" appears somewhere in the body; the parsing below drops
             // the first 3 characters.
             if (resp.indexOf("OK") == -1){
            	 throw new GatewayException ("No fué posible consultar los mensajes. " + resp);
             }

        }catch( HttpException e ) {
             System.err.println( "Violación al protocolo: " + e.getMessage() );
             e.printStackTrace();
        }catch( IOException e ) {
             System.err.println( "Error del protocolo de transporte: " + e.getMessage());
             e.printStackTrace();
        }finally{
            method.releaseConnection();
        }
        
        // HTTP and I/O failures are only logged above and leave resp null, so this poll is skipped
        // quietly. A non-200 status or a missing OK throws to the caller instead.
        if (resp == null){
        	return;
        }
        
        resp = resp.trim();
        // Una respuesta sin mensajes puede no tener nada despues del prefijo
        resp = resp.length() > 3 ? resp.substring (3, resp.length()) : "";
        
        if (resp.equalsIgnoreCase("")){
        	return;
        }
        
        // Lines are separated by CRLF. Each line is text|timestamp|idEnvio, with an optional
        // fourth field for the source.
        String [] tokens = resp.split("\r\n");
        for (int i=0; i<tokens.length; i ++){
        	String token = tokens[i];
        	String [] messageProps = token.split("\\|");
        	// A line with fewer than three fields throws ArrayIndexOutOfBoundsException, which
        	// ends this poll.
        	double ts = Double.parseDouble(messageProps[1]);
        	
        	// Prefixing "0" lets an empty id field parse: "" becomes "0", then 0, then null below.
        	// "57" becomes "057", then 57.
        	int idEnvio = Integer.parseInt(new StringBuffer().append("0").append(messageProps[2]).toString());
        	Integer iIdEnvio = null;
        	if( idEnvio > 0 ){
        		iIdEnvio = new Integer(idEnvio);
        	}

            // Field 3 is the source and field 0 the text, in the order newMessage takes them. A
            // missing source is passed as "".
            listener.newMessage(messageProps.length >= 4?messageProps[3]:"", messageProps[0], new Date(Utils.doubleToTime (ts)), iIdEnvio);
        }

    }
    
}
