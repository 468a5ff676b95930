/*
 * Supplies an in-memory string as a multipart file part named archivo.txt, encoding it with the
 * platform default charset.
 */
package com.belvaro.calixta;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.httpclient.methods.multipart.PartSource;

public class StringFileSource implements PartSource {
    String cadena;
    /**
     * Must be called before getLength or createInputStream, which throw NullPointerException on a
     * null string.
     */
    public void setCadena(String cadena) {
        this.cadena = cadena;
    }        
    public long getLength() {
        // Longitud en bytes, igual que lo que entrega createInputStream
        return this.cadena.getBytes().length;
    }
    public String getFileName() {
        return "archivo.txt";
    }
    public InputStream createInputStream() {
        return new ByteArrayInputStream(cadena.getBytes());
    }
    
}
