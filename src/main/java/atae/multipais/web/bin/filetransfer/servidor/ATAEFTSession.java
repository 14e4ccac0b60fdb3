/*
 * Per-user transfer state kept in the HTTP session between requests: the user, the detail of the
 * file being transferred and the application's home area. It is Serializable so the session can
 * hold it across requests.
 */
package atae.multipais.web.bin.filetransfer.servidor;

import java.io.Serializable;

public class ATAEFTSession implements Serializable
{

    private String user;
    private ATAEFTTransferedFileDetail transferedFileDetail;
    private String appHomeArea;

    public String getAppHomeArea()
    {
        return appHomeArea;
    }

    public ATAEFTTransferedFileDetail getTransferedFileDetail()
    {
        return transferedFileDetail;
    }

    public String getUser()
    {
        return user;
    }

    public void setAppHomeArea(String newAppHomeArea)
    {
        appHomeArea = newAppHomeArea;
    }

    public void setTransferedFileDetail(ATAEFTTransferedFileDetail newTransferedFileDetail)
    {
        transferedFileDetail = newTransferedFileDetail;
    }

    public void setUser(String newUser)
    {
        user = newUser;
    }
}
