package com.belvaro.calixta;

/**
 * Called on the LogReceptor thread, and only when its buffer holds entries.
 */
public interface LogDetailListenerI
{
    /**
     * Se invoca cada vez que se cumple el intervalo definido entre consultas y hay nuevos detalles de logs disponibles
     * para revisar
     *
     * @param recibidor La instancia del objeto LogReceptor que consultó los logs y desde donde puede obtenerse el
     * siguiente detalle de log con el método next();
     */
    public void newLogDetails(LogReceptor recibidor);
}
