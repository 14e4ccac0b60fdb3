/*
 * SUSTITUTO (stubs/): hace las veces del servicio corporativo de autenticacion de usuarios.
 * Solo autoriza a un usuario cuando la password recibida es la que tiene escrita en
 * stubs/users.properties (leido desde la carpeta de trabajo, como ftServer.properties).
 */
package atae.multipais.web.bin.filetransfer.servidor;

import atae.multipais.web.bin.filetransfer.base.ATAEFTTraces;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ATAEFTUsersFileAuthorizationChecker implements ATAEFTAuthorizationChecker
{

    public static final String USERS_FILE_NAME = "stubs/users.properties";

    public boolean checkAuthorization(String user, String password)
    {
        Properties users = new Properties();
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(USERS_FILE_NAME);
            users.load(fis);
        }
        catch (IOException e)
        {
            ATAEFTTraces.trace(8, "No se puede leer el fichero de usuarios: " + e);
            return false;
        }
        finally
        {
            try { if (fis != null) fis.close(); }catch(IOException e2){}
        }
        return user != null && password != null && password.equals(users.getProperty(user));
    }
}
