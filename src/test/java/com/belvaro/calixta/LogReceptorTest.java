/*
 * Drives LogReceptor against the local server: register a listener, call startReceptor, wait on a
 * latch, then call stopReceptor. The first test sends one SMS and one voice message after a start
 * Calendar. It expects the listener to drain both with next(), in send order, as LogDetailSMS and
 * LogDetailVoz. The others check setCal, that the thread survives a server error, and that a
 * listener is required before starting.
 */
package com.belvaro.calixta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvaro.calixta.sms.SMSGateway;
import com.belvaro.calixta.vox.VoxGateway;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class LogReceptorTest {

    @BeforeClass
    public static void arrancar() throws Exception {
        StandIn.arrancar();
    }

    @Test
    public void nextEntregaLosRenglonesNuevosEnOrden() throws Exception {
        Calendar desde = Calendar.getInstance();
        // Sleeping over a second puts both sends strictly after desde, because the server stores
        // row timestamps only to the whole second.
        Thread.sleep(1100);
        int idSms = new SMSGateway().sendMessage("5555001", "Hola, buen día");
        int idVoz = new VoxGateway().sendMessage("5555002", "Llamada");
        final List<LogDetail> detalles = new ArrayList<LogDetail>();
        final CountDownLatch listo = new CountDownLatch(1);
        final LogReceptor receptor = new LogReceptor(desde);
        receptor.register(new LogDetailListenerI() {
            public void newLogDetails(LogReceptor recibidor) {
                // next() returns null once no new rows remain, so one notification drains
                // everything delivered before the latch is released.
                for (LogDetail d = recibidor.next(); d != null; d = recibidor.next()) detalles.add(d);
                listo.countDown();
            }
        });
        receptor.startReceptor();
        assertTrue(listo.await(10, TimeUnit.SECONDS));
        receptor.stopReceptor();
        assertEquals(2, detalles.size());
        LogDetailSMS sms = (LogDetailSMS) detalles.get(0);
        assertEquals("5555001", sms.getTelephone());
        assertEquals(Integer.valueOf(idSms), sms.getIdEnvio());
        assertEquals("Hola, buen día", sms.getMessage());
        LogDetailVoz voz = (LogDetailVoz) detalles.get(1);
        assertEquals(Integer.valueOf(idVoz), voz.getIdEnvio());
        // Duration comes as a string. The server gives a voice row 1 + length/12, so "Llamada" (7
        // characters) gives 1 + 0 = 1.
        assertTrue(Integer.parseInt(voz.getDuration()) > 0);
        assertNull(receptor.next());
        // After draining, the current calendar must equal the last row's timestamp converted back
        // to milliseconds by Utils.doubleToTime.
        assertEquals(Utils.doubleToTime(voz.getDateTimeTs()), receptor.getActualCal().getTimeInMillis());
        assertTrue(receptor.getActualCal().after(desde));
    }

    @Test
    public void setCalConElMismoCalendarioLoConserva() {
        LogReceptor receptor = new LogReceptor(Calendar.getInstance());
        Calendar cal = receptor.getInitCal();
        // The calendar from getInitCal is moved back an hour and handed to setCal. The check is
        // made in whole seconds, so sub-second differences do not fail it.
        cal.add(Calendar.HOUR, -1);
        long elegida = cal.getTimeInMillis() / 1000;
        receptor.setCal(cal);
        assertEquals(elegida, receptor.getActualCal().getTimeInMillis() / 1000);
    }

    @Test
    public void sigueConsultandoTrasUnErrorDelServidor() throws Exception {
        HttpServer falla = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        falla.createContext("/", ex -> { ex.sendResponseHeaders(500, -1); ex.close(); });
        falla.start();
        String cte = StandIn.CONFIG.getString("calixta.clientid"), clave = StandIn.CONFIG.getString("calixta.password"), usuario = StandIn.CONFIG.getString("calixta.user");
        LogReceptor receptor = new LogReceptor(Calendar.getInstance());
        try {
            // The test relies on this constructor switching the connection settings that
            // LogReceptor then uses, here to a server that answers every request with HTTP 500.
            // The finally block builds one back to StandIn.PUERTO so later tests reach the normal
            // server.
            new SMSGateway(cte, clave, usuario, "http", "localhost", falla.getAddress().getPort());
            receptor.register(recibidor -> { });
            receptor.startReceptor();
            // join(1500) waits up to 1.5 s for the thread to end. It must still be alive, meaning
            // polling carried on through the 500 responses.
            receptor.join(1500);
            assertTrue("El hilo debe seguir vivo tras un 500", receptor.isAlive());
        } finally {
            receptor.stopReceptor();
            receptor.interrupt();
            new SMSGateway(cte, clave, usuario, "http", "localhost", StandIn.PUERTO);
            falla.stop(0);
        }
    }

    @Test
    public void sinListenerNoArranca() {
        try {
            new LogReceptor(Calendar.getInstance()).startReceptor();
            fail("Sin listener no debe arrancar");
        } catch (GatewayException e) {
            assertEquals("Debe registrar un objeto listener.", e.getMessage());
        }
    }
}
