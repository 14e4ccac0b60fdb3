/*
 * Runs ATAEFTServlet in an embedded Jetty server and drives it over HTTP the way a client would.
 * Each request packs an ATAEFTMessage into one parameter named param1, and each answer is read
 * back the same way and checked by its ft_RC and ft_Data fields. The cookie from an answer is sent
 * on later requests, so the commands of one test share a server session. Each test writes its own
 * properties file and folders under a temporary folder.
 */
package atae.multipais.web.bin.filetransfer.servidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import atae.multipais.web.bin.filetransfer.base.ATAEFTDataSender;
import atae.multipais.web.bin.filetransfer.base.ATAEFTMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ATAEFTServletTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * 25 bytes, the last five above 127. With bufferSize=10 a transfer takes chunks of 10, 10 and
     * 5 bytes and checks that ISO-8859-1 text carries every byte unchanged.
     */
    private static final byte[] CONTENT = "0123456789abcdefghij\u00e1\u00e9\u00ed\u00f3\u00fa".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);

    private Server server;
    private String url;
    private String cookie;
    private File work;
    private File apps;

    // Arranca el servlet en un Jetty embebido con bufferSize=10 y los ajustes dados.
    private void start(String... settings) throws Exception
    {
        work = new File(folder.getRoot(), "work");
        apps = new File(folder.getRoot(), "apps");
        StringBuilder properties = new StringBuilder("createSessionIfNoExists=true\nbufferSize=10\nwithTraces=false\n"
                + "fileNameGenerator=atae.multipais.web.bin.filetransfer.servidor.ATAEFTFileNameGenerator\n"
                + "appConfigurationManager=atae.multipais.web.bin.filetransfer.servidor.ATAEFTDirectoryAppConfigManager\n");
        // Backslashes become slashes because Properties.load reads a backslash as an escape, which
        // would garble Windows paths.
        properties.append("applicationWorkDirectory=").append(work.getPath().replace('\\', '/')).append('\n');
        properties.append("configurationDirForApplications=").append(apps.getPath().replace('\\', '/')).append('\n');
        // Settings given by a test are appended last, and Properties keeps the last value for a
        // repeated key, so they override the defaults above.
        for (String setting : settings)
            properties.append(setting).append('\n');
        File propertiesFile = folder.newFile("ftServer.properties");
        Files.write(propertiesFile.toPath(), properties.toString().getBytes("ISO-8859-1"));

        // Cleared before each start because the field is static and would otherwise still hold
        // what an earlier test in the same JVM left there.
        ATAEFTServerProperties.properties = null;
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder holder = context.addServlet(ATAEFTServlet.class, "/ATAEFTServlet");
        holder.setInitParameter("propertiesFileName", propertiesFile.getPath());
        // Init order 1 loads the servlet during server.start, so it reads its properties before
        // the first request.
        holder.setInitOrder(1);
        server.setHandler(context);
        server.start();
        // Port 0 lets Jetty pick a free port; the real one is read back from the connector after
        // start.
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ATAEFTServlet";
    }

    @After
    public void stop() throws Exception
    {
        if (server != null)
            server.stop();
    }

    /**
     * Fields come in name, value pairs. The count given to beginSend is 1 because exactly one
     * sendString follows, carrying the formatted message as param1.
     */
    private ATAEFTMessage post(String... fields) throws Exception
    {
        ATAEFTMessage request = new ATAEFTMessage();
        for (int i = 0; i < fields.length; i += 2)
            request.setValueAt(fields[i], fields[i + 1]);
        ATAEFTDataSender sender = new ATAEFTDataSender();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        sender.beginSend(new DataOutputStream(body), 1);
        sender.sendString(sender.getBytesUTF8("param1"), sender.getBytesUTF8(request.format()));
        return send(body.toByteArray());
    }

    private ATAEFTMessage send(byte[] body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (cookie != null)
            connection.setRequestProperty("Cookie", cookie);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        // Errors are reported inside the message, not by status, so every answer checked here is
        // 200.
        assertEquals(200, connection.getResponseCode());
        // Only the name=value part before the first ';' is kept. Once set, it goes back on every
        // later request, and a new Set-Cookie replaces it.
        if (connection.getHeaderField("Set-Cookie") != null)
            cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
        ATAEFTDataSender sender = new ATAEFTDataSender();
        // getContentLength gives -1 when the length is unknown, which turns off the length check
        // in readBlock.
        sender.beginReceive(new DataInputStream(connection.getInputStream()), connection.getContentLength());
        ATAEFTMessage response = new ATAEFTMessage();
        response.unformat(sender.receiveString("param1"));
        return response;
    }

    private void assertResult(ATAEFTMessage response, String rc, String data)
    {
        assertEquals(rc, response.getValueAt("ft_RC"));
        // A null data argument skips the ft_Data check, for answers whose data varies.
        if (data != null)
            assertEquals(data, response.getValueAt("ft_Data"));
    }

    private void open() throws Exception
    {
        // CO with usuario1 and clave1, the pair the users file must accept when authorization is
        // on.
        assertResult(post("ft_command", "CO", "ft_UserId", "usuario1", "ft_Pasword", "clave1"), "OK", "");
    }

    private ATAEFTMessage sendChunk(String name, byte[] file, int seek, int length) throws Exception
    {
        // ft_Data carries the chunk as ISO-8859-1 text, one char per byte, and ft_FileSize carries
        // the whole length. The fixed ft_TimeStamp also shows up in the temporary name
        // subida.bin.1700000000000.false checked below.
        return post("ft_command", "SF", "ft_FileName", name, "ft_TimeStamp", "1700000000000",
                "ft_FileSize", String.valueOf(file.length), "ft_FileSeek", String.valueOf(seek),
                "ft_Data", new String(file, seek, length, "ISO-8859-1"), "ft_user_interaction", "true");
    }

    private void upload(String name, byte[] file) throws Exception
    {
        // Steps of 10 match bufferSize. For CONTENT the server answers ft_FileSeek 10, 20 and then
        // 25, the bytes it holds so far.
        for (int seek = 0; seek < file.length; seek += 10)
        {
            ATAEFTMessage response = sendChunk(name, file, seek, Math.min(10, file.length - seek));
            assertResult(response, "OK", "");
            assertEquals(String.valueOf(Math.min(seek + 10, file.length)), response.getValueAt("ft_FileSeek"));
        }
    }

    private byte[] download(String command, String name) throws Exception
    {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        String timeStamp = "0";
        String data;
        // The first request sends time stamp 0, and each later one sends back the previous
        // ft_TimeStamp and asks from the bytes already received. A chunk shorter than 10 ends the
        // loop: 25 bytes take three requests of 10, 10 and 5.
        do
        {
            ATAEFTMessage response = post("ft_command", command, "ft_FileName", name, "ft_TimeStamp", timeStamp,
                    "ft_FileSeek", String.valueOf(received.size()), "ft_user_interaction", "true");
            assertResult(response, "OK", null);
            timeStamp = (String) response.getValueAt("ft_TimeStamp");
            data = (String) response.getValueAt("ft_Data");
            received.write(data.getBytes("ISO-8859-1"));
        }
        while (data.length() == 10);
        return received.toByteArray();
    }

    private File writeFile(File dir, String name, byte[] content) throws Exception
    {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        return file;
    }

    private static byte[] zip(byte[] content) throws Exception
    {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(zipped);
        zos.putNextEntry(new ZipEntry("fichero"));
        zos.write(content);
        zos.close();
        return zipped.toByteArray();
    }

    private static byte[] unzip(byte[] zipped) throws Exception
    {
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipped));
        // Only the first entry is read; read returns -1 at its end, which stops the loop.
        zis.getNextEntry();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[100];
        for (int n; (n = zis.read(buffer)) > 0;)
            content.write(buffer, 0, n);
        return content.toByteArray();
    }

    @Test
    public void openSessionAnswersTheTransferSettings() throws Exception
    {
        start();
        ATAEFTMessage response = post("ft_command", "CO", "ft_UserId", "usuario1", "ft_Pasword", "x");
        assertResult(response, "OK", "");
        // ft_BufferSize echoes bufferSize=10, and both compression flags are false because start
        // sets neither.
        assertEquals("10", response.getValueAt("ft_BufferSize"));
        assertEquals("false", response.getValueAt("ft_compression"));
        assertEquals("false", response.getValueAt("ft_compression_distribution"));
    }

    @Test
    public void openSessionChecksTheUsersFileWhenAuthorizationIsOn() throws Exception
    {
        // The checker reads its users file from a path relative to the working directory, so this
        // test needs that file to give usuario1 the password clave1.
        start("checkAuthorization=true",
                "authorizationCheckerClass=atae.multipais.web.bin.filetransfer.servidor.ATAEFTUsersFileAuthorizationChecker");
        assertResult(post("ft_command", "CO", "ft_UserId", "usuario1", "ft_Pasword", "otra"), "UserNotAuthorized", "103");
        open();
    }

    @Test
    public void uploadInChunksLeavesTheWholeFileInTheWorkFolder() throws Exception
    {
        start();
        open();
        upload("subida.bin", CONTENT);
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(work, "subida.bin").toPath()));
        // The temporary file that the cancel test sees after one chunk is gone once the last chunk
        // is in.
        assertFalse(new File(work, "subida.bin.1700000000000.false").exists());
    }

    @Test
    public void uploadResumesAnInterruptedTransfer() throws Exception
    {
        start();
        open();
        assertResult(sendChunk("subida.bin", CONTENT, 0, 10), "OK", "");
        // Resending the chunk at seek 0 after the server already holds 10 bytes is answered
        // TransferInterrupted with ft_FileSeek 10, the point from which the client goes on.
        ATAEFTMessage response = sendChunk("subida.bin", CONTENT, 0, 10);
        assertResult(response, "TransferInterrupted", "");
        assertEquals("10", response.getValueAt("ft_FileSeek"));
        assertResult(sendChunk("subida.bin", CONTENT, 10, 10), "OK", "");
        assertResult(sendChunk("subida.bin", CONTENT, 20, 5), "OK", "");
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(work, "subida.bin").toPath()));
    }

    @Test
    public void chunkAtTheWrongSeekResetsTheTransfer() throws Exception
    {
        start();
        open();
        assertResult(sendChunk("subida.bin", CONTENT, 0, 10), "OK", "");
        // Jumping to seek 20 while the server holds 10 bytes is answered TransferReset, and the
        // temporary file is removed.
        ATAEFTMessage response = sendChunk("subida.bin", CONTENT, 20, 5);
        assertResult(response, "TransferReset", "");
        assertEquals("10", response.getValueAt("ft_FileSeek"));
        assertFalse(new File(work, "subida.bin.1700000000000.false").exists());
    }

    @Test
    public void uploadAsksBeforeOverridingAnExistingFile() throws Exception
    {
        start("override=true");
        writeFile(work, "subida.bin", "antiguo".getBytes("ISO-8859-1"));
        open();
        // With override=true and an existing subida.bin, the first chunk is answered
        // TransferOverride. The full upload that follows starts again from seek 0 and replaces the
        // old content.
        assertResult(sendChunk("subida.bin", CONTENT, 0, 10), "TransferOverride", "");
        upload("subida.bin", CONTENT);
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(work, "subida.bin").toPath()));
    }

    @Test
    public void downloadInChunksGivesTheSameBytes() throws Exception
    {
        start();
        writeFile(work, "bajada.bin", CONTENT);
        open();
        assertArrayEquals(CONTENT, download("RF", "bajada.bin"));
    }

    @Test
    public void compressionZipsDownloadsAndUnzipsUploads() throws Exception
    {
        start("compression=true");
        writeFile(work, "bajada.bin", CONTENT);
        open();
        // With compression=true, downloads arrive as a zip and uploads are sent as one, but the
        // stored file holds the plain bytes.
        assertArrayEquals(CONTENT, unzip(download("RF", "bajada.bin")));
        upload("subida.bin", zip(CONTENT));
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(work, "subida.bin").toPath()));
    }

    @Test
    public void updateApplicationListsItsFilesThenServesOne() throws Exception
    {
        start();
        File appDir = new File(apps, "APP_PR");
        File a = writeFile(appDir, "a.txt", CONTENT);
        File b = writeFile(appDir, "b.txt", "b".getBytes("ISO-8859-1"));
        open();
        // ft_Data APP selects folder APP_PR. Each of its files is listed as >name||version in name
        // order, with the modification time as version while the control file has no entry for it.
        assertResult(post("ft_command", "UA", "ft_Data", "APP"), "OK",
                ">a.txt||" + a.lastModified() + ">b.txt||" + b.lastModified());
        // Otra sesion actualiza otra aplicacion: la primera sigue sirviendo los ficheros de la suya.
        String first = cookie;
        // With no cookie sent, the next open gets a new session of its own.
        cookie = null;
        writeFile(new File(apps, "OTRA_PR"), "c.txt", CONTENT);
        open();
        assertResult(post("ft_command", "UA", "ft_Data", "OTRA"), "OK", null);
        cookie = first;
        // UF serves a.txt from APP_PR to the first session even though the other session last
        // chose OTRA.
        assertArrayEquals(CONTENT, download("UF", "a.txt"));
    }

    @Test
    public void updateApplicationAnswersFromTheControlFileUntilAnEntryExpires() throws Exception
    {
        start("duration=2");
        File appDir = new File(apps, "APP_PR");
        File a = writeFile(appDir, "a.txt", CONTENT);
        writeFile(appDir, "b.txt", CONTENT);
        long now = System.currentTimeMillis();
        // With duration=2, the a.txt entry noted three days ago has expired, so a.txt falls back
        // to its modification time. The b.txt entry noted one day ago keeps version 7.
        writeFile(apps, "versions.properties", ("APP_PR/a.txt=1;" + (now - 3L * 24 * 3600 * 1000)
                + "\nAPP_PR/b.txt=7;" + (now - 24L * 3600 * 1000) + "\n").getBytes("ISO-8859-1"));
        open();
        assertResult(post("ft_command", "UA", "ft_Data", "APP"), "OK", ">a.txt||" + a.lastModified() + ">b.txt||7");
    }

    @Test
    public void updateApplicationWithoutFilesAnswers402() throws Exception
    {
        start();
        open();
        // No folder is written for VACIA, so there are no files to list and the answer is code
        // 402.
        assertResult(post("ft_command", "UA", "ft_Data", "VACIA"), "ServerException", "402");
    }

    @Test
    public void updateFileOutsideTheApplicationFolderAnswers205() throws Exception
    {
        start();
        writeFile(new File(apps, "APP_PR"), "a.txt", CONTENT);
        writeFile(apps, "secreto.txt", CONTENT);
        open();
        assertResult(post("ft_command", "UA", "ft_Data", "APP"), "OK", null);
        // ../secreto.txt points from APP_PR to its parent, apps, and is refused with code 205.
        assertResult(post("ft_command", "UF", "ft_FileName", "../secreto.txt", "ft_TimeStamp", "0",
                "ft_FileSeek", "0", "ft_user_interaction", "true"), "ServerException", "205");
    }

    @Test
    public void closeEndsTheTransferSession() throws Exception
    {
        start();
        writeFile(work, "bajada.bin", CONTENT);
        open();
        assertResult(post("ft_command", "CL"), "OK", "");
        // After CL the session no longer serves files, and RF is answered with code 100.
        assertResult(post("ft_command", "RF", "ft_FileName", "bajada.bin", "ft_TimeStamp", "0",
                "ft_FileSeek", "0", "ft_user_interaction", "true"), "ServerException", "100");
    }

    @Test
    public void cancelDropsTheUploadAndItsTemporaryFile() throws Exception
    {
        start();
        open();
        assertResult(sendChunk("subida.bin", CONTENT, 0, 10), "OK", "");
        // The first chunk creates the temporary file in the work folder. CA deletes it without
        // leaving a final file.
        assertTrue(new File(work, "subida.bin.1700000000000.false").exists());
        assertResult(post("ft_command", "CA"), "OK", "");
        assertFalse(new File(work, "subida.bin.1700000000000.false").exists());
        assertFalse(new File(work, "subida.bin").exists());
    }

    @Test
    public void withoutSessionAnswers101() throws Exception
    {
        start("createSessionIfNoExists=false");
        // With createSessionIfNoExists=false and no cookie yet, there is no session and the answer
        // is code 101.
        assertResult(post("ft_command", "CO", "ft_UserId", "usuario1", "ft_Pasword", "x"), "SessionNotEstablished", "101");
    }

    @Test
    public void unreadableBodyAnswersServerException() throws Exception
    {
        start();
        // A body not in the length-prefixed parameter format is still answered 200 with a readable
        // message carrying code 100.
        assertResult(send("esto no es un mensaje".getBytes("ISO-8859-1")), "ServerException", "100");
    }
}
