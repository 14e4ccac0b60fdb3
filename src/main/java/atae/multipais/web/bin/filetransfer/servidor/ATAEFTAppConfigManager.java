/*
 * Base class for finding where an application's files sit for a given user. Subclasses supply the
 * list of application file names, the user's installation root and a file's relative path.
 * getInstallationPathForFile joins the root and the relative path. The parameters object is an
 * opaque holder that callers set and read.
 */
package atae.multipais.web.bin.filetransfer.servidor;

import atae.multipais.web.bin.filetransfer.base.ATAEFTException;

import java.util.Vector;

public abstract class ATAEFTAppConfigManager
{

    private Object parameters;

    public ATAEFTAppConfigManager()
    {
    }


    public abstract Vector getAppFileNameForUser(String user, String application)
            throws ATAEFTException;

    /**
     * Fixed suffix rule rather than a property lookup: for application "X" this returns "X_PR".
     */
    public String getHomeArea(String application)
    {
        return application + "_PR";
    }

    public String getInstallationPathForFile(String user, String fileName)
            throws ATAEFTException
    {
        // With no root the relative path is returned alone. Otherwise the two are concatenated
        // with no separator added, e.g. "/u/" + "a.txt" gives "/u/a.txt". The subclass root lookup
        // runs twice on this path.
        if (getInstallationPathForUser(user) == null)
            return getPathForFile(fileName);
        else
            return getInstallationPathForUser(user) + getPathForFile(fileName);
    }

    public abstract String getInstallationPathForUser(String user)
            throws ATAEFTException;

    public Object getParameters()
    {
        return parameters;
    }

    protected abstract String getPathForFile(String fileName)
            throws ATAEFTException;

    public void setParameters(Object newParameters)
    {
        parameters = newParameters;
    }
}
