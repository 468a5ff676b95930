/*
 * Stand-in del Gateway remoto de SMS y voz, que aquí no se puede tener: un servidor HTTP pequeño,
 * solo con el JDK, que responde cada acción que llama la librería en el formato que ella lee,
 * calculado a partir de lo que se le envió. Guarda en memoria los envíos aceptados; saldos, logs,
 * estados, archivos de resultados y mensajes entrantes salen de ellos. No entrega nada a teléfonos.
 *
 * Se arranca desde la raíz del proyecto:  java stubs/GatewayServer.java
 * Lee el puerto y la cuenta que acepta de src/main/resources/CalixtaConfig.properties y las listas
 * de contactos de stubs/listas.properties. POST /recibir (origen, texto) simula un SMS entrante.
 *
 * Las fechas que manda el cliente (fechaInicio, filtros) se leen en la zona de esta máquina; los
 * timestamps son números de día como Utils.timeToDouble (hora de la Ciudad de México).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class GatewayServer {

    static final String PREFIJO = "/Controller.php/__a/";
    static final ZoneId MEXICO = ZoneId.of("America/Mexico_City");
    static final DateTimeFormatter FORMATO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static Properties config;
    static Properties listas;

    static class Envio {
        int id;
        String mtipo;
        int tipoDestino;
        long fecha;
        long inicio;
        String mensaje;
        int destinos;

        int estado() {
            return inicio > System.currentTimeMillis() ? 0 : 1;
        }
    }

    static class Renglon {
        Envio envio;
        String telefono;
        String lista;
        double ts;
        int duracion;
        int ring;
    }

    static final List<Envio> envios = new ArrayList<>();
    static final List<Renglon> renglones = new ArrayList<>();
    static final Deque<String> entrantes = new ArrayDeque<>();
    static final Set<String> remitentes = new HashSet<>();
    static final Map<String, byte[]> audios = new HashMap<>();
    static int siguienteAudio = 1;
    static final double dinero = 1500.0, credito = 250.0;
    static int unidadesSms = 1000, minutosVoz = 500;
    static double vencimiento, vencido;

    public static void main(String[] args) throws Exception {
        config = cargar("src/main/resources/CalixtaConfig.properties");
        listas = cargar("stubs/listas.properties");
        long ahora = System.currentTimeMillis();
        vencimiento = aDias(ahora + 30L * 86400000L);
        vencido = aDias(ahora - 86400000L);
        int puerto = Integer.parseInt(config.getProperty("calixta.remoteserver.port"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        server.createContext("/", GatewayServer::atender);
        server.start();
        System.out.println("Gateway stand-in en http://localhost:" + puerto + PREFIJO + "<accion>");
    }

    static Properties cargar(String ruta) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(Paths.get(ruta), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    static synchronized void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> archivos = new HashMap<>();
        int status = 200;
        String respuesta;
        try {
            leer(ex, p, archivos);
            String accion = ruta.startsWith(PREFIJO) ? ruta.substring(PREFIJO.length()) : ruta;
            String metodo = accion.equals("sms.remote.getlastmessages.sa") ? "GET" : "POST";
            if (!ACCIONES.contains(accion) && !accion.equals("/recibir") && !accion.startsWith("/resultados/")) {
                status = 404;
                respuesta = "Accion desconocida";
            } else if (!ex.getRequestMethod().equals(metodo)) {
                status = 405;
                respuesta = "Use " + metodo;
            } else if (accion.equals("/recibir")) {
                respuesta = recibir(campo(p, "origen"), campo(p, "texto"));
            } else {
                respuesta = rechazo(p);
                if (respuesta == null)
                    respuesta = accion.startsWith("/resultados/") ? resultados(accion) : responder(accion, p, archivos, ex);
            }
        } catch (RuntimeException e) {
            respuesta = "ERROR|500|Peticion no valida: " + e;
        }
        System.out.println(ex.getRequestMethod() + " " + ruta + " -> " + respuesta.split("\r\n")[0]);
        byte[] cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, cuerpo.length == 0 ? -1 : cuerpo.length);
        ex.getResponseBody().write(cuerpo);
        ex.close();
    }

    static final Set<String> ACCIONES = new HashSet<>(Arrays.asList("sms.send.remote.sa", "sms.extsend.remote.sa",
            "encsms.extsend.remote.sa", "sms.remote.getsaldo.sa", "smsi.sendresponse.remote", "sms.audio.add.remote",
            "calixta.remote.result.url", "sms.remote.campanas.sa", "sms.remote.logs.sa", "sms.remote.getlastlogs.sa",
            "sms.remote.getlastmessages.sa"));

    static String responder(String accion, Map<String, String> p, Map<String, byte[]> archivos, HttpExchange ex) {
        switch (accion) {
            case "sms.send.remote.sa":
                String lista = campo(p, "lista");
                return enviar(campo(p, "mtipo"), lista == null ? 0 : 1, destinos(campo(p, "numtel"), lista), lista, campo(p, "msg"), p);
            case "sms.extsend.remote.sa":
            case "encsms.extsend.remote.sa":
                int tipo = Integer.parseInt(campo(p, "tipoDestino"));
                List<String> telefonos = tipo == 2 ? columna(archivos.get("archivo")) : destinos(tipo == 0 ? campo(p, "destino") : null, campo(p, "lista"));
                return enviar(accion.startsWith("encsms") ? "SMS" : campo(p, "mtipo"), tipo, telefonos, tipo == 1 ? campo(p, "lista") : null, campo(p, "mensaje"), p);
            case "sms.remote.getsaldo.sa":
                return "OK|\r\n0," + dinero + "," + credito + "\r\n1," + unidadesSms + "," + vencimiento
                        + "\r\n7," + minutosVoz + "," + vencimiento + "\r\n2,120," + vencido;
            case "smsi.sendresponse.remote":
                if (!remitentes.contains(campo(p, "cadena")))
                    return "ERROR|30|No hay mensaje entrante de ese numero";
                String r = enviar("SMS", 0, destinos(campo(p, "cadena"), null), null, campo(p, "mensaje"), p);
                return r.startsWith("OK|") ? "OK" : r;
            case "sms.audio.add.remote":
                byte[] audio = archivos.get("archivoAudio");
                if (audio == null || audio.length == 0 || campo(p, "desc") == null)
                    return "ERROR|20|Archivo de audio vacio o sin descripcion";
                audios.put(campo(p, "desc"), audio);
                return "OK|" + siguienteAudio++;
            case "calixta.remote.result.url":
                Envio envio = buscar(Integer.parseInt(campo(p, "idEnvio")));
                if (envio == null)
                    return "ERROR|100|Envio inexistente";
                return "OK|http://" + ex.getRequestHeaders().getFirst("Host") + "/resultados/" + envio.id
                        + ("1".equals(campo(p, "parcial")) ? "/parcial/1/" : "/") + "envio" + envio.id + ".csv";
            case "sms.remote.campanas.sa":
                return campanas(p);
            case "sms.remote.logs.sa":
                return logs(p);
            case "sms.remote.getlastlogs.sa":
                return ultimosLogs(p);
            default: // sms.remote.getlastmessages.sa
                String mensajes = "OK|" + String.join("\r\n", entrantes);
                entrantes.clear();
                return mensajes;
        }
    }

    /** Un envío aceptado: un renglón por destino, que descuenta una unidad SMS o un minuto. */
    static String enviar(String mtipo, int tipoDestino, List<String> telefonos, String lista, String mensaje, Map<String, String> p) {
        if (!"SMS".equals(mtipo) && !"VOZ".equals(mtipo))
            return "ERROR|10|Tipo de mensaje no valido";
        if (mensaje == null)
            return "ERROR|11|Falta el mensaje";
        if (telefonos == null || telefonos.isEmpty())
            return "ERROR|12|Destino o lista inexistente";
        Envio e = new Envio();
        e.id = envios.size() + 1;
        e.mtipo = mtipo;
        e.tipoDestino = tipoDestino;
        e.fecha = System.currentTimeMillis();
        e.inicio = inicio(campo(p, "fechaInicio"), e.fecha);
        e.mensaje = mensaje;
        e.destinos = telefonos.size();
        envios.add(e);
        for (String telefono : telefonos) {
            Renglon r = new Renglon();
            r.envio = e;
            r.telefono = telefono;
            r.lista = lista == null ? "" : lista;
            r.ts = aDias(e.fecha);
            if (mtipo.equals("VOZ")) {
                r.duracion = 1 + mensaje.length() / 12;
                r.ring = campo(p, "tiempoRing") == null ? 0 : Integer.parseInt(campo(p, "tiempoRing"));
                minutosVoz--;
            } else {
                unidadesSms--;
            }
            renglones.add(r);
        }
        return "OK|" + e.id;
    }

    static List<String> destinos(String numero, String lista) {
        if (lista != null)
            return listas.getProperty(lista) == null ? null : Arrays.asList(listas.getProperty(lista).split(","));
        return numero == null ? null : Arrays.asList(numero.split(","));
    }

    /** El número de la primera columna de cada renglón del CSV; los demás renglones se omiten. */
    static List<String> columna(byte[] csv) {
        List<String> numeros = new ArrayList<>();
        for (String linea : new String(csv == null ? new byte[0] : csv, StandardCharsets.UTF_8).split("\r?\n")) {
            String numero = linea.split("[,;]")[0].replace("\"", "").trim();
            if (numero.matches("\\+?[0-9]+"))
                numeros.add(numero);
        }
        return numeros;
    }

    /** fechaInicio llega como d/m/aaaa/H/m con mes 1-12; sin ella el envío sale ahora. */
    static long inicio(String fecha, long ahora) {
        if (fecha == null)
            return ahora;
        String[] c = fecha.split("/");
        return LocalDateTime.of(Integer.parseInt(c[2]), Integer.parseInt(c[1]), Integer.parseInt(c[0]),
                Integer.parseInt(c[3]), Integer.parseInt(c[4])).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static String campanas(Map<String, String> p) {
        LocalDate desde = dia(p, "diaDesde", "mesDesde", "anioDesde"), hasta = dia(p, "diaHasta", "mesHasta", "anioHasta");
        List<String> lineas = new ArrayList<>();
        for (Envio e : envios) {
            if (!igual(campo(p, "idenvio"), e.id) || !igual(campo(p, "estado"), e.estado()) || !enRango(e.fecha, desde, hasta))
                continue;
            lineas.add(e.id + "," + e.mtipo + "," + e.tipoDestino + "," + texto(e.fecha) + "," + e.destinos + "," + e.estado() + "," + e.mensaje);
        }
        return String.join("\r\n", pagina(lineas, p));
    }

    static String logs(Map<String, String> p) {
        List<String> lineas = new ArrayList<>();
        if (campo(p, "filtro_idCampanas") != null) {
            List<String> ids = Arrays.asList(campo(p, "filtro_idCampanas").split(","));
            for (Renglon r : renglones)
                if (ids.contains(String.valueOf(r.envio.id)))
                    lineas.add(log(r));
            return String.join("\r\n", lineas);
        }
        String mtipo = campo(p, "mtipo");
        if (!"SMS".equals(mtipo) && !"VOZ".equals(mtipo))
            return "ERROR|10|Tipo de mensaje no valido";
        LocalDate desde = dia(p, "filtro_fechaInicio_dia", "filtro_fechaInicio_mes", "filtro_fechaInicio_anio");
        LocalDate hasta = dia(p, "filtro_fechaFin_dia", "filtro_fechaFin_mes", "filtro_fechaFin_anio");
        String mensaje = campo(p, "filtro_mensaje");
        for (Renglon r : renglones) {
            Envio e = r.envio;
            if (e.mtipo.equals(mtipo) && igual(campo(p, "filtro_idCampana"), e.id) && igual(campo(p, "filtro_tipo"), e.tipoDestino)
                    && igual(campo(p, "filtro_telefono"), r.telefono) && (mensaje == null || e.mensaje.contains(mensaje))
                    && enRango(e.fecha, desde, hasta) && igual(campo(p, "filtro_estado"), e.estado()) && igual(campo(p, "lista"), r.lista))
                lineas.add(log(r));
        }
        return String.join("\r\n", pagina(lineas, p));
    }

    /** [1] teléfono, [3] fecha y hora, [6] idEnvio, [7] estado, [8] mensaje. */
    static String log(Renglon r) {
        Envio e = r.envio;
        return e.mtipo + "," + r.telefono + "," + e.tipoDestino + "," + texto(e.fecha) + ",1," + r.lista + "," + e.id + "," + e.estado() + "," + e.mensaje;
    }

    static String ultimosLogs(Map<String, String> p) {
        double desde = Double.parseDouble(campo(p, "tsDesde"));
        int idCampana = campo(p, "idCampana") == null ? 0 : Integer.parseInt(campo(p, "idCampana"));
        int max = Integer.parseInt(campo(p, "pageLen"));
        List<String> lineas = new ArrayList<>();
        for (Renglon r : renglones) {
            Envio e = r.envio;
            if (lineas.size() == max)
                break;
            if (r.ts <= desde || (idCampana != 0 && e.id != idCampana) || !igual(campo(p, "mtipo"), e.mtipo))
                continue;
            String comunes = e.mtipo + "," + e.tipoDestino + "," + r.telefono + ",1,";
            String resto = r.ts + "," + e.estado() + "," + r.lista + "," + e.id + "," + e.mensaje;
            lineas.add(comunes + (e.mtipo.equals("VOZ") ? r.duracion + "," + r.ring + "," : "") + resto);
        }
        return String.join("\r\n", lineas);
    }

    static String resultados(String ruta) {
        Envio e = buscar(Integer.parseInt(ruta.split("/")[2]));
        if (e == null)
            return "ERROR|100|Envio inexistente";
        StringBuilder sb = new StringBuilder("telefono,fecha,estado,mensaje\r\n");
        for (Renglon r : renglones)
            if (r.envio == e)
                sb.append(r.telefono).append(',').append(texto(e.fecha)).append(',').append(e.estado()).append(',').append(e.mensaje).append("\r\n");
        return sb.toString();
    }

    static String recibir(String origen, String texto) {
        if (origen == null || texto == null)
            return "ERROR|40|Faltan origen o texto";
        String idEnvio = "";
        for (Renglon r : renglones)
            if (r.telefono.equals(origen))
                idEnvio = String.valueOf(r.envio.id);
        entrantes.add(texto + "|" + aDias(System.currentTimeMillis()) + "|" + idEnvio + "|" + origen);
        remitentes.add(origen);
        return "OK";
    }

    static Envio buscar(int id) {
        return id >= 1 && id <= envios.size() ? envios.get(id - 1) : null;
    }

    /** La cuenta de CalixtaConfig.properties y el lock de Utils.genLock(id + sha1(id) + cte). */
    static String rechazo(Map<String, String> p) {
        String cte = campo(p, "cte"), id = campo(p, "id");
        if (!config.getProperty("calixta.clientid").equals(cte) || !config.getProperty("calixta.password").equals(campo(p, "encpwd"))
                || !config.getProperty("calixta.user").equals(campo(p, "email")))
            return "ERROR|401|Cuenta o clave no validas";
        String h = sha1(id + sha1(id) + cte);
        if (id == null || !(h.substring(20) + h.substring(0, 20)).equals(campo(p, "lock")))
            return "ERROR|402|Lock no valido";
        return null;
    }

    static String sha1(String texto) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(texto.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Como Utils.timeToDouble: días desde 1899-12-30 en hora de la Ciudad de México, al segundo. */
    static double aDias(long ms) {
        long segundos = (ms + TimeZone.getTimeZone("America/Mexico_City").getOffset(ms)) / 1000;
        return segundos / 86400.0 + 25569;
    }

    static String texto(long ms) {
        return FORMATO.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), MEXICO));
    }

    static LocalDate dia(Map<String, String> p, String d, String m, String a) {
        if (campo(p, d) == null || campo(p, m) == null || campo(p, a) == null)
            return null;
        return LocalDate.of(Integer.parseInt(campo(p, a)), Integer.parseInt(campo(p, m)), Integer.parseInt(campo(p, d)));
    }

    static boolean enRango(long ms, LocalDate desde, LocalDate hasta) {
        LocalDate fecha = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate();
        return (desde == null || !fecha.isBefore(desde)) && (hasta == null || !fecha.isAfter(hasta));
    }

    static boolean igual(String filtro, Object valor) {
        return filtro == null || filtro.equals(String.valueOf(valor));
    }

    static List<String> pagina(List<String> lineas, Map<String, String> p) {
        if (campo(p, "tamanoPagina") == null)
            return lineas;
        int tamano = Integer.parseInt(campo(p, "tamanoPagina"));
        int desde = campo(p, "pagina") == null ? 0 : Integer.parseInt(campo(p, "pagina")) * tamano;
        return lineas.subList(Math.min(desde, lineas.size()), Math.min(desde + tamano, lineas.size()));
    }

    /** El valor del campo, o null si no llegó o llegó vacío. */
    static String campo(Map<String, String> p, String nombre) {
        String valor = p.get(nombre);
        return valor == null || valor.isEmpty() ? null : valor;
    }

    /** Campos de la query (UTF-8), de un form (ISO-8859-1 si no dice otro charset) o de un multipart. */
    static void leer(HttpExchange ex, Map<String, String> campos, Map<String, byte[]> archivos) throws IOException {
        if (ex.getRequestURI().getRawQuery() != null)
            decodificar(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, campos);
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String tipo = ex.getRequestHeaders().getFirst("Content-Type");
        if (tipo == null)
            return;
        if (!tipo.startsWith("multipart/form-data")) {
            String charset = atributo(tipo, "charset");
            decodificar(cuerpo, charset == null ? StandardCharsets.ISO_8859_1 : Charset.forName(charset), campos);
            return;
        }
        for (String parte : cuerpo.split(Pattern.quote("--" + atributo(tipo, "boundary")))) {
            int fin = parte.indexOf("\r\n\r\n");
            if (fin < 0)
                continue;
            String encabezados = parte.substring(0, fin).replace("\r\n", ";");
            byte[] contenido = parte.substring(fin + 4, parte.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String nombre = atributo(encabezados, "name"), charset = atributo(encabezados, "charset");
            if (atributo(encabezados, "filename") != null)
                archivos.put(nombre, contenido);
            else
                campos.put(nombre, new String(contenido, charset == null ? StandardCharsets.US_ASCII : Charset.forName(charset)));
        }
    }

    static void decodificar(String texto, Charset charset, Map<String, String> campos) {
        for (String par : texto.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0)
                campos.put(URLDecoder.decode(par.substring(0, igual), charset), URLDecoder.decode(par.substring(igual + 1), charset));
        }
    }

    static String atributo(String encabezado, String nombre) {
        for (String s : encabezado.split(";")) {
            s = s.trim();
            if (s.startsWith(nombre + "="))
                return s.substring(nombre.length() + 1).replace("\"", "");
        }
        return null;
    }
}
