/*
 * Checks SMSGateway balances, replies and result files against the local server that
 * StandIn.arrancar starts once before the class. saldos() turns the balance list into an
 * id-to-available map, so a test can compare values before and after a send. All sends share one
 * server, so assertions use differences or the ids a test just got rather than absolute unit
 * counts.
 */
package com.belvaro.calixta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvaro.calixta.sms.SMSGateway;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class GatewayTest {
    SMSGateway gateway = new SMSGateway();

    @BeforeClass
    public static void arrancar() throws Exception {
        StandIn.arrancar();
    }

    private Map<Integer, Double> saldos() throws GatewayException {
        Map<Integer, Double> saldos = new HashMap<Integer, Double>();
        // Each Saldo is keyed by getId; if two entries shared an id, the later one would replace
        // the earlier in the map.
        for (Iterator i = gateway.getSaldos().iterator(); i.hasNext();) {
            Saldo saldo = (Saldo) i.next();
            saldos.put(saldo.getId(), saldo.getDisponible());
        }
        return saldos;
    }

    @Test
    public void getSaldosBajaUnaUnidadSmsPorRenglon() throws Exception {
        double antes = saldos().get(1);
        gateway.sendMessageToList("clientes", "Tres renglones");
        // The list clientes has three numbers, so one send to it must lower the SMS balance under
        // id 1 by exactly 3, one unit per row.
        assertEquals(antes - 3, saldos().get(1), 0);
    }

    @Test
    public void getSaldosSumaElDineroYOmiteLoVencido() throws Exception {
        Map<Integer, Double> saldos = saldos();
        // Id 0 is served as money 1500.0 plus credit 250.0 and must come back as a single total of
        // 1750. Id 7 must be present, while id 2, whose expiry the server sets to yesterday, must
        // be left out.
        assertEquals(1500.0 + 250.0, saldos.get(0), 0);
        assertTrue(saldos.containsKey(7));
        assertFalse(saldos.containsKey(2));
    }

    @Test
    public void sendRespuestaContestaAQuienEscribio() throws Exception {
        StandIn.recibir("5553001", "Hola");
        // A reply only succeeds after StandIn.recibir has registered an incoming message from the
        // same number. 5553002 never wrote, so the second call must fail with a message containing
        // ERROR.
        gateway.sendRespuesta("5553001", "Respuesta");
        try {
            gateway.sendRespuesta("5553002", "Nadie escribió");
            fail("Sin mensaje entrante no hay a quién responder");
        } catch (GatewayException e) {
            assertTrue(e.getMessage().contains("ERROR"));
        }
        // The accepted reply must then show up in the message detail for the sender, with the
        // reply text as the last field.
        java.util.Hashtable props = new java.util.Hashtable();
        props.put("telefono", "5553001");
        assertTrue(new Logs().getDetalleMensajes(props).endsWith(",Respuesta"));
    }

    @Test
    public void getResultFileEscribeLosRenglonesDelEnvio() throws Exception {
        int id = gateway.sendMessageToList("clientes", "Resultados");
        File archivo = File.createTempFile("resultado", ".csv");
        archivo.deleteOnExit();
        assertTrue(gateway.getResultFile(id, archivo.getPath()));
        String csv = new String(Files.readAllBytes(archivo.toPath()), "UTF-8");
        for (String telefono : StandIn.CLIENTES)
            assertTrue(csv, csv.contains(telefono + ","));
        // With both flags set, the int overload must return 2. For the unknown id 99999 it must
        // return 0, and the boolean overload must return false.
        assertEquals(2, gateway.getResultFile(id, archivo.getPath(), true, true));
        assertEquals(0, gateway.getResultFile(99999, archivo.getPath(), false, false));
        assertFalse(gateway.getResultFile(99999, archivo.getPath()));
        // Binding port 0 and closing it at once gives a port with nothing listening, so the
        // download must fail when it connects.
        ServerSocket cerrado = new ServerSocket(0);
        cerrado.close();
        try {
            Utils.sendHttpRequestToFile("http://localhost:" + cerrado.getLocalPort() + "/envio.csv", null, archivo.getPath());
            fail("Una descarga fallida debe avisarse");
        } catch (GatewayException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error del protocolo de transporte"));
        }
    }

    @Test
    public void constructorConServidorYCuentaPropios() throws Exception {
        SMSGateway propio = new SMSGateway(StandIn.CONFIG.getString("calixta.clientid"), StandIn.CONFIG.getString("calixta.password"),
                StandIn.CONFIG.getString("calixta.user"), "http", "localhost", StandIn.PUERTO);
        assertEquals(Arrays.asList("5553003"), StandIn.telefonos(propio.sendMessage("5553003", "Cuenta propia")));
    }
}
