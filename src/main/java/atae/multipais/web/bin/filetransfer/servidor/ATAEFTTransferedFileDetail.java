/*
 * Serializable record of one file transfer: its type, client and server names, folder, temporary
 * file, byte counts, time and result, each read and set through plain accessors. Counts and flags
 * are wrapper types, so null marks a value not set yet. toString joins them into one journal line.
 */
package atae.multipais.web.bin.filetransfer.servidor;

import java.io.Serializable;
import java.util.Date;

public class ATAEFTTransferedFileDetail implements Serializable
{

    // "upload", "download" o "updateFiles".
    private String transferType;
    private String clientFileName;
    private String path;
    private String serverFileName;
    private String temporaryFileName;
    private String transferResult;
    /**
     * Both counts are Long and may be null; toString prints them as transfered/total.
     */
    private Long totalLength;
    private Long transferedLength;
    private Date timeStamp;
    /**
     * Starts null, while askInterruption starts as TRUE.
     */
    private Boolean askOverride;
    // Se lee antes de asignarse en la primera recepcion de un fichero.
    private Boolean askInterruption = Boolean.TRUE;

    /**
     * Gives TRUE until setAskInterruption is called, because of the field's initializer, and gives
     * null once null is set.
     */
    public Boolean getAskInterruption()
    {
        return askInterruption;
    }

    public Boolean getAskOverride()
    {
        return askOverride;
    }

    public String getClientFileName()
    {
        return clientFileName;
    }

    public String getPath()
    {
        return path;
    }

    public String getServerFileName()
    {
        return serverFileName;
    }

    public String getTemporaryFileName()
    {
        return temporaryFileName;
    }

    public Date getTimeStamp()
    {
        return timeStamp;
    }

    public Long getTotalLength()
    {
        return totalLength;
    }

    public Long getTransferedLength()
    {
        return transferedLength;
    }

    public String getTransferResult()
    {
        return transferResult;
    }

    public String getTransferType()
    {
        return transferType;
    }

    public void setAskInterruption(Boolean newAskInterruption)
    {
        askInterruption = newAskInterruption;
    }

    public void setAskOverride(Boolean newAskOverride)
    {
        askOverride = newAskOverride;
    }

    public void setClientFileName(String newClientFileName)
    {
        clientFileName = newClientFileName;
    }

    public void setPath(String newPath)
    {
        path = newPath;
    }

    public void setServerFileName(String newServerFileName)
    {
        serverFileName = newServerFileName;
    }

    public void setTemporaryFileName(String newTemporaryFileName)
    {
        temporaryFileName = newTemporaryFileName;
    }

    public void setTimeStamp(Date newTimeStamp)
    {
        timeStamp = newTimeStamp;
    }

    public void setTotalLength(Long newTotalLength)
    {
        totalLength = newTotalLength;
    }

    public void setTransferedLength(Long newTransferedLength)
    {
        transferedLength = newTransferedLength;
    }

    public void setTransferResult(String newTransferResult)
    {
        transferResult = newTransferResult;
    }

    public void setTransferType(String newTransferType)
    {
        transferType = newTransferType;
    }

    // Linea del diario de transferencias.
    public String toString()
    {
        // Null fields print as the text null. Example: type upload, client and server name a.bin,
        // path w, temporary a.bin.t, 10 of 25 bytes and result OK give upload a.bin -> w/a.bin
        // (temporal a.bin.t, 10/25 bytes, fecha <date>): OK.
        return transferType + " " + clientFileName + " -> " + path + "/" + serverFileName
                + " (temporal " + temporaryFileName + ", " + transferedLength + "/" + totalLength
                + " bytes, fecha " + timeStamp + "): " + transferResult;
    }
}
