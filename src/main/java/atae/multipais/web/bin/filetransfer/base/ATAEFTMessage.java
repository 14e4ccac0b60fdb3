/*
 * Holds a protocol message as named fields, kept in the order they were set, and turns it into
 * text and back. format writes name=Base64 pairs joined by '&', built from each value's ISO-8859-1
 * bytes. unformat parses that shape and adds or overwrites fields in the same map. Failures are
 * traced at level 8 and raised with code 100 or 304.
 */
package atae.multipais.web.bin.filetransfer.base;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ATAEFTMessage
{

    // Campos del mensaje por nombre, en el orden en que se asignaron.
    private Map fields = new LinkedHashMap();

    public ATAEFTMessage()
    {
    }

    /**
     * Obtiene el mensaje con la forma del protocolo: nombre=B64&nombre=B64...
     * @return String con el mensaje formateado.
     * @throws ATAEFTException
     */
    public String format()
            throws ATAEFTException
    {
        StringBuffer formatted = new StringBuffer();
        try
        {
            for (Iterator it = fields.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry field = (Map.Entry) it.next();
                if (formatted.length() > 0)
                    formatted.append('&');
                formatted.append(field.getKey()).append('=');
                // String.valueOf turns a null value into "null". For example, field ft_RC with
                // value OK is written as ft_RC=T0s=. The MIME encoder breaks lines after 76 output
                // characters, and the MIME decoder in unformat skips those breaks.
                formatted.append(Base64.getMimeEncoder().encodeToString(String.valueOf(field.getValue()).getBytes("ISO-8859-1")));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            ATAEFTTraces.trace(8, "Error formateando mensaje: " + e);
            throw new ATAEFTException("100");
        }
        return formatted.toString();
    }

    public Object getValueAt(String fieldName)
    {
        return fields.get(fieldName);
    }

    public void setValueAt(String fieldName, Object newValue)
    {
        fields.put(fieldName, newValue);
    }

    /**
     * Recoge los campos de un mensaje con la forma del protocolo.
     * @param formattedData mensaje formateado.
     * @throws ATAEFTException
     */
    public void unformat(String formattedData)
            throws ATAEFTException
    {
        if (formattedData == null || formattedData.length() == 0)
            return;
        String[] pairs = formattedData.split("&");
        try
        {
            for (int i = 0; i < pairs.length; i++)
            {
                // Names are not encoded, so they must not contain '&' or '='. The first '=' splits
                // name from value, which leaves any Base64 padding in the value. A pair without
                // '=', such as the empty one from "&&", ends in code 304.
                int equal = pairs[i].indexOf('=');
                if (equal < 0)
                    throw new IllegalArgumentException("Campo sin valor: " + pairs[i]);
                byte[] value = Base64.getMimeDecoder().decode(pairs[i].substring(equal + 1));
                fields.put(pairs[i].substring(0, equal), new String(value, "ISO-8859-1"));
            }
        }
        catch (Exception e)
        {
            ATAEFTTraces.trace(8, "Error leyendo mensaje: " + e);
            throw new ATAEFTException("304");
        }
    }
}
