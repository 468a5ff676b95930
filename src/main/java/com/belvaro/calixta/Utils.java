/*
 * Builds and sends HTTP requests to a remote gateway with Apache Commons HttpClient, and converts
 * between epoch milliseconds and day-number timestamps. Every POST helper passes its caller's
 * parameters through getParams first. getParams adds the client id, password and email, taken from
 * the caller or the CalixtaConfig bundle, plus a random id and a lock derived from it.
 * sendGetRequest sends its parameters unchanged. The gateway base URL comes from setCnnParams when
 * set, otherwise from bundle keys, and the connect timeout is re-read from the bundle for each
 * request.
 */
package com.belvaro.calixta;

import com.belvaro.calixta.sms.HashUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
 * M&eacute;todos generales de Calixta
 */
public class Utils {
	/**
	 * Filled once by createResourceBundle and then shared by every static method that reads
	 * configuration keys.
	 */
	private static ResourceBundle rb;
	
	/**
	 * Hashes seed with HashUtil and rotates the hash string left by half its length, rounding up
	 * for odd lengths. Example: a five-character hash "abcde" gives pos 3 and returns "deabc".
	 */
	public static String genLock(String seed){
		String lockString = HashUtil.SHA1AsString(seed);
		int pos = (lockString.length()%2) > 0 ? (lockString.length()+1)/2:lockString.length()/2;
		
		lockString = lockString.substring(pos) + lockString.substring(0, pos);
		
		return lockString;
	}
	
	public static long doubleToTime(double number){
		long dias = (long)number;
		// The integer part counts days and the fraction is a fraction of a day. Day 25569 maps to
		// epoch millisecond 0, and the fraction is rounded to whole seconds. Example: 25569.5
		// gives 43,200,000 ms before the zone offset is applied.
		dias -= 25569;
		long secs = dias * (24*3600);
		long tiempo = Math.round((number - (long)number)*24*3600);
		secs += tiempo;
		long msecs = secs * 1000;

		TimeZone tz = TimeZone.getTimeZone("America/Mexico_City");
		long offset = tz.getOffset(msecs);
		
		return msecs - offset;
	}
	
	/**
	 * Inverse of doubleToTime: adds the zone offset in force at msecs, drops leftover milliseconds
	 * by integer division, and counts days from 25569. Example: 43,200,000 ms with a zero offset
	 * gives 43200 s, 0.5 days, and returns 25569.5.
	 */
	public static double timeToDouble(long msecs){
		TimeZone tz = TimeZone.getTimeZone("America/Mexico_City");
		long offset = tz.getOffset(msecs);
		
		msecs = msecs + offset;
		
		long secs = msecs / 1000;
		double dias = secs/(24*3600.0);
		dias += 25569;
		
		return dias;
	}

	
	
	/**
	 * Loads the bundle only on the first call; later calls reuse rb.
	 */
	private static void createResourceBundle(){
		if(rb == null) rb = ResourceBundle
		.getBundle ("CalixtaConfig");
	}
	
	/**
	 * Once set, overrides the bundle-based base URL in getGatewayUrl for all later calls.
	 */
	protected static String gatewayUrl = null; 
	
	static void setCnnParams(String protocol, String host, int port){
		if(host != null && !host.trim().equals("")){		
			gatewayUrl = ((protocol == null || protocol.equals(""))?"http":protocol);
			gatewayUrl += "://" + host + ":";
			gatewayUrl += port > 0?port:80;
		}
	}
	
	public static String getGatewayUrl(String action){
		String url;
		if(gatewayUrl != null) url = gatewayUrl;
		else{
			createResourceBundle();
			url = rb.getString("calixta.remoteserver.protocol") + "://" + 
					rb.getString("calixta.remoteserver.url") + ":" +
					rb.getString("calixta.remoteserver.port");
		}
		
		return url + "/Controller.php/__a/" + action;
	}
	
	/**
	 * Returns seconds. Any failure, such as a missing bundle, a missing key or a non-numeric
	 * value, falls back to 30.
	 */
	public static int getTimeOut(){
		int timeout = 30;
		try{
			createResourceBundle();
			timeout = Integer.parseInt(rb.getString("calixta.remoteserver.timeout"));
		}catch(Exception e){
			timeout = 30;
		}
		
		return timeout;
	}
	
	/**
	 * Posts the credential and lock parameters to url as given, not through getGatewayUrl, and
	 * streams the body into filePath. A non-200 status or a transport error while requesting or
	 * streaming throws GatewayException, so filePath may then be missing or cut short.
	 */
	public static void sendHttpRequestToFile(String url, NameValuePair[] reqParams, String filePath) throws GatewayException{
		
		HttpClient client = new HttpClient();		
		 int timeout = getTimeOut();		
		 // Multiplied to milliseconds because the HttpClient connection-timeout parameter is in
		 // ms.
		 client.getParams().setParameter("http.connection.timeout", 
		 new Integer(timeout*1000));
		PostMethod method = new PostMethod(url);
		 
		// Null entries and entries with null values are left out of the form body.
		NameValuePair[] params = getParams(reqParams);		
		if(params != null){
			for(int i=0;i<params.length;i++){
				if(params[i] != null && params[i].getValue() != null)
					method.setParameter(params[i].getName(), params[i].getValue());
			}
		}
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		try {
			int statusCode = client.executeMethod(method);
			if(statusCode != HttpStatus.SC_OK){
				throw new GatewayException("No fué posible establecer la conexión con el Gateway " + statusCode);
			}
			
			InputStream is = method.getResponseBodyAsStream();
			bis = new BufferedInputStream(is);
			
			fos = new FileOutputStream(filePath);
			
			// Copies the body in chunks of up to 8192 bytes until read returns -1 at end of
			// stream.
			byte[] bytes = new byte[8192];
			int count = bis.read(bytes);
			
			while(count != -1 && count <= 8192){
				fos.write(bytes, 0, count);
				count = bis.read(bytes);
			}
			
			if(count != -1){
				fos.write(bytes, 0, count);
			}
			fos.close();
			bis.close();
			
			method.releaseConnection();
			
		} catch (HttpException e) {
			System.err.println("Violación al protocolo: " + e.getMessage()); 
			e.printStackTrace();
			throw new GatewayException("Violación al protocolo: " + e.getMessage());
		} catch (IOException e) {
			System.err.println("Error del protocolo de transporte: " + e.getMessage());
			e.printStackTrace();
			throw new GatewayException("Error del protocolo de transporte: " + e.getMessage());
		} finally{
			// Closes the streams after a failure too; after success they are closed already, and closing
			// again is harmless.
			try{
				if(fos != null) fos.close();
				if(bis != null) bis.close();
			}catch(IOException e){
			}
			method.releaseConnection();
		}
		
	}
	
	
	/**
	 * Posts to getGatewayUrl(action) with the credentials from getParams and returns the body as a
	 * string. The status check raises GatewayException. HttpException and IOException are only
	 * printed, and in that case the method returns null.
	 */
	public static String sendHttpRequest(String action, NameValuePair[] reqParams) throws GatewayException{
		
		HttpClient client = new HttpClient();		
		 int timeout = getTimeOut();		
		 client.getParams().setParameter("http.connection.timeout", 
		 new Integer(timeout*1000));
		 
		String url = getGatewayUrl(action);
		PostMethod method = new PostMethod(url);
		 
		NameValuePair[] params = getParams(reqParams);		
		// No null check on params is needed here, since getParams always returns an array of at
		// least two entries.
		for(int i=0;i<params.length;i++){
			if(params[i] != null && params[i].getValue() != null)
				method.setParameter(params[i].getName(), params[i].getValue());
		}
		String resp = null;
		try {
			int statusCode = client.executeMethod(method);
			if(statusCode != HttpStatus.SC_OK){
				throw new GatewayException("No fué posible establecer la conexión con el Gateway " + statusCode);
			}
			resp = method.getResponseBodyAsString();
		} catch (HttpException e) {
			System.err.println("Violación al protocolo: " + e.getMessage()); 
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println("Error del protocolo de transporte: " + e.getMessage());
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}
		return resp;
	}
	
	/**
	 * Sends params unchanged as the query string of a GET to url, adding no credentials and no
	 * lock. Protocol and transport errors are printed and give a null result.
	 */
	public static String sendGetRequest(String url, NameValuePair[] params) throws GatewayException{
		HttpClient client = new HttpClient();		
		client.getParams().setParameter("http.connection.timeout", 
		new Integer(getTimeOut()*1000));
		
		GetMethod method = new GetMethod(url);
		method.setQueryString(params);
		
		String resp = null;
		try {
			int statusCode = client.executeMethod(method);
			if(statusCode != HttpStatus.SC_OK){
				throw new GatewayException("No fué posible establecer la conexión con el servidor " + statusCode);
			}
			resp = method.getResponseBodyAsString();
		} catch (HttpException e) {
			System.err.println("Violación al protocolo: " + e.getMessage()); 
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println("Error del protocolo de transporte: " + e.getMessage());
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}
		return resp;
	}
	
	/**
	 * Builds the parameter array for every POST helper. The cte, encpwd and email values are taken
	 * from extraParams when present, otherwise from bundle keys. The id and lock pairs are always
	 * added.
	 */
	private static NameValuePair[] getParams(NameValuePair[] extraParams){
		String clienteId;
		String encpwd;
		String email;
		boolean incluidos = false;
		int ixUser = -1, ixPwd = -1, ixCte = -1;
		if(extraParams != null){
			// Each element is tested against all three names on its own. If a name repeats, the
			// last index wins, though every copy is still appended later.
			for (int i=0;i<extraParams.length;i++){
				if(extraParams[i] != null)
					if(extraParams[i].getName().equals("cte")){
						ixCte = i;
					}
					if(extraParams[i] != null)
						if(extraParams[i].getName().equals("encpwd")){
							ixPwd = i;
						}
					if(extraParams[i] != null)
						if(extraParams[i].getName().equals("email")){
							ixUser = i;
						}
			}
		}
		if(ixCte > -1)
			clienteId = extraParams[ixCte].getValue();
		else
			clienteId = rb.getString("calixta.clientid");
		if(ixPwd > -1)
			encpwd = extraParams[ixPwd].getValue();
		else
			encpwd = rb.getString("calixta.password");
		
		if(ixUser > -1)
			email = extraParams[ixUser].getValue();
		else
			email = rb.getString("calixta.user");
		
		// The id is a random number from 0 to 99999999. The lock is genLock of the id, the hash of
		// the id's decimal text and the client id joined together, so every call gets a new pair.
		long id = Math.round(Math.random()*99999999);
		String key = HashUtil.SHA1AsString(id + "");
		String seed = id + key + clienteId; 
		String lock = genLock(seed);
		// offset counts the generated leading entries: id and lock, plus one for each credential
		// the caller did not supply. Example: extraParams [cte=7, x=y] gives offset 4 and the
		// order [id, lock, encpwd, email, cte, x].
		int offset = 2;
		if(ixCte == -1) offset++;
		if(ixPwd == -1) offset++;
		if(ixUser == -1) offset++;
		NameValuePair[] params = new NameValuePair[offset +
		                                           (extraParams == null?0:extraParams.length)];
		
		int currentIx = 0;
		if(ixCte == -1)
			params[currentIx++] = new NameValuePair("cte", clienteId);
		params[currentIx++] = new NameValuePair("id", id + "");
		params[currentIx++] = new NameValuePair("lock", lock);
		if(ixPwd == -1)
			params[currentIx++] = new NameValuePair("encpwd", encpwd);
		if(ixUser == -1)
			params[currentIx++] = new NameValuePair("email", email);
		
		// Caller entries, including nulls, are copied unchanged after the generated ones. A null
		// extraParams therefore yields exactly five generated entries.
		if(extraParams != null)
			System.arraycopy(extraParams, 0, params, offset, extraParams.length);
		
		return params;
	}
	
	
	/**
	 * Uploads the file at filePath as multipart field "archivo" followed by the getParams entries,
	 * each as a string part. Unlike the other helpers, a protocol or transport error is returned
	 * as message text instead of null.
	 */
	public static String sendFileRequest(String url, NameValuePair[] reqParams, String filePath) throws GatewayException{
		HttpClient client = new HttpClient();		
		client.getParams().setParameter("http.connection.timeout", 
		new Integer(getTimeOut()*1000));
		
		PostMethod method = new PostMethod(url);
		File file = new File(filePath);
		NameValuePair[] params = getParams(reqParams);
		// Slot 0 holds the file, so parameter i goes to slot i+1.
		Part[] parts = new Part[params.length + 1];
		try{
			parts[0] = new FilePart("archivo", file);
		}catch(FileNotFoundException e){
			throw new GatewayException("El archivo no existe " + filePath + ".");
		}
		// Null parameters become empty parts named "par" plus the index, as in sendStrAsFileRequest.
		for(int i=0;i<params.length;i++)
			if(params[i] != null)
				parts[i+1] =
					new StringPart(params[i].getName(), params[i].getValue());
			else
				parts[i+1] =
					new StringPart("par" + i, "");
		
		method.setRequestEntity(new MultipartRequestEntity(parts, method.getParams()));
		
		String resp = null;
		try {
			int statusCode = client.executeMethod(method);
			if(statusCode != HttpStatus.SC_OK){
				throw new GatewayException("No fué posible establecer la conexión con el servidor " + statusCode);
			}
			resp = method.getResponseBodyAsString();
		} catch (HttpException e) {
			System.err.println("Violación al protocolo: " + e.getMessage()); 
			e.printStackTrace(System.out);
			resp = "Violación al protocolo: " + e.getMessage();
		} catch (IOException e) {
			System.err.println("Error del protocolo de transporte: " + e.getMessage());
			e.printStackTrace(System.out);
			resp = "Error del protocolo de transporte: " + e.getMessage();
		} 
		finally{
			method.releaseConnection();
		}
		return resp;
	}
	
	/**
	 * Same multipart layout as the file upload above, but the "archivo" part comes from a
	 * StringFileSource holding content instead of a file on disk. Protocol and transport errors
	 * are printed and give a null result.
	 */
	public static String sendStrAsFileRequest(String url, NameValuePair[] reqParams, String content) throws GatewayException{
		HttpClient client = new HttpClient();		
		client.getParams().setParameter("http.connection.timeout", 
		new Integer(getTimeOut()*1000));
		
		PostMethod method = new PostMethod(url);
		
		StringFileSource sfs = new StringFileSource();
		sfs.setCadena(content);
		
		NameValuePair[] params = getParams(reqParams);
		Part[] parts = new Part[params.length + 1];

		parts[0] = new FilePart("archivo", sfs);
		for(int i=0;i<params.length;i++)
			if(params[i] != null)
				parts[i+1] =
					new StringPart(params[i].getName(), params[i].getValue());
			else
				parts[i+1] =
					new StringPart("par" + i, "");

		
		method.setRequestEntity(new MultipartRequestEntity(parts, method.getParams()));
		
		String resp = null;
		try {
			int statusCode = client.executeMethod(method);
			if(statusCode != HttpStatus.SC_OK){
				throw new GatewayException("No fué posible establecer la conexión con el servidor " + statusCode);
			}
			resp = method.getResponseBodyAsString();
		} catch (HttpException e) {
			System.err.println("Violación al protocolo: " + e.getMessage()); 
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println("Error del protocolo de transporte: " + e.getMessage());
			e.printStackTrace();
		} 
		finally{
			method.releaseConnection();
		}
		return resp;
	}
	
	/**
	 * Like the other file upload, but the file part is named fileName. Any exception raised while
	 * building the file part becomes a GatewayException carrying its message, and transport errors
	 * give a null result.
	 */
	public static String sendFileRequest(String url, String filePath,
			String fileName, NameValuePair[] extraParams) throws GatewayException {
		HttpClient client = new HttpClient();		
		client.getParams().setParameter("http.connection.timeout", 
		new Integer(getTimeOut()*1000));
		
		PostMethod method = new PostMethod(url);
		
		NameValuePair[] params = getParams(extraParams);
		File file = new File(filePath);
		Part[] parts = new Part[params.length + 1];
		try{
			parts[0] = new FilePart(fileName, file);
		}catch(Exception e){
			throw new GatewayException("El archivo " + filePath + " no puede ser abierto. " + e.getMessage());
		}for(int i=0;i<params.length;i++)
			if(params[i] != null)
				parts[i+1] =
					new StringPart(params[i].getName(), params[i].getValue());
			else
				parts[i+1] =
					new StringPart("par" + i, "");
		
		method.setRequestEntity(new MultipartRequestEntity(parts, method.getParams()));
		
		String resp = null;
		try {
			int statusCode = client.executeMethod(method);
			if(statusCode != HttpStatus.SC_OK){
				throw new GatewayException("No fué posible establecer la conexión con el servidor " + statusCode);
			}
			resp = method.getResponseBodyAsString();
		} catch (HttpException e) {
				System.err.println("Violación al protocolo: " + e.getMessage()); 
				e.printStackTrace();
		} catch (IOException e) {
				System.err.println("Error del protocolo de transporte: " + e.getMessage());
				e.printStackTrace();
		} 
		finally{
			method.releaseConnection();
		}
		return resp;
	}
}
