/*
 * SUSTITUTO (stubs/): hace las veces del envoltorio Serializable de la aplicacion que aloja
 * el servicio, con el que guarda su "contexto" en la sesion HTTP. Solo lo que usa el servidor.
 */
package com.grupobbva.ii.sf.base;

import java.io.Serializable;

public class ObjetoSerializable implements Serializable
{

    private Object objeto;

    public ObjetoSerializable(Object objeto)
    {
        this.objeto = objeto;
    }

    public Object getObjeto()
    {
        return objeto;
    }
}
