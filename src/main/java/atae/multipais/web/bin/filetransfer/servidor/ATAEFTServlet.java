/*
 * HTTP servlet that runs file transfer exchanges over POST. init loads the server properties and
 * parameters and checks that the configured helper classes can be loaded. Each POST creates a
 * fresh ATAEFTServer, which works through one fixed sequence: read the framed request, execute,
 * then write the framed reply. When a session is available, transfer state is carried between
 * requests in its "fileTransferSession" attribute. Any Throwable ends in gestionarExcepcion, which
 * sends a fixed error reply in the same framing.
 */
package atae.multipais.web.bin.filetransfer.servidor;

import atae.multipais.web.bin.filetransfer.base.ATAEFTDataSender;
import atae.multipais.web.bin.filetransfer.base.ATAEFTException;
import atae.multipais.web.bin.filetransfer.base.ATAEFTTraces;

import com.grupobbva.ii.sf.base.ObjetoSerializable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ATAEFTServlet extends HttpServlet
{

    /**
     * Does nothing, so a GET gets an empty response; transfers use POST only.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException
    {	
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws IOException
    {
        try
        {
            processPost(req, res);
        }
        catch (Throwable e)
        {
            ATAEFTTraces.trace(8, "Excepción no controlada en el servidor: " + e);
            gestionarExcepcion(e, req, res);
        }
    }

    private void formatAndSendDataToClient(HttpServletResponse res, ATAEFTServer server)
            throws ATAEFTException
    {
        String formattedResultData = null;

        try
        {

            res.setContentType("application/octet-plain");

            DataOutputStream out = new DataOutputStream(res.getOutputStream());

            ATAEFTDataSender sender = new ATAEFTDataSender();

            try
            {
                formattedResultData = server.formatMessage();
            }
            catch (ATAEFTException e)
            {
                throw e;
            }

            byte[] param1Bytes = sender.getBytesUTF8("param1");
            byte[] formattedResultDataBytes = sender.getBytesUTF8(formattedResultData);
            // Content-Length is declared before the body is written, so it is computed from the
            // same byte arrays later passed to sendString, plus 16 fixed bytes. "param1" is 6
            // UTF-8 bytes, so a 20-byte message gives 8+6+4+4+20 = 42.
            int responseLength = 8 + param1Bytes.length + 4 + 4 + formattedResultDataBytes.length;

            // The header has to be set before beginSend writes anything, because a response whose
            // body has started is committed.
            res.setIntHeader("Content-Length", responseLength);

            sender.beginSend(out, 1);

            sender.sendString(param1Bytes, formattedResultDataBytes);
        }
        catch (Exception e1)
        {
            // Every failure, including the ATAEFTException rethrown from formatMessage, reaches
            // the caller as code "303".
            ATAEFTTraces.trace(8, "Error intentando enviar mensaje: " + e1.toString());

            throw new ATAEFTException("303");
        }
    }

    /**
     * Sends the same reply whatever was thrown: ft_RC is the Base64 of "ServerException" and
     * ft_Data the Base64 of "100", framed like a normal response. If writing fails, for instance
     * because the output stream is already in use, the client gets nothing and only a trace is
     * left.
     */
    public void gestionarExcepcion(Throwable e, HttpServletRequest req, HttpServletResponse res)
    {

        String formattedResultData = null;

        try
        {
            res.setContentType("application/octet-plain");
            DataOutputStream out = new DataOutputStream(res.getOutputStream());
            ATAEFTDataSender sender = new ATAEFTDataSender();

            formattedResultData = "ft_RC=" + java.util.Base64.getMimeEncoder().encodeToString("ServerException".getBytes("ISO-8859-1")) + "&ft_Data=" + java.util.Base64.getMimeEncoder().encodeToString("100".getBytes("ISO-8859-1"));

            byte[] param1Bytes = sender.getBytesUTF8("param1");
            byte[] formattedResultDataBytes = sender.getBytesUTF8(formattedResultData);
            int responseLength = 8 + param1Bytes.length + 4 + 4 + formattedResultDataBytes.length;

            res.setIntHeader("Content-Length", responseLength);

            sender.beginSend(out, 1);

            sender.sendString(param1Bytes, formattedResultDataBytes);
        }
        catch (Exception e1)
        {
            ATAEFTTraces.trace(8, "No se ha enviado nada al cliente: " + e1.toString());
        }
    }

    private Object getContextInSession(HttpSession session)
    {
        Object context = null;
        ObjetoSerializable wrapper = null;
        try
        {
            // With no "contexto" attribute the wrapper is null. The NullPointerException from
            // getObjeto is swallowed, so the method returns null.
            wrapper = (ObjetoSerializable) session.getValue("contexto");
            context = wrapper.getObjeto();
        }
        catch (NullPointerException npe)
        {
        }
        return context;
    }

    private ATAEFTSession getFileTransferSession(HttpSession session)
    {
        return (ATAEFTSession) session.getValue("fileTransferSession");
    }

    public void init()
            throws ServletException
    {
        super.init();
        try
        {
            // A null init parameter makes load fall back to ftServer.properties. Because the
            // properties are static, a later init reuses whatever file was loaded first.
            ATAEFTServerProperties.load(getInitParameter("propertiesFileName"));
            ATAEFTServer.initParameters();
            ATAEFTVersionECMController.initParameters();
            // Loading the classes here makes a misconfigured class fail init rather than the first
            // request. The checker class is loaded only when authorization checking is on.
            if (ATAEFTServer.checkAuthorization)
                Class.forName(ATAEFTServer.authCheckerClass);
            Class.forName(ATAEFTServer.fileNameGeneratorClass);
            Class.forName(ATAEFTServer.appConfigManagerClass);
        }
        catch (Exception e)
        {
            throw new ServletException(e);
        }
    }

    private HttpSession initializedSession(HttpServletRequest req, boolean create)
    {
        HttpSession session;
        if (create)
            session = req.getSession(true);
        else
            session = req.getSession(false);

        return session;
    }

    private void processPost(HttpServletRequest req, HttpServletResponse res)
            throws ATAEFTException
    {
        ATAEFTServer server = new ATAEFTServer();
        // When createSessionIfNoExists is false and the client has no session, this is null and
        // the server runs without session state.
        HttpSession session = initializedSession(req, ATAEFTServer.createSessionIfNoExists);
        if (session != null)
        {
            server.setNoSession(false);
            // Both managers are initialized from the same "contexto" object, which may be null.
            server.initializeFileNameGenerator(getContextInSession(session));
            server.initializeAppConfigurationManager(getContextInSession(session));
            // The state left by the previous request goes to the server, and whatever the server
            // holds afterwards is saved back. If serverProcess throws, the save is skipped and the
            // stored state is unchanged.
            server.setCurrentSession(getFileTransferSession(session));
            serverProcess(req, res, server);
            saveFileTransferSession(session, server.getCurrentSession());
        }
        else
        {
            server.setNoSession(true);
            serverProcess(req, res, server);
        }
    }

    private void receiveAndUnformatDataFromClient(HttpServletRequest req, ATAEFTServer server)
            throws ATAEFTException
    {
        try
        {
            DataInputStream in = new DataInputStream(req.getInputStream());
            ATAEFTDataSender sender = new ATAEFTDataSender();
            ATAEFTTraces.trace(2, "receiveAndUnformatDataFromClient::Content-Length: " + req.getIntHeader("Content-Length"));
            // The read is bounded by the declared Content-Length; getIntHeader returns -1 when the
            // header is absent.
            sender.beginReceive(in, req.getIntHeader("Content-Length"));

            // Only the field named "param1" is read, the same name used in replies.
            String formattedData = sender.receiveString("param1");

            try
            {
                server.unformatMessage(formattedData);
            }
            catch (ATAEFTException e)
            {
                throw e;
            }
        }
        catch (Exception e1)
        {

            ATAEFTTraces.trace(8, "Error intentando recibir mensaje. " + e1.toString());

            // Every receive or unformat failure reaches the caller as code "304".
            throw new ATAEFTException("304");
        }
    }

    private void saveFileTransferSession(HttpSession session, ATAEFTSession ftSession)
    {
        // A null state removes the attribute instead of storing null, which clears any stored
        // transfer.
        if (ftSession == null)
            session.removeValue("fileTransferSession");
        else
            session.putValue("fileTransferSession", ftSession);
    }

    private void serverProcess(HttpServletRequest req, HttpServletResponse res, ATAEFTServer server)
            throws ATAEFTException
    {
        // The order is fixed, since execute works on what unformatMessage set and formatMessage
        // sends what execute produced.
        receiveAndUnformatDataFromClient(req, server);
        server.execute();
        formatAndSendDataToClient(res, server);
    }
}
