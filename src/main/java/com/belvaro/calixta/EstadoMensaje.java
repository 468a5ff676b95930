/*
 * Holds one message's status record: a send id, phone number, date-time text, numeric status and
 * message text. Each field is set and read through plain accessors with no checks, so a field
 * never set stays 0 or null.
 */
package com.belvaro.calixta;

public class EstadoMensaje{

    private int idEnvio;
    private String telefono;
    /**
     * Kept as text exactly as given; nothing here parses it or checks its format.
     */
    private String fechaHora;
    private int estado;
    private String mensaje;

    public void setIdEnvio(int idEnvio){
        this.idEnvio = idEnvio;
    }

    public void setTelefono(String telefono){
        this.telefono = telefono;
    }

    public void setFechaHora(String fechaHora){
        this.fechaHora = fechaHora;
    }

    public void setEstado(int estado){
        this.estado = estado;
    }

    public void setMensaje(String mensaje){
        this.mensaje = mensaje;
    }

    public int getIdEnvio(){
        return this.idEnvio;
    }

    public String getTelefono(){
        return this.telefono;
    }

    public String getFechaHora(){
        return this.fechaHora;
    }

    public int getEstado(){
        return this.estado;
    }

    public String getMensaje(){
        return this.mensaje;
    }
}
