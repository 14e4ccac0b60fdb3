package atae.multipais.web.bin.filetransfer.base;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Envia y recibe parametros con nombre: long con el numero de parametros y,
 * por cada uno, int longitud + nombre y int longitud + valor, en UTF-8.
 */
public class ATAEFTDataSender
{

    private DataOutputStream out;

    private DataInputStream in;

    // Parametros que quedan por recibir.
    private long parametersLeft;

    // Bytes que quedan por leer del cuerpo, si se conoce su longitud.
    private long bytesLeft;

    private boolean lengthKnown;

    public ATAEFTDataSender()
    {
    }

    public byte[] getBytesUTF8(String text)
            throws IOException
    {
        return text.getBytes("UTF-8");
    }

    /**
     * Writes only the count. Exactly that many sendString calls must follow, because the receiver
     * reads that many name/value pairs.
     */
    public void beginSend(DataOutputStream newOut, long parameters)
            throws IOException
    {
        out = newOut;
        out.writeLong(parameters);
    }

    public void sendString(byte[] name, byte[] value)
            throws IOException
    {
        out.writeInt(name.length);
        out.write(name);
        out.writeInt(value.length);
        out.write(value);
        // Flushed after every parameter, so it reaches the peer even if the caller never flushes.
        out.flush();
    }

    /**
     * A negative contentLength means the length is unknown, which turns off the upper bound check
     * in readBlock.
     */
    public void beginReceive(DataInputStream newIn, int contentLength)
            throws IOException
    {
        in = newIn;
        bytesLeft = contentLength;
        lengthKnown = contentLength >= 0;
        parametersLeft = in.readLong();
        // The 8 bytes of the count are part of the body, so they come off the remaining length.
        bytesLeft -= 8;
    }

    /**
     * Lee parametros hasta encontrar el de nombre dado y devuelve su valor.
     * @param name nombre del parametro.
     * @return String con el valor.
     * @throws IOException si el parametro no llega o el cuerpo no es valido.
     */
    public String receiveString(String name)
            throws IOException
    {
        // Parameters ahead of the wanted one are read and dropped, so names must be asked for in
        // sending order, each once.
        while (parametersLeft > 0)
        {
            parametersLeft--;
            String paramName = new String(readBlock(), "UTF-8");
            String value = new String(readBlock(), "UTF-8");
            if (paramName.equals(name))
                return value;
        }
        throw new IOException("Parametro no recibido: " + name);
    }

    private byte[] readBlock()
            throws IOException
    {
        int length = in.readInt();
        bytesLeft -= 4;
        // The 4 length bytes are already subtracted, so a length above what is left of a known
        // body fails before any array is allocated.
        if (length < 0 || (lengthKnown && length > bytesLeft))
            throw new IOException("Longitud de parametro no valida: " + length);
        byte[] block = new byte[length];
        in.readFully(block);
        bytesLeft -= length;
        return block;
    }
}
