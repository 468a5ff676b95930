package com.belvaro.calixta.sms;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digestos usados para armar el lock de cada petición al Gateway.
 */
public class HashUtil {

	/**
	 * El SHA-1 del texto como 40 caracteres hexadecimales en minúsculas.
	 */
	public static String SHA1AsString(String texto){
		try{
			byte[] digesto = MessageDigest.getInstance("SHA-1").digest(texto.getBytes(StandardCharsets.UTF_8));
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < digesto.length; i++)
				sb.append(String.format("%02x", digesto[i] & 0xff));
			return sb.toString();
		}catch(NoSuchAlgorithmException e){
			throw new IllegalStateException("SHA-1 no disponible: " + e.getMessage());
		}
	}
}
