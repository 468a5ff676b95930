package com.belvaro.calixta;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Arranca una vez por JVM de pruebas el Gateway stand-in de stubs/ (java stubs/GatewayServer.java)
 * en el puerto de CalixtaConfig.properties, y lee lo que registró por medio de la librería.
 */
public class StandIn {
    public static final ResourceBundle CONFIG = ResourceBundle.getBundle("CalixtaConfig");
    public static final int PUERTO = Integer.parseInt(CONFIG.getString("calixta.remoteserver.port"));
    /** Los teléfonos de la lista "clientes" de stubs/listas.properties. */
    public static final List<String> CLIENTES = Arrays.asList("5550001", "5550002", "5550003");
    private static Process proceso;

    public static synchronized void arrancar() throws Exception {
        if (proceso != null) return;
        if (escucha()) throw new IllegalStateException("El puerto " + PUERTO + " ya está en uso: detenga el stand-in que esté corriendo.");
        File log = new File("target/gateway-stand-in.log");
        proceso = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GatewayServer.java")
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(proceso::destroy));
        while (!escucha()) {
            if (!proceso.isAlive()) throw new IllegalStateException("El stand-in no arrancó, ver " + log);
            Thread.sleep(100);
        }
    }

    private static boolean escucha() {
        try (Socket s = new Socket("localhost", PUERTO)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Simula un SMS entrante desde origen. */
    public static void recibir(String origen, String texto) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PUERTO + "/recibir").openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(("origen=" + origen + "&texto=" + URLEncoder.encode(texto, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) throw new IOException("recibir: " + c.getResponseCode());
        c.getInputStream().close();
    }

    /** Los teléfonos de los renglones de un envío, según Logs.getEstadosMensajes. */
    public static List<String> telefonos(int idEnvio) throws GatewayException {
        List<String> telefonos = new ArrayList<String>();
        EstadoMensaje[] estados = new Logs().getEstadosMensajes(new int[]{idEnvio});
        for (int i = 0; i < estados.length; i++) telefonos.add(estados[i].getTelefono());
        return telefonos;
    }

    /** El estado y el mensaje del primer renglón de un envío. */
    public static EstadoMensaje primero(int idEnvio) throws GatewayException {
        return new Logs().getEstadosMensajes(new int[]{idEnvio})[0];
    }
}
