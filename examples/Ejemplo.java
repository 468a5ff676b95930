import com.belvaro.calixta.EstadoMensaje;
import com.belvaro.calixta.GatewayException;
import com.belvaro.calixta.Logs;
import com.belvaro.calixta.sms.SMSGateway;

/**
 * Ejemplo de uso de la librería: envía un SMS, muestra los saldos y los estados del envío.
 * Toma la conexión y la cuenta de CalixtaConfig.properties.
 * Uso: java -cp "target/classes:target/lib/*" examples/Ejemplo.java <telefono> <mensaje>
 */
public class Ejemplo {
    public static void main(String[] args) {
        try {
            SMSGateway gateway = new SMSGateway();
            int idEnvio = gateway.sendMessage(args[0], args[1]);
            System.out.println("Envío: " + idEnvio);
            System.out.println("Saldos: " + gateway.getSaldos());
            EstadoMensaje[] estados = new Logs().getEstadosMensajes(new int[]{idEnvio});
            for (int i = 0; i < estados.length; i++)
                System.out.println("Estado: " + estados[i].getTelefono() + " " + estados[i].getFechaHora()
                        + " estado=" + estados[i].getEstado() + " " + estados[i].getMensaje());
        } catch (GatewayException e) {
            System.out.println("Error del Gateway: " + e.getMessage());
        }
    }
}
