package com.belvaro.calixta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvaro.calixta.sms.SMSGateway;
import com.belvaro.calixta.vox.VoxGateway;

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
        Thread.sleep(1100);
        int idSms = new SMSGateway().sendMessage("5555001", "Hola, buen día");
        int idVoz = new VoxGateway().sendMessage("5555002", "Llamada");
        final List<LogDetail> detalles = new ArrayList<LogDetail>();
        final CountDownLatch listo = new CountDownLatch(1);
        final LogReceptor receptor = new LogReceptor(desde);
        receptor.register(new LogDetailListenerI() {
            public void newLogDetails(LogReceptor recibidor) {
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
        assertTrue(Integer.parseInt(voz.getDuration()) > 0);
        assertNull(receptor.next());
        assertEquals(Utils.doubleToTime(voz.getDateTimeTs()), receptor.getActualCal().getTimeInMillis());
        assertTrue(receptor.getActualCal().after(desde));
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
