/*
 * Checks Logs queries against rows created by SMSGateway and VoxGateway sends on the local server.
 * Text results are CSV lines joined by CRLF, so tests match line prefixes and suffixes. Filters go
 * in a raw Hashtable under keys such as idEnvio, telefono, fechaDesde and tamanoPagina.
 */
package com.belvaro.calixta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvaro.calixta.sms.SMSGateway;
import com.belvaro.calixta.vox.VoxGateway;

import java.util.Calendar;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class LogsTest {
    SMSGateway sms = new SMSGateway();
    Logs logs = new Logs();

    @BeforeClass
    public static void arrancar() throws Exception {
        StandIn.arrancar();
    }

    @Test
    public void getEnviosPorId() throws Exception {
        int id = sms.sendMessageToList("clientes", "Campaña");
        Hashtable props = new Hashtable();
        props.put("idEnvio", String.valueOf(id));
        String envios = logs.getEnvios(props);
        // A send to the three-number list clientes must come back as one line of the form id, SMS,
        // destination type 1, ..., 3 destinations, state 1, message.
        assertTrue(envios, envios.startsWith(id + ",SMS,1,"));
        assertTrue(envios, envios.endsWith(",3,1,Campaña"));
    }

    @Test
    public void getEnviosPorRangoDeFechasConMesDe1A12() throws Exception {
        int id = sms.sendMessage("5554001", "Hoy");
        Calendar ayer = Calendar.getInstance(), manana = Calendar.getInstance();
        ayer.add(Calendar.DATE, -1);
        manana.add(Calendar.DATE, 1);
        Hashtable props = new Hashtable();
        props.put("fechaDesde", ayer);
        props.put("fechaHasta", manana);
        // A large page size keeps today's send on the returned page even after many earlier sends
        // from other tests.
        props.put("tamanoPagina", "100000");
        // Prefixing CRLF makes the match require the id at the start of a line rather than inside
        // another field.
        assertTrue(("\r\n" + logs.getEnvios(props)).contains("\r\n" + id + ",SMS,"));
        ayer.add(Calendar.MONTH, -1);
        manana.add(Calendar.MONTH, -1);
        // With both bounds moved back one month, today's send must be excluded; this holds only if
        // months reach the server as 1 to 12.
        assertFalse(("\r\n" + logs.getEnvios(props)).contains("\r\n" + id + ",SMS,"));
    }

    @Test
    public void getDetalleMensajesPorTelefono() throws Exception {
        sms.sendMessage("5554002", "Detalle");
        new VoxGateway().sendMessage("5554002", "Llamada");
        Hashtable props = new Hashtable();
        props.put("telefono", "5554002");
        String[] lineas = logs.getDetalleMensajes(props).split("\r\n");
        // The number received both an SMS and a call, yet message detail must list only the SMS
        // row. Call detail in the next test must likewise list only the VOZ row.
        assertEquals(1, lineas.length);
        assertTrue(lineas[0], lineas[0].startsWith("SMS,5554002,") && lineas[0].endsWith(",Detalle"));
    }

    @Test
    public void getDetalleLlamadasPorTelefono() throws Exception {
        new VoxGateway().sendMessage("5554003", "Llamada");
        sms.sendMessage("5554003", "Texto");
        Hashtable props = new Hashtable();
        props.put("telefono", "5554003");
        String[] lineas = logs.getDetalleLlamadas(props).split("\r\n");
        assertEquals(1, lineas.length);
        assertTrue(lineas[0], lineas[0].startsWith("VOZ,5554003,"));
    }

    @Test
    public void getEstadosMensajesDeDosEnvios() throws Exception {
        int uno = sms.sendMessage("5554004", "Uno, con coma");
        int dos = sms.sendMessageToList("clientes", "Dos");
        // The 0 in the array yields no rows, so the single send plus the three-number list give 1
        // + 3 = 4 states, with the list rows last.
        EstadoMensaje[] estados = logs.getEstadosMensajes(new int[]{uno, 0, dos});
        assertEquals(4, estados.length);
        assertEquals(uno, estados[0].getIdEnvio());
        assertEquals("5554004", estados[0].getTelefono());
        assertEquals("Uno, con coma", estados[0].getMensaje());
        assertEquals(1, estados[0].getEstado());
        assertEquals(dos, estados[3].getIdEnvio());
        assertEquals(0, logs.getEstadosMensajes(new int[]{0, -5}).length);
        assertEquals(0, logs.getEstadosMensajes(new int[]{99999}).length);
    }
}
