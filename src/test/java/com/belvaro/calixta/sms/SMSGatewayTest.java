/*
 * Exercises each SMSGateway send form and SMSReceptor against the local server. It reads back each
 * send's rows through StandIn.telefonos and StandIn.primero, which query Logs.getEstadosMensajes.
 * The last test covers a rejected password, an unknown list and a receptor started without a
 * listener.
 */
package com.belvaro.calixta.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvaro.calixta.GatewayException;
import com.belvaro.calixta.StandIn;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class SMSGatewayTest {
    SMSGateway gateway = new SMSGateway();

    @BeforeClass
    public static void arrancar() throws Exception {
        StandIn.arrancar();
    }

    @Test
    public void sendMessageAUnNumero() throws Exception {
        int id = gateway.sendMessage("5551001", "Hola");
        assertEquals(Arrays.asList("5551001"), StandIn.telefonos(id));
        assertEquals("Hola", StandIn.primero(id).getMensaje());
        Hashtable props = new Hashtable();
        props.put("flash", "1");
        props.put("establishHourRange", "0");
        int id2 = gateway.sendMessage("5551002", "Con propiedades", props);
        // The overload with properties must create exactly one send, numbered right after the
        // first, since the server gives each accepted send the next consecutive id.
        assertEquals(id + 1, id2);
        assertEquals(Arrays.asList("5551002"), StandIn.telefonos(id2));
    }

    @Test
    public void sendMessageToListLlegaACadaContacto() throws Exception {
        assertEquals(StandIn.CLIENTES, StandIn.telefonos(gateway.sendMessageToList("clientes", "A la lista")));
    }

    @Test
    public void sendExtendedMessageConFechaFuturaQuedaProgramado() throws Exception {
        Calendar manana = Calendar.getInstance();
        manana.add(Calendar.DATE, 1);
        int id = gateway.sendExtendedMessage("5551003", "Mañana", manana, false, true);
        // State 0 means the start date is still in the future; a send whose start is now comes
        // back as 1, as the last line checks.
        assertEquals(0, StandIn.primero(id).getEstado());
        int idLista = gateway.sendExtendedMessageToList("clientes", "Mañana a todos", manana, true, false);
        assertEquals(StandIn.CLIENTES, StandIn.telefonos(idLista));
        assertEquals(0, StandIn.primero(idLista).getEstado());
        assertEquals(1, StandIn.primero(gateway.sendExtendedMessage("5551003", "Ya", Calendar.getInstance(), false, false)).getEstado());
    }

    @Test
    public void sendSurveyAUnNumeroYAUnaLista() throws Exception {
        int id = gateway.sendSurvey("5551004", "¿Vendrá?", "Gracias", Calendar.getInstance(), false);
        assertEquals(Arrays.asList("5551004"), StandIn.telefonos(id));
        // A null second text is accepted for the list survey, which must still reach all three
        // numbers.
        assertEquals(StandIn.CLIENTES, StandIn.telefonos(gateway.sendSurveyToList("clientes", "¿Vendrán?", null, Calendar.getInstance(), true)));
    }

    @Test
    public void sendCSVFileYSendCSVString() throws Exception {
        File csv = File.createTempFile("destinos", ".csv");
        csv.deleteOnExit();
        FileWriter fw = new FileWriter(csv);
        // The header row has no numeric first column, so only the two numbered rows become
        // destinations.
        fw.write("telefono,nombre\n5551005,Ana\n5551006,Luis\n");
        fw.close();
        assertEquals(Arrays.asList("5551005", "5551006"), StandIn.telefonos(gateway.sendCSVFile(csv.getPath(), "Desde archivo")));
        // A CSV string without a header gives one destination per row.
        assertEquals(Arrays.asList("5551007"), StandIn.telefonos(gateway.sendCSVString("5551007,Eva\r\n", "Desde cadena")));
    }

    @Test
    public void smsEntranteLlegaAlListenerConElEnvioQueContesta() throws Exception {
        final BlockingQueue<Object[]> recibidos = new ArrayBlockingQueue<Object[]>(10);
        SMSReceptor receptor = new SMSReceptor();
        receptor.register(new SMSListenerI() {
            public void newMessage(String source, String msg, Date date, Integer idEnvio) {
                if (source.equals("5551008")) recibidos.add(new Object[]{msg, date, idEnvio});
                // The first incoming message is recorded and then makes the listener throw. The
                // receptor must keep polling so that the second message still arrives.
                if (msg.equals("Falla")) throw new IllegalStateException("El listener falla una vez");
            }
        });
        // Sending to 5551008 first lets the server tie later incoming messages from that number to
        // this send, so the listener must receive its id.
        int id = gateway.sendMessage("5551008", "¿Asistirá?");
        // One second of slack, because the server stores the arrival time only to the whole
        // second.
        long antes = System.currentTimeMillis() - 1000;
        receptor.startSMSCheck(200);
        StandIn.recibir("5551008", "Falla");
        assertEquals("Falla", recibidos.poll(10, TimeUnit.SECONDS)[0]);
        StandIn.recibir("5551008", "Si");
        Object[] mensaje = recibidos.poll(10, TimeUnit.SECONDS);
        assertNotNull("El receptor debe seguir tras la falla del listener", mensaje);
        receptor.stopSMSCheck();
        assertEquals("Si", mensaje[0]);
        long fecha = ((Date) mensaje[1]).getTime();
        assertTrue(fecha >= antes && fecha <= System.currentTimeMillis());
        assertEquals(Integer.valueOf(id), mensaje[2]);
    }

    @Test
    public void erroresDeCuentaListaYListener() throws Exception {
        // The three-argument constructor with a wrong password makes the server answer with a 401
        // error line. That must surface as a GatewayException whose message contains ERROR.
        SMSGateway mala = new SMSGateway(StandIn.CONFIG.getString("calixta.clientid"), "equivocada", StandIn.CONFIG.getString("calixta.user"));
        try {
            mala.sendMessage("5551009", "No sale");
            fail("Una clave equivocada debe rechazarse");
        } catch (GatewayException e) {
            assertTrue(e.getMessage().contains("ERROR"));
        }
        try {
            gateway.sendMessageToList("noexiste", "No sale");
            fail("Una lista desconocida debe rechazarse");
        } catch (GatewayException e) {
            assertTrue(e.getMessage().contains("ERROR"));
        }
        try {
            new SMSReceptor().startSMSCheck();
            fail("Sin listener no debe arrancar");
        } catch (GatewayException e) {
            assertEquals("Debe registrar un objeto listener.", e.getMessage());
        }
    }
}
