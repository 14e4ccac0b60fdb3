/*
 * Default naming policy for transfers. Upload and download directories both come from the
 * applicationWorkDirectory property. File names and user names pass through unchanged, and the
 * upload timestamp is not used. The parameters field is an opaque holder that callers set and
 * read.
 */
package atae.multipais.web.bin.filetransfer.servidor;

import atae.multipais.web.bin.filetransfer.base.ATAEFTException;

import java.util.Date;

public class ATAEFTFileNameGenerator
{

    private Object parameters;


    public String getDownloadDir(String user, String fileName)
            throws ATAEFTException
    {
        String dir;		
        try
        {
        	// A missing key makes getStringProperty throw a RuntimeException, and unloaded
        	// properties cause a NullPointerException. Either way the catch falls back to the
        	// current directory ".".
        	dir = ATAEFTServerProperties.getStringProperty(ATAEFTServerProperties.APP_WORK_DIR);
        }
        catch(Exception e)
        {
        	dir = ".";
        }
        
		return dir;
    }

    public String getDownloadFileName(String fileName)
            throws ATAEFTException
    {
        return fileName;
    }

    public Object getParameters()
    {
        return parameters;
    }

    public String getUploadDir(String user, String fileName)
            throws ATAEFTException
    {
        String dir;		
        try
        {
        	// Same lookup and "." fallback as getDownloadDir, so uploads and downloads share one
        	// directory.
        	dir = ATAEFTServerProperties.getStringProperty(ATAEFTServerProperties.APP_WORK_DIR);
        }
        catch(Exception e)
        {
        	dir = ".";
        }
        
		return dir;
    }

    public String getUploadFileName(String fileName, Date timeStamp)
            throws ATAEFTException
    {
        return fileName;
    }

    public String getUserName(String ntUser)
            throws ATAEFTException
    {
        return ntUser;
    }

    public void setParameters(Object newParameters)
    {
        parameters = newParameters;
    }

    public ATAEFTFileNameGenerator()
    {
    }
}
