package com.belvaro.calixta;

/**
 * <p>Clase utilizada para identificar todo lo relacionado con Saldos:</p>
 * <p>El saldo disponible y su id.</p>
 */
public class Saldo {
    private double disponible;
    private int id;
    /**
     * Este método es el encaghado de asignar los valores de disponible.
     * @param disponible un número Real
     */
    public void setDisponible(double disponible) {
        this.disponible = disponible;
    }
     /**
     * Este método es el encaghado de asignar los valores de id.
     * @param id un número entero
     */
    public void setId(int id) {
        this.id = id;
    }
    /**
     * Este método es el encaghado de obtener los valores de disponible.
     * @return disponible un número Real
     */
    public double getDisponible() {
        return disponible;
    }
    /**
     * Este método es el encaghado de obtener los valores de id.
     * @return id un número entero
     */
    public int getId() {
        return id;
    }
    
    /**
     * This is the only constructor, so id and disponible must both be given.
     */
    public Saldo(int id,double disponible) {
        this.id = id;
        this.disponible = disponible;
    }
    
    /**
     * For example, id 3 with 12.5 available prints "3=>12.5".
     */
    public String toString(){
        return ""+this.id+"=>"+this.disponible;
    }
}
