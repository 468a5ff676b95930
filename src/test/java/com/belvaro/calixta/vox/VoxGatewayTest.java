/*
 * Covers VoxGateway text and XML calls, scheduled calls, surveys, CSV files and audio upload
 * against the local server, reading back each send's phones, message and state via StandIn. Plain
 * text is expected to be stored wrapped in a texto element with voz Carlos, while sendMessageXML
 * must store the script unchanged.
 */
package com.belvaro.calixta.vox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvaro.calixta.StandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class VoxGatewayTest {
    VoxGateway gateway = new VoxGateway();

    @BeforeClass
    public static void arrancar() throws Exception {
        StandIn.arrancar();
    }

    @Test
    public void sendMessageEnvuelveElTextoConLaVozCarlos() throws Exception {
        int id = gateway.sendMessage("5552001", "Su cita es mañana");
        assertEquals(Arrays.asList("5552001"), StandIn.telefonos(id));
        assertEquals("<texto voz=\"Carlos\">Su cita es mañana</texto>", StandIn.primero(id).getMensaje());
        assertEquals(StandIn.CLIENTES, StandIn.telefonos(gateway.sendMessageToList("clientes", "Aviso")));
    }

    @Test
    public void sendMessageXMLMandaElGuionTalCual() throws Exception {
        String xml = "<audio nombre=\"bienvenida\"/>";
        Hashtable props = new Hashtable();
        props.put("tiempoRing", "25");
        int id = gateway.sendMessageXML("5552002", xml, props);
        assertEquals(xml, StandIn.primero(id).getMensaje());
        assertEquals(StandIn.CLIENTES, StandIn.telefonos(gateway.sendMessageXMLToList("clientes", xml, null)));
    }

    @Test
    public void sendExtendedMessageConTransferenciaYHorario() throws Exception {
        Calendar manana = Calendar.getInstance();
        manana.add(Calendar.DATE, 1);
        // A start date of tomorrow must leave the call scheduled with state 0, while the list call
        // below starts now and must read state 1. Of the numeric arguments, only their acceptance
        // is checked.
        int id = gateway.sendExtendedMessage("5552003", "Llamada", manana, 1, true, "Lo transferimos", "5559999", null,
                true, 9.5, 18.0, 3, 60, 30);
        assertEquals(Arrays.asList("5552003"), StandIn.telefonos(id));
        assertEquals(0, StandIn.primero(id).getEstado());
        int idLista = gateway.sendExtendedMessageToList("clientes", "Llamada", Calendar.getInstance(), 2, false, null, null,
                "Adiós", false, 0, 0, 1, 0, 20);
        assertEquals(StandIn.CLIENTES, StandIn.telefonos(idLista));
        assertEquals(1, StandIn.primero(idLista).getEstado());
    }

    @Test
    public void sendSurveyAUnNumeroYAUnaLista() throws Exception {
        // The stored message must be the question alone, without the closing text Gracias.
        int id = gateway.sendSurvey("satisfaccion", "5552004", "¿Quedó satisfecho?", "Gracias", Calendar.getInstance(), 0,
                false, null, null, null, false, 0, 0, 1, 0, 20);
        assertEquals("¿Quedó satisfecho?", StandIn.primero(id).getMensaje());
        assertEquals(StandIn.CLIENTES, StandIn.telefonos(gateway.sendSurveyToList("satisfaccion", "clientes", "¿Quedó satisfecho?",
                "Gracias", Calendar.getInstance(), 0, false, null, null, null, false, 0, 0, 1, 0, 20)));
    }

    @Test
    public void sendCSVFileLlamaACadaRenglon() throws Exception {
        File csv = File.createTempFile("llamadas", ".csv");
        csv.deleteOnExit();
        FileWriter fw = new FileWriter(csv);
        // A file with one number per line and no header must give one call per line, in file
        // order.
        fw.write("5552005\n5552006\n");
        fw.close();
        assertEquals(Arrays.asList("5552005", "5552006"), StandIn.telefonos(gateway.sendCSVFile(csv.getPath(), "Recordatorio", null)));
    }

    @Test
    public void addAudioGuardaElArchivoYRechazaUnoVacio() throws Exception {
        File audio = File.createTempFile("saludo", ".wav");
        audio.deleteOnExit();
        // The still-empty temp file must be refused with a reply starting ERROR|. Once eight bytes
        // are written, it must be accepted as OK| followed by a numeric audio id.
        assertTrue(gateway.addAudio("vacio", audio.getPath()).startsWith("ERROR|"));
        FileOutputStream fos = new FileOutputStream(audio);
        fos.write(new byte[]{'R', 'I', 'F', 'F', 0, 1, 2, 3});
        fos.close();
        assertTrue(gateway.addAudio("saludo", audio.getPath()).matches("OK\\|\\d+"));
    }
}
