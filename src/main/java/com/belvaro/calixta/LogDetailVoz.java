/*
 * LogDetail for voice records; both constructors tag it "VOZ". It adds a call duration and a ring
 * time and appends both to the parent's toString text.
 */
package com.belvaro.calixta;

public class LogDetailVoz extends LogDetail{

    /**
     * Both are kept as the raw text given, with no parsing or unit conversion; the no-argument
     * constructor leaves them null.
     */
    private String duration;
    private String ringTime;

    /**
     * Gives the parent's text followed by ",duration=" and ",ringTime=" with their values; a null
     * field prints as "null".
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append(",duration=");
        sb.append(this.duration);
        sb.append(",ringTime=");
        sb.append(this.ringTime);
        return sb.toString();
    }
    
    public LogDetailVoz(){
        super();
        this.setMacroType("VOZ");
    }
    
    public LogDetailVoz(String tipo, String telefono, String abonado, double fecha, String estado, String lista, String informacion_extra, String duration, String ringTime){
        super(tipo, telefono, abonado, fecha, estado, lista, informacion_extra, "VOZ");
        this.duration = duration;
        this.ringTime = ringTime;
    }
    
    public String getDuration(){
        return this.duration;
    }

    public void setDuration(String duration){
        this.duration = duration;
    }

    public String getRingTime(){
        return this.ringTime;
    }

    public void setRingTime(String ringTime){
        this.ringTime = ringTime;
    }
}
