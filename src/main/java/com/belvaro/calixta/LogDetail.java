/*
 * Holds one row of a send log as plain mutable fields with getters and setters. The eight-argument
 * constructor fills every field except idEnvio, which only setIdEnvio sets, and the empty
 * constructor leaves every field null or 0.0. clone gives a shallow field-by-field copy, and
 * toString prints every field as name=value pairs joined by commas.
 */
package com.belvaro.calixta;

/**
 * Detalle de un renglón de log de envío, tal como lo arma LogReceptor. LogDetailSMS y
 * LogDetailVoz fijan el macro tipo; un renglón de tipo desconocido queda como LogDetail vacío.
 */
public class LogDetail implements Cloneable
{
    private String macroType;
    private String type;
    private String telephone;
    private String cost;
    private double dateTime;
    private String status;
    private String list;
    /**
     * Boxed so it can stay null: neither constructor sets it, and toString prints null for it
     * until setIdEnvio is called.
     */
    private Integer idEnvio;
    private String message;

    public LogDetail(){
    }

    /**
     * Parameters map to fields by position, not by name: abonado goes to cost, fecha to dateTime,
     * estado to status, lista to list, informacion_extra to message, and macroType comes last.
     */
    public LogDetail(String tipo, String telefono, String abonado, double fecha, String estado, String lista, String informacion_extra, String macroType){
        this.type = tipo;
        this.telephone = telefono;
        this.cost = abonado;
        this.dateTime = fecha;
        this.status = estado;
        this.list = lista;
        this.message = informacion_extra;
        this.macroType = macroType;
    }

    public String getMacroType(){
        return this.macroType;
    }

    public void setMacroType(String macroType){
        this.macroType = macroType;
    }

    public String getType(){
        return this.type;
    }

    public void setType(String type){
        this.type = type;
    }

    public String getTelephone(){
        return this.telephone;
    }

    public void setTelephone(String telephone){
        this.telephone = telephone;
    }

    public String getCost(){
        return this.cost;
    }

    public void setCost(String cost){
        this.cost = cost;
    }

    /**
     * La fecha/hora en la forma double de Utils.timeToDouble.
     */
    public double getDateTimeTs(){
        return this.dateTime;
    }

    public void setDateTime(double dateTime){
        this.dateTime = dateTime;
    }

    public String getStatus(){
        return this.status;
    }

    public void setStatus(String status){
        this.status = status;
    }

    public String getList(){
        return this.list;
    }

    public void setList(String list){
        this.list = list;
    }

    public Integer getIdEnvio(){
        return this.idEnvio;
    }

    public void setIdEnvio(Integer idEnvio){
        this.idEnvio = idEnvio;
    }

    public String getMessage(){
        return this.message;
    }

    public void setMessage(String message){
        this.message = message;
    }

    /**
     * Copies through Object.clone, so the copy and the original share the same String and Integer
     * instances, both immutable types. The class implements Cloneable, so the catch only turns the
     * checked exception into an InternalError.
     */
    public Object clone(){
        try{
            return super.clone();
        }catch(CloneNotSupportedException e){
            throw new InternalError(e.getMessage());
        }
    }

    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("macroType=").append(this.macroType);
        sb.append(",type=").append(this.type);
        sb.append(",telephone=").append(this.telephone);
        sb.append(",cost=").append(this.cost);
        // dateTime is printed as the raw double, for example about 46086.43 for 5 March 2026
        // 10:20:30, not as a formatted date.
        sb.append(",dateTime=").append(this.dateTime);
        sb.append(",status=").append(this.status);
        sb.append(",list=").append(this.list);
        sb.append(",idEnvio=").append(this.idEnvio);
        sb.append(",message=").append(this.message);
        return sb.toString();
    }
}
