/*
 * Builds request parameters from loosely typed Hashtable filters and passes them to
 * Utils.sendHttpRequest, returning the response text. getEnvios translates case-insensitive filter
 * keys into request names and fills in paging defaults. getDetalleMensajes and getDetalleLlamadas
 * send fixed parameter lists that differ in mtipo, partes and version. getEstadosMensajes joins
 * the positive ids into one comma list, fetches through getEM, and parses each response line into
 * an EstadoMensaje. Calendar filters are always split into day, one-based month and year values.
 */
package com.belvaro.calixta;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.httpclient.NameValuePair;

public class Logs {
    /**
     * Resolved once per instance from the gateway key given in the constructor.
     */
    private String url = null;
    public Logs() {
        url = Utils.getGatewayUrl("sms.remote.logs.sa");
    }
    /**
     * Same as getEnvios(null), so only the paging defaults and the version are sent.
     */
    public String getEnvios() throws GatewayException{
        return getEnvios(null);
    }
    /**
     * Unrecognised keys are ignored, and values other than the two date keys must be Strings or
     * the cast throws ClassCastException. Matching is on the lowercased key, so Pagina and pagina
     * both map to pagina; if both are present, whichever the Hashtable enumerates last wins.
     */
    public String getEnvios(Hashtable props) throws GatewayException {
        NameValuePair[] params = null;
        Hashtable hParams = new Hashtable();
        String key = null;
        Enumeration keys;
        if (props != null) {
            keys = props.keys();
            while (keys.hasMoreElements()) {
                key = (String) keys.nextElement();
                String lkey = key.toLowerCase();
                if (lkey.equals("idenvio")) { // Id del envio
                    hParams.put("idenvio", (String) props.get(key));
                } else if (lkey.equals("idusuario")) { // Id del usuario
                    // The request name keeps its own casing, idUsuario, even though the key was
                    // matched in lowercase.
                    hParams.put("idUsuario", (String) props.get(key));
                } else if (lkey.equals("estado")) { // Estado de la campaña
                    hParams.put("estado", (String) props.get(key));
                } else if (lkey.equals("fechadesde")) { // Fecha Inicial
                    // A null Calendar adds no date parameters at all. Adding 1 turns the
                    // zero-based Calendar month into 1-12, so March goes out as 3.
                    Calendar calDesde = (Calendar) props.get(key);
                    if (calDesde != null) {
                        hParams.put("diaDesde", new Integer(calDesde
                                .get(Calendar.DATE)));
                        hParams.put("mesDesde", new Integer(calDesde
                                .get(Calendar.MONTH) + 1));
                        hParams.put("anioDesde", new Integer(calDesde
                                .get(Calendar.YEAR)));
                    }
                } else if (lkey.equals("fechahasta")) { // Fecha Final
                    Calendar calHasta = (Calendar) props.get(key);
                    if (calHasta != null) {
                        hParams.put("diaHasta", new Integer(calHasta
                                .get(Calendar.DATE)));
                        hParams.put("mesHasta", new Integer(calHasta
                                .get(Calendar.MONTH) + 1));
                        hParams.put("anioHasta", new Integer(calHasta
                                .get(Calendar.YEAR)));
                    }
                } else if (lkey.equals("orden")) { // Orden
                    // The Spanish key orden is sent under the request name order.
                    hParams.put("order", (String) props.get(key));
                } else if (lkey.equals("pagina")) { // Pagina
                    hParams.put("pagina", (String) props.get(key));
                } else if (lkey.equals("tamanopagina")) { // Tamaño de la pagina
                    hParams.put("tamanoPagina", (String) props.get(key));
                }
            }
        }
        // Valores por omision de paginado y version
        if(!hParams.containsKey("pagina")) hParams.put("pagina","0");
        // Example: with only estado given, four parameters go out: estado, pagina=0,
        // tamanoPagina=20 and version=2.0. Adding fechaDesde makes seven.
        if(!hParams.containsKey("tamanoPagina")) hParams.put("tamanoPagina","20");
        // Set last and unconditionally; no caller key maps to version.
        hParams.put("version","2.0");        
        // Sized from the final table so every entry fills exactly one slot; parameter order
        // follows Hashtable enumeration, not insertion order.
        params = new NameValuePair[hParams.size()];
        keys = hParams.keys();
        int i = 0;
        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            // toString turns the Integer date parts into their decimal text, such as 3 for the
            // month.
            params[i] = new NameValuePair(key, hParams.get(key).toString());
            i++;
        }
        
        // The response is returned untrimmed, unlike the other queries.
        return Utils.sendHttpRequest("sms.remote.campanas.sa", params);        
    }

        
    /**
     * Unlike getEnvios, keys here are matched case-sensitively (fechaDesde, idEnvio,
     * tamanoPagina), no paging defaults are added, and all 19 parameters are always sent; an
     * absent String key gives a null value to its NameValuePair.
     */
    public String getDetalleMensajes(Hashtable props)
        throws GatewayException {
        // A null table is treated as no filters, so props.get can still be called.
        if (props == null)
            props = new Hashtable();
        // Empty strings stand for an absent date, so the date parameters are still sent.
        String inicioDia = "";
        String inicioMes = "";
        String inicioAnio = "";
        String finDia = "";
        String finMes = "";
        String finAnio = "";
        Calendar fechaDesde = (Calendar) props.get("fechaDesde");
        Calendar fechaHasta = (Calendar) props.get("fechaHasta");
        if (fechaDesde != null) {
            inicioDia = Integer.toString(fechaDesde.get(Calendar.DATE));
            // Same one-based month conversion as in getEnvios.
            inicioMes = Integer.toString(fechaDesde.get(Calendar.MONTH) + 1);
            inicioAnio = Integer.toString(fechaDesde.get(Calendar.YEAR));
        }
        if (fechaHasta != null) {
            finDia = Integer.toString(fechaHasta.get(Calendar.DATE));
            finMes = Integer.toString(fechaHasta.get(Calendar.MONTH) + 1);
            finAnio = Integer.toString(fechaHasta.get(Calendar.YEAR));
        }
        // mtipo SMS selects this query; partes and version appear only in this list and not in
        // getDetalleLlamadas.
        NameValuePair[] params = {
            new NameValuePair("mtipo", "SMS"),
            new NameValuePair("filtro_idCampana", (String) props.get("idEnvio")),
            new NameValuePair("idUsuario", (String) props.get("idUsuario")),
            new NameValuePair("filtro_tipo", (String) props.get("tipo")),
            new NameValuePair("filtro_telefono", (String) props.get("telefono")),
            new NameValuePair("filtro_mensaje", (String) props.get("mensaje")),
            new NameValuePair("filtro_fechaInicio_dia", inicioDia),
            new NameValuePair("filtro_fechaInicio_mes", inicioMes),
            new NameValuePair("filtro_fechaInicio_anio", inicioAnio),
            new NameValuePair("filtro_fechaFin_dia", finDia),
            new NameValuePair("filtro_fechaFin_mes", finMes),
            new NameValuePair("filtro_fechaFin_anio", finAnio),
            new NameValuePair("filtro_estado", (String) props.get("estado")),
            new NameValuePair("lista", (String) props.get("lista")),
            new NameValuePair("partes", (String) props.get("partes")),
            new NameValuePair("order", (String) props.get("orden")),
            new NameValuePair("pagina", (String) props.get("pagina")),
            new NameValuePair("tamanoPagina", (String) props.get("tamanoPagina")),
            new NameValuePair("version", "2.0")
        };
        // Surrounding whitespace is trimmed from the reply.
        return Utils.sendHttpRequest("sms.remote.logs.sa", params).trim();
    }

    /**
     * Mirrors getDetalleMensajes with mtipo VOZ and 17 parameters, because partes and version are
     * not sent. It uses the same case-sensitive keys, null-table handling and empty-string dates.
     */
    public String getDetalleLlamadas(Hashtable props)
        throws GatewayException {
        if (props == null)
            props = new Hashtable();
        String inicioDia = "";
        String inicioMes = "";
        String inicioAnio = "";
        String finDia = "";
        String finMes = "";
        String finAnio = "";
        Calendar fechaDesde = (Calendar) props.get("fechaDesde");
        Calendar fechaHasta = (Calendar) props.get("fechaHasta");
        if (fechaDesde != null) {
            inicioDia = Integer.toString(fechaDesde.get(Calendar.DATE));
            inicioMes = Integer.toString(fechaDesde.get(Calendar.MONTH) + 1);
            inicioAnio = Integer.toString(fechaDesde.get(Calendar.YEAR));
        }
        if (fechaHasta != null) {
            finDia = Integer.toString(fechaHasta.get(Calendar.DATE));
            finMes = Integer.toString(fechaHasta.get(Calendar.MONTH) + 1);
            finAnio = Integer.toString(fechaHasta.get(Calendar.YEAR));
        }
        NameValuePair[] params = {
            new NameValuePair("mtipo", "VOZ"),
            new NameValuePair("filtro_idCampana", (String) props.get("idEnvio")),
            new NameValuePair("idUsuario", (String) props.get("idUsuario")),
            new NameValuePair("filtro_tipo", (String) props.get("tipo")),
            new NameValuePair("filtro_telefono", (String) props.get("telefono")),
            new NameValuePair("filtro_mensaje", (String) props.get("mensaje")),
            new NameValuePair("filtro_fechaInicio_dia", inicioDia),
            new NameValuePair("filtro_fechaInicio_mes", inicioMes),
            new NameValuePair("filtro_fechaInicio_anio", inicioAnio),
            new NameValuePair("filtro_fechaFin_dia", finDia),
            new NameValuePair("filtro_fechaFin_mes", finMes),
            new NameValuePair("filtro_fechaFin_anio", finAnio),
            new NameValuePair("filtro_estado", (String) props.get("estado")),
            new NameValuePair("lista", (String) props.get("lista")),
            new NameValuePair("order", (String) props.get("orden")),
            new NameValuePair("pagina", (String) props.get("pagina")),
            new NameValuePair("tamanoPagina", (String) props.get("tamanoPagina"))
        };
        return Utils.sendHttpRequest("sms.remote.logs.sa", params).trim();
    }
    
    

    /**
     * Consulta los estados de los mensajes de los envios indicados.
     * @param idEnvios identificadores de envio separados por comas
     * @return la respuesta del gateway
     */
    private String getEM(String idEnvios)
        throws GatewayException {
        // Sends version 2 rather than the 2.0 string used elsewhere, and no paging parameters.
        NameValuePair[] params = {
            new NameValuePair("filtro_idCampanas", idEnvios),            
            new NameValuePair("version", "2")
        };        
        // Trimming removes leading and trailing whitespace, so an empty reply becomes the empty
        // string that getEstadosMensajes checks for.
        return Utils.sendHttpRequest("sms.remote.logs.sa", params).trim();
    }
    /**
     * Este metodo es el encargado de obtener los estados de los mensajes mediante su id
     * @param idEnvios Arreglo con los identificadores de los mensajes.
     * @return Los estados de los mensajes que se requieren.
     */
    public EstadoMensaje[] getEstadosMensajes(int []idEnvios)
        throws GatewayException {
        // A null array throws NullPointerException at the length check; an empty one returns an
        // empty array without sending a request.
        String DELIMITADOR = ",";
        String cadenaIds = "";
        //Checamos que no sean <=0 los ids
        if(idEnvios.length>0){
            for(int i=0;i<idEnvios.length;i++){
                if(idEnvios[i]>0){
                    // Example: {5, 0, 12, -3} builds 5,12, and the trailing comma is cut before
                    // the request.
                    cadenaIds =cadenaIds+Integer.toString(idEnvios[i])+DELIMITADOR;
                }
            }
            //Sin ids validos no hay nada que consultar
            if(cadenaIds.length()==0){
                return new EstadoMensaje[0];
            }
            //Quitamos el ultimo ya que no lo ocupamos
            cadenaIds = cadenaIds.substring(0,cadenaIds.length()-1);
            // One request covers all the ids.
            String cadena = this.getEM(cadenaIds);
            //Sin renglones (envios sin mensajes aun) no hay estados
            if(cadena.length()==0){
                return new EstadoMensaje[0];
            }
            //split en \r\n genera una cadena de tantos renglones como mensajes tenga la respuesta                                                                       
            String[] renglones = cadena.split("\r\n");
            // One EstadoMensaje per response line. Lines are separated by CRLF, so a reply that
            // uses bare LF would parse as a single line.
            EstadoMensaje []arrEM = new EstadoMensaje[renglones.length];
            for(int i = 0; i<renglones.length;i++){
                // Each line needs at least nine comma-separated fields, with integers in fields 6
                // and 7. Otherwise the parse throws ArrayIndexOutOfBoundsException or
                // NumberFormatException. Field 8, the message, keeps its own commas.
                String []campos= renglones[i].split(",", 9);              
                arrEM[i] = new EstadoMensaje();
                // Fields 0, 2, 4 and 5 are skipped.
                arrEM[i].setTelefono(campos[1]);                                
                arrEM[i].setFechaHora(campos[3]);
                // A non-numeric field 6 or 7 aborts the whole call, and no partial array is
                // returned.
                arrEM[i].setIdEnvio(Integer.parseInt(campos[6]));
                arrEM[i].setEstado(Integer.parseInt(campos[7]));
                arrEM[i].setMensaje(campos[8]);                                             
            }
            return arrEM;
        }else{
            return new EstadoMensaje[0];
        }
    }
}
