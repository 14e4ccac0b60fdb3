package atae.multipais.web.bin.filetransfer.servidor;

import atae.multipais.web.bin.filetransfer.base.ATAEFTException;

import java.util.Date;

public class ATAEFTFileNameGenerator
{

    private Object parameters;


    public String getDownloadDir(String user, String fileNamePrefix)
            throws ATAEFTException
    {
        String dir;		
        try
        {
        	dir = ATAEFTServerProperties.getStringProperty(ATAEFTServerProperties.APP_WORK_DIR);
        }
        catch(Exception e)
        {
        	dir = ".";
        }
        
		return dir;
    }

    public String getDownloadFileName(String application)
            throws ATAEFTException
    {
        return application;
    }

    public Object getParameters()
    {
        return parameters;
    }

    public String getUploadDir(String user, String fileNamePrefix)
            throws ATAEFTException
    {
        String dir;		
        try
        {
        	dir = ATAEFTServerProperties.getStringProperty(ATAEFTServerProperties.APP_WORK_DIR);
        }
        catch(Exception e)
        {
        	dir = ".";
        }
        
		return dir;
    }

    public String getUploadFileName(String application, Date timeStamp)
            throws ATAEFTException
    {
        return application;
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
