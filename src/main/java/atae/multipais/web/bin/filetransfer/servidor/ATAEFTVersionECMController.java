package atae.multipais.web.bin.filetransfer.servidor;

import atae.multipais.web.bin.filetransfer.base.ATAEFTException;
import atae.multipais.web.bin.filetransfer.base.ATAEFTTraces;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

/**
 * Controlador de las versiones de los ficheros de las aplicaciones que se distribuyen.
 * Los ficheros de una aplicacion estan en <configurationDirForApplications>/<homeArea>/ y
 * el fichero de control <configurationDirForApplications>/versions.properties guarda, por
 * homeArea/fichero, la version dada al fichero y cuando se anoto: version;instante.
 */
public class ATAEFTVersionECMController
{

    private static final String CONTROL_FILE_NAME = "versions.properties";

    /**
     * Long, so duration * MILLIS_PER_DAY is computed in long. In int, 25 days (2,160,000,000 ms)
     * would overflow.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    // Carpeta de las aplicaciones.
    private static String configurationDir;

    // Dias que se conserva una entrada del fichero de control.
    private static int duration;

    protected ATAEFTVersionECMController()
    {
    }

    /**
     * Metodo que recoge los parametros de inicializacion del controlador.
     */
    public static void initParameters()
    {
        // Any RuntimeException from the lookup falls back to "." and one day. Call this before the
        // other methods, because until then the folder is null and paths start with "null".
        try{configurationDir = ATAEFTServerProperties.getStringProperty(ATAEFTServerProperties.CONFG_APPS_DIR);}catch(RuntimeException e){configurationDir = ".";}
        try{duration = ATAEFTServerProperties.getIntProperty(ATAEFTServerProperties.DURATION);}catch(RuntimeException e){duration = 1;}
    }

    /**
     * Metodo que obtiene la carpeta donde estan los ficheros de una aplicacion.
     * @param fileName nombre del fichero.
     * @param homeArea area de hogar de la aplicacion.
     * @return String con la carpeta.
     */
    public static String getPathForFileName(String fileName, String homeArea)
            throws ATAEFTException
    {
        // fileName is ignored, and only homeArea picks the folder.
        return configurationDir + File.separator + homeArea;
    }

    /**
     * Metodo que obtiene la version de un fichero de una aplicacion: la anotada en el fichero
     * de control o, si no la hay, su instante de modificacion, que se anota.
     */
    public static synchronized String getVersionForFileName(String fileName, String homeArea)
            throws ATAEFTException
    {
        // Load, change and store run under the class lock, so threads of this JVM cannot lose each
        // other's entries. Other processes are not excluded.
        Properties control = loadControl();
        String key = homeArea + "/" + fileName;
        String entry = control.getProperty(key);
        if (entry != null)
            return entry.substring(0, entry.indexOf(';'));

        // lastModified is 0 for a missing file, so such a file gets version "0", and that version
        // is recorded too.
        String version = Long.toString(new File(getPathForFileName(fileName, homeArea), fileName).lastModified());
        // From here on the version stays fixed, even if the file changes, until
        // deleteExpiredDetail drops the entry.
        control.setProperty(key, version + ";" + System.currentTimeMillis());
        storeControl(control);
        return version;
    }

    /**
     * Metodo que borra del fichero de control las entradas anotadas hace mas de duration dias.
     */
    public static synchronized void deleteExpiredDetail()
            throws ATAEFTException
    {
        Properties control = loadControl();
        // With duration 2 the limit is now minus 172,800,000 ms, so an entry noted 3 days ago goes
        // and one noted 1 day ago stays.
        long limit = System.currentTimeMillis() - duration * MILLIS_PER_DAY;
        boolean changed = false;
        // Removing through the values() iterator removes the whole key from the Properties.
        for (Iterator it = control.values().iterator(); it.hasNext();)
        {
            String entry = (String) it.next();
            // A non-numeric instant throws NumberFormatException, which is not turned into
            // ATAEFTException.
            if (Long.parseLong(entry.substring(entry.indexOf(';') + 1)) < limit)
            {
                it.remove();
                changed = true;
            }
        }
        // The file is rewritten only when an entry was removed.
        if (changed)
            storeControl(control);
    }

    private static Properties loadControl()
            throws ATAEFTException
    {
        Properties control = new Properties();
        File file = new File(configurationDir, CONTROL_FILE_NAME);
        // If there is no control file yet, the control starts empty and storeControl creates the
        // file.
        if (file.exists())
        {
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(file);
                control.load(fis);
            }
            catch (IOException e)
            {
                ATAEFTTraces.trace(8, "Error leyendo el fichero de control de versiones: " + e);
                throw new ATAEFTException("100");
            }
            finally
            {
                try { if (fis != null) fis.close(); }catch(IOException e2){}
            }
        }
        return control;
    }

    private static void storeControl(Properties control)
            throws ATAEFTException
    {
        FileOutputStream fos = null;
        try
        {
            // The whole file is rewritten. Properties.store adds a date comment line and keeps
            // neither the previous order nor comments.
            fos = new FileOutputStream(new File(configurationDir, CONTROL_FILE_NAME));
            control.store(fos, "homeArea/fichero=version;instante de anotacion");
        }
        catch (IOException e)
        {
            ATAEFTTraces.trace(8, "Error escribiendo el fichero de control de versiones: " + e);
            throw new ATAEFTException("100");
        }
        finally
        {
            try { if (fos != null) fos.close(); }catch(IOException e2){}
        }
    }
}
