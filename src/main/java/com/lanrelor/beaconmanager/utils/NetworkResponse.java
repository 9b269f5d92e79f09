package com.lanrelor.beaconmanager.utils;

import java.io.Serializable;

/**
 * Clase donde definiremos los valores de la respuesta: código y contenido.
 */
public class NetworkResponse implements Serializable {
    /**
     * Either an HTTP status, the error number from a 401 body, or Network.ERROR_UNEXPECTED.
     */
    private int code;
    private String text;


    public NetworkResponse(int code, String response) {
        this.code=code;
        this.text=response;
    }

    public int getCode() {
        return code;
    }

    public String getText(){
        return this.text;
    }

}
