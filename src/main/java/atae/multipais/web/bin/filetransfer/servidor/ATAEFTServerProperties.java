/*
 * Static, process-wide holder for the server configuration, loaded once from a properties file and
 * read through typed getters keyed by the constants below. load must succeed before any getter is
 * called; until then properties is null and every getter throws a NullPointerException. Every
 * getter goes through getProperty, which throws on a missing key. The numeric getters can also
 * throw NumberFormatException on malformed text.
 */
package atae.multipais.web.bin.filetransfer.servidor;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

public class ATAEFTServerProperties
{
    public static final String AUTH_CHECK_CLASS = "authorizationCheckerClass";

    public static final String FILE_NAME_GENER = "fileNameGenerator";

    public static final String APP_CONF_MANAGER = "appConfigurationManager";

    public static final String CHECK_AUTH = "checkAuthorization";

    public static final String CREATE_SES_IFNO_EX = "createSessionIfNoExists";

    public static final String OVERRIDE = "override";

    public static final String COMPRESSION = "compression";

    public static final String COMPRESSION_DIS = "compressionForDistribution";

    public static final String BUFFERSIZE = "bufferSize";

    public static final String TEMPORARY_DIR = "temporaryDirectory";

    public static final String TRACES = "withTraces";

    public static final String DEL_WHEN_INTERR = "deleteTemporaryWhenInterruption";

    public static final String DEL_WHEN_CANCEL = "deleteTemporaryWhenCancel";

    public static final String APP_WORK_DIR = "applicationWorkDirectory";
    
    public static final String HOME_AREA_ID = "applicationHomeArea";
    
    public static final String DURATION = "duration";

    public static final String USER_OVERRIDE = "userOverride";

    public static final String USER_INTERRUP_CONT = "userInterruptionContinue";

    public static final String APPLICATION = "application";

    public static final String ECM_USERID = "ecmUserid";

    public static final String ECM_PASSWORD = "ecmPassword";

    public static final String CONFG_APPS_DIR = "configurationDirForApplications";

    /**
     * Used when load receives null. As a relative path it is resolved against the JVM working
     * directory.
     */
    protected static final String DEFAULT_FILE_NAME = "ftServer.properties";

    /**
     * Shared by all callers. It is null until a load succeeds and is reset to null when loading
     * fails, so a later load can retry.
     */
    protected static Properties properties;

    protected ATAEFTServerProperties()
    {}

    public static boolean getBooleanProperty(String name)
    {
        // Anything other than "true" in any letter case, e.g. "yes", gives false rather than an
        // error.
        return Boolean.valueOf(getProperty(name)).booleanValue();
    }

    public static char getCharProperty(String name)
    {
        // Only the first character is used; an empty value throws StringIndexOutOfBoundsException.
        return getProperty(name).charAt(0);
    }

    public static double getDoubleProperty(String name)
    {
        return Double.valueOf(getProperty(name)).doubleValue();
    }

    public static float getFloatProperty(String name)
    {
        return Float.valueOf(getProperty(name)).floatValue();
    }

    public static int getIntProperty(String name)
    {
        // parseInt does not trim, and Properties keeps trailing spaces in a value, so "10 " throws
        // NumberFormatException.
        return Integer.parseInt(getProperty(name));
    }

    public static long getLongProperty(String name)
    {
        return Long.parseLong(getProperty(name));
    }

    public static String getProperty(String name)
    {
        String value = properties.getProperty(name);
        if (value == null)
            throw new RuntimeException("property " + name + " not found");
        else
            return value;
    }

    public static String getStringProperty(String name)
    {
        return getProperty(name);
    }

    public static void listProperties(PrintStream out)
    {
        properties.list(out);
    }

    /**
     * Returns true when this call read the file. It returns false when properties were already
     * loaded; fileName is then ignored, so a second caller naming a different file still sees the
     * first one.
     */
    public static boolean load(String fileName)
            throws Exception
    {
        if (properties == null)
        {
            properties = new Properties();
            try
            {
                if (fileName == null)
                    loadProperties(DEFAULT_FILE_NAME);
                else
                    loadProperties(fileName);
                return true;
            }
            catch (Exception e)
            {
                // Resetting to null keeps a half-filled Properties from being treated as loaded.
                properties = null;
                throw e;
            }
        }
        else
        {
            return false;
        }
    }

    private static void loadProperties(String fileName)
            throws IOException
    {
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try
        {
            fis = new FileInputStream(fileName);

            bis = new BufferedInputStream(fis);
            // Properties.load reads the stream as ISO-8859-1 and accepts key=value or key:value
            // lines.
            properties.load(bis);
        }
        finally
        {
            // Closing bis also closes fis beneath it. bis is null only when opening the file
            // failed, which leaves nothing open.
            if (bis != null)
                bis.close();
        }
    }
}
