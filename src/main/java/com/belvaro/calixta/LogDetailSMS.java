/*
 * LogDetail for SMS records; both constructors tag it with macro type "SMS", and it adds no fields
 * of its own.
 */
package com.belvaro.calixta;

public class LogDetailSMS extends LogDetail{

    public LogDetailSMS(){
        super();
        this.setMacroType("SMS");
    }
    
    public LogDetailSMS(String tipo, String telefono, String abonado, double fecha, String estado, String lista, String informacion_extra){
        super(tipo, telefono, abonado, fecha, estado, lista, informacion_extra, "SMS");
    }
    
}
