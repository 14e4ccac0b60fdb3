package atae.multipais.web.bin.filetransfer.base;

import java.util.Date;

public class ATAEFTTraces
{

    // true si se escriben las trazas en la salida estandar.
    public static boolean withTraces;

    protected ATAEFTTraces()
    {
    }

    /**
     * Escribe una linea de traza si las trazas estan activas.
     * @param level nivel de la traza: 2 informacion, 8 error, 32 detalle.
     * @param text texto de la traza.
     */
    public static void trace(int level, String text)
    {
        // A static boolean starts false, so nothing is written until it is set. The level is
        // printed but never used as a filter.
        if (withTraces)
            System.out.println(new Date() + " FT[" + level + "] " + text);
    }
}
