package atae.multipais.web.bin.filetransfer.base;

public class ATAEFTException extends Exception
{

    // Codigo de error que se devuelve al cliente en ft_Data.
    public String codigo;

    public ATAEFTException(String codigo)
    {
        super(codigo);
        // The code doubles as the message, so getMessage returns it too.
        this.codigo = codigo;
    }
}
