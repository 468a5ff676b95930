package com.belvaro.calixta;

import java.util.Calendar;

import org.apache.commons.httpclient.NameValuePair;

/**
 * Polling thread. Every `time` ms (90000 = 90 s) it fetches logs newer than bufferTs into a
 * circular buffer of 500 slots, then notifies the listener, which drains the buffer with next().
 */
public class LogReceptor extends Thread
{

    /**
     * A bufferFront of -1 means empty, and then bufferRear is also -1. Both indexes wrap to 0
     * after bufferSize - 1.
     */
    private LogDetail[] buffer;
    private int bufferFront;
    private int bufferRear;
    private int bufferSize = 500;
    private double bufferTs;
    /**
     * The loop checks this once per cycle, so stopping can take up to one sleep period.
     */
    private volatile boolean stop = false;
    private Calendar cal;
    private String mTipo = "";
    private int idEnvio;
    private LogDetailListenerI listener = null;
    private long time = 90000;

    /**
     * Construye un nuevo LogReceptor
     * @param cal La fecha desde donde quiere consultarse los logs de detalle
     */
    public LogReceptor(Calendar cal){
        this.cal = cal;
        initLogReceptor();
    }

    /**
     * Construye un nuevo LogReceptor
     * @param cal La fecha de inicio en que se empezarán a consultar los logs
     * @param idEnvio El identificador del envío que se quiere consultar
     */
    public LogReceptor(Calendar cal, int idEnvio){
        this.cal = cal;
        this.idEnvio = idEnvio;
        initLogReceptor();
    }

    /**
     * Construye un nuevo LogReceptor
     * @param cal La fecha de inicio en que se empezarán a consultar los logs
     * @param mTipo El tipo de envío que se quiere consultar
     */
    public LogReceptor(Calendar cal, String mTipo){
        this.cal = cal;
        this.mTipo = mTipo;
        initLogReceptor();
    }

    /**
     * Define el listener que escuchará los eventos del LogReceptor
     * @param listener El objeto que se registrará como listener
     */
    public void register(LogDetailListenerI listener){
        this.listener = listener;
    }
    
    /**
     * Permite cambiar el valor del fecha a partir de la cual se empiezan a consultar los logs.
     * @param cal El calendario con la fecha de interés
     */
    public void setCal(Calendar cal){
        // This clears the previous Calendar object, which the caller may still hold, unless the
        // caller passes that same object back. It also discards any unread buffered entries.
        if(this.cal != cal) this.cal.clear();
        this.cal = cal;
        initLogReceptor();
    }

    /**
     * Devuelve el calendario con la fecha/hora inicial de las peticiones de logs
     * @return El calendario con el que se inicializó el objeto
     */
    public Calendar getInitCal(){
        return this.cal;
    }

    /**
     * Devuelve el calendario con la fecha/hora más reciente del log recuperado
     * @return El calendario con la fecha/hora más reciente
     */
    public Calendar getActualCal(){
        Calendar actualCal = Calendar.getInstance();
        // bufferTs is the newest timestamp inserted so far, or the start time if nothing has
        // arrived.
        actualCal.setTimeInMillis(Utils.doubleToTime(this.bufferTs));
        return actualCal;
    }

    private void initLogReceptor(){
        this.buffer = new LogDetail[bufferSize];
        this.bufferFront = -1;
        this.bufferRear = -1;
        // bufferTs is the "tsDesde" cursor sent to the server and starts at the given date.
        this.bufferTs = Utils.timeToDouble(this.cal.getTimeInMillis());
    }

    /**
     * Inicia la consulta y envío de los logs. El listener se notifica cada vez que concluye la consulta y el llenado del buffer
     * @throws GatewayException Si no se ha configurado el listener
     */
    public void startReceptor() throws GatewayException{
        if(listener == null) throw new GatewayException("Debe registrar un objeto listener.");
        this.start();
    }

    /**
     * Detiene la consulta periódica
     */
    public void stopReceptor(){
        this.stop = true;
    }

    private boolean insertToBuffer(LogDetail element){

        if(isBufferFull()) return false;

        // Buffer circular: al llegar al final se regresa al inicio
        if(bufferRear == bufferSize - 1) 
            bufferRear = 0;
        else
            bufferRear++;
        
        // Stores a clone, so later changes to the parsed object do not reach the buffer.
        buffer[bufferRear] = (LogDetail) element.clone();
        if(bufferFront == -1) bufferFront = 0;
        
        // The cursor only moves forward, even if rows arrive out of order.
        if(element.getDateTimeTs() > bufferTs){
            bufferTs = element.getDateTimeTs();
        }
        return true;
    }

    /**
     * Devuelve el siguiente elemento del log
     * @return El objeto con la información más antigua sin procesar
     */
    public LogDetail next(){

        // Returns null when empty, so consumers read until null.
        if(isBufferEmpty()) return null;
        LogDetail element = buffer[bufferFront];
        // Taking the last element resets both indexes to the empty marker.
        if(bufferFront == bufferRear){
            bufferFront = -1;
            bufferRear = -1;
        }
        else if(bufferFront == bufferSize - 1) bufferFront = 0;
        else bufferFront++;
        return element;
    }

    private boolean isBufferEmpty(){

        if (bufferFront == -1) return true;
	return false;
    }

    private boolean isBufferFull(){

        // Full when rear sits directly behind front, including the wrap case of front 0 and rear
        // 499.
        if ((bufferRear + 1 == bufferFront) || (bufferFront == 0 && bufferRear == bufferSize - 1)) return true;
	return false;
    }

    public void run(){
        try{
            while(!stop){
                if(!isBufferFull()){
                    int pageLength = bufferSize;
                    if(!isBufferEmpty()){
                        // Asks only for the free slots. For example, front 490 and rear 9 means
                        // 500 + 9 - 490 + 1 = 20 used, so 480 are requested.
                        pageLength -= bufferRear >= bufferFront ? bufferRear - bufferFront + 1 : bufferSize + bufferRear - bufferFront + 1;
                    }
                    // A failed fetch is printed and retried on the next cycle.
                    try{
                        getLogs(pageLength);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                if(!isBufferEmpty()) listener.newLogDetails(this);
                // The first fetch happens right after start, and each later fetch follows a full
                // sleep.
                sleep(time);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }catch(Throwable e){
            e.printStackTrace();
        }
    }
    
    private void getLogs(int pageLength) throws GatewayException{

        // Without an id the request sends idEnvio 0, and without a type it sends an empty mtipo.
        NameValuePair[] params = {
            new NameValuePair("idCampana", String.valueOf(this.idEnvio)),
            new NameValuePair("tsDesde", String.valueOf(this.bufferTs)),
            new NameValuePair("mtipo", String.valueOf(this.mTipo)),
            new NameValuePair("pageLen", String.valueOf(pageLength)),
            new NameValuePair("version", "2.0")
        };
        String resp = Utils.sendHttpRequest("sms.remote.getlastlogs.sa", params);
        if(resp != null)
        {
            resp = resp.trim();
            // Si la respuesta es diferente a vacío
            if(!resp.equalsIgnoreCase(""))
            {
                // Se separa cada línea de resultado
                String[] tokens = resp.split("\r\n");
                String token = null, macroTipo;
                
                for(int i=0; i < tokens.length; i++)
                {
                    // Se separa cada campo de cada línea de resultado
                    token = tokens[i];
                    // The message text may itself contain commas, so every field after the fixed
                    // ones is rejoined with commas.
                    String[] messageProps = token.split(",");
                    LogDetail logElement;
                    macroTipo = messageProps[0];

                    // SMS rows are macro,type,phone,cost,ts,status,list,idEnvio,message. VOZ rows
                    // add duration and ringTime before ts.
                    if(macroTipo.equals("SMS"))
                    {
                        LogDetailSMS logDetail = new LogDetailSMS();
                        logDetail.setType(messageProps[1]);
                        logDetail.setTelephone(messageProps[2]);
                        logDetail.setCost(messageProps[3]);
                        logDetail.setDateTime(Double.parseDouble(messageProps[4]));
                        
                        logDetail.setStatus(messageProps[5]);
                        logDetail.setList(messageProps[6]);
                        logDetail.setIdEnvio(new Integer(Integer.parseInt(messageProps[7])));
                        String message = "";
                        for(int iM=8; iM < messageProps.length; iM++)
                        {
                            if(!message.equalsIgnoreCase(""))
                                message+=",";

                            message = message.concat(messageProps[iM]);
                        }
                            logDetail.setMessage(message);

                        logElement = logDetail;

                    }else if(macroTipo.equals("VOZ"))
                    {
                        LogDetailVoz logDetail = new LogDetailVoz();

                        logDetail.setType(messageProps[1]);
                        logDetail.setTelephone(messageProps[2]);
                        logDetail.setCost(messageProps[3]);
                        logDetail.setDuration(messageProps[4]);
                        logDetail.setRingTime(messageProps[5]);
                        logDetail.setDateTime(Double.parseDouble(messageProps[6]));
                        logDetail.setStatus(messageProps[7]);
                        logDetail.setList(messageProps[8]);
                        logDetail.setIdEnvio(new Integer(Integer.parseInt(messageProps[9])));
                        String message = "";

                        for(int iM=10; iM < messageProps.length; iM++)
                        {
                            if(!message.equalsIgnoreCase(""))
                                message+=",";
                            message = message.concat(messageProps[iM]);
                        }
                        
                        logDetail.setMessage(message);
                        logElement = logDetail;
                    }else
                    {
                        // Rows with an unknown macro type still take a slot, as an empty
                        // LogDetail.
                        logElement = new LogDetail();
                    }

                    // The result is ignored, so rows that arrive once the buffer is full are
                    // dropped.
                    insertToBuffer(logElement);
                }
            }
        }
    }
}
