/*
 * Lists an application's files as the regular files in the folder that ATAEFTVersionECMController
 * gives for the application, sorted by path. A missing or unreadable folder gives an empty list.
 * The installation path is always null and the per-file path an empty string.
 */
package atae.multipais.web.bin.filetransfer.servidor;

import atae.multipais.web.bin.filetransfer.base.ATAEFTException;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * Manager de configuracion de aplicacion que toma como ficheros de la aplicacion
 * los ficheros de su carpeta: <configurationDirForApplications>/<homeArea>/.
 */
public class ATAEFTDirectoryAppConfigManager extends ATAEFTAppConfigManager
{

    public ATAEFTDirectoryAppConfigManager()
    {
    }

    public Vector getAppFileNameForUser(String user, String application)
            throws ATAEFTException
    {
        Vector fileNames = new Vector();
        File[] files = new File(ATAEFTVersionECMController.getPathForFileName(null, application)).listFiles();
        if (files != null)
        {
            // Sorting by path fixes the order of the list, for example a.txt before b.txt.
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++)
                if (files[i].isFile())
                    fileNames.addElement(files[i].getName());
        }
        return fileNames;
    }

    public String getInstallationPathForUser(String user)
            throws ATAEFTException
    {
        return null;
    }

    protected String getPathForFile(String fileName)
            throws ATAEFTException
    {
        return "";
    }
}
