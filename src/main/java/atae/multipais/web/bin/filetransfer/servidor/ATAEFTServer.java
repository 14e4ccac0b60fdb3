package atae.multipais.web.bin.filetransfer.servidor;

import atae.multipais.web.bin.filetransfer.base.ATAEFTConstants;
import atae.multipais.web.bin.filetransfer.base.ATAEFTException;
import atae.multipais.web.bin.filetransfer.base.ATAEFTMessage;
import atae.multipais.web.bin.filetransfer.base.ATAEFTTraces;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ATAEFTServer implements ATAEFTConstants
{
	// Tama±o por defecto del buffer de lectura de ficheros a transferir.
	private static int DEFAULT_BUFFER_SIZE = 50000;
	
	// Clase de chequeo de autorizacion a utilizar.
	private Class authorizationCheckerClass;
	
	// Instancia del chequeador de autorizaci¾n a utilizar.
	private ATAEFTAuthorizationChecker authorizationChecker;
	
	// Sesi¾n en curso de transferencia de ficheros.
	private ATAEFTSession currentSession;
	
	// Instancia del generador de nombres a utilizar.
	private ATAEFTFileNameGenerator nameGenerator;
	
	// Instancia del manager de aplicaci¾n a utilizar.
	private ATAEFTAppConfigManager appConfigManager;
	// Mensaje de transferencia de ficheros.
	private ATAEFTMessage message = new ATAEFTMessage();
	
	// Indica si no existe sesi¾n de trabajo.
	private boolean noSession = true;
	
	// Indica si hay interacci¾n de usuario.
	private boolean userInteraction = true;
	
	// true si se permite el uso de compresi¾n de ficheros en la transferencia.
	private static boolean compression;
	
	// true si se permite el uso de la compresi¾n para la distribuci¾n de ficheros.
	private static boolean compressionDistribution;
	
	// true si se permite pedir la autorizaci¾n de sobrescritura del fichero en el servidor.
	private static boolean overrideExistingFileIfExists;
	
	// true si se eliminan los ficheros temporales cuando la transferencia se interrumpe.
	private static boolean delTempWhenInterr;
	
	// true si se eliminan los ficheros temporales cuando la transferencia es cancelada.
	private static boolean delTempWhenCancel;
	
	// true si se sobrescribe el fichero existente cuando no hay interacci¾n de usuario.
	private static boolean userOverride;
	
	// true si se continua una transferencia interrumpida cuando no hay interacci¾n de usuario.
	private static boolean userInterrCont;
	
	// Tama±o del buffer de lectura de ficheros a transferir.
	private static int bufferSize;
	
	// Ruta absoluta donde se guardan los ficheros temporales.
	private static String temporaryDir;

	// Propiedad que contiene el nombre de la carpeta donde debe actualizarse la aplicación
	private String appHomeArea;
	
	// true si se permite la creaci¾n autom┴tica de sesiones.
	public static boolean createSessionIfNoExists;
	
	// true si se comprueban en autorizaci¾n los datos de conexi¾n.
	public static boolean checkAuthorization;
	
	// Nombre de la clase de generaci¾n de nombres de los ficheros transferidos.
	public static String fileNameGeneratorClass;
	
	// Nombre de la clase de manager de configuraci¾n de aplicaci¾n en cliente.
	public static String appConfigManagerClass;
	
	// Nombre de la clase de chequeo de autorizaciones.
	public static String authCheckerClass;

/**
 * Metodo que cancela una sesi¾n de transferencia de ficheros.
 * @param no hay
 * @return void.
 */
protected void cancelSession() 
	{
		// Whether the temporary file is deleted depends on deleteTemporaryWhenCancel. The reply is
		// "OK" even when no transfer was in progress.
		eraseTemporaryFileInTransferedFileDetail("Cancelada"); 
		
		setValueAt("ft_RC", "OK");
		setValueAt("ft_Data", "");
	}

/**
 * Realiza el chequeo de autorizaci¾n del cliente.
 * @param userId String: Identificador de usuario
 * @param password String: Password de usuario
 * @return boolean, true si hay autorizacion.
 * @throws ATAEFTException
 */
	protected  boolean checkAuthorization(java.lang.String userId, java.lang.String password) throws atae.multipais.web.bin.filetransfer.base.ATAEFTException 
	{
	if (checkAuthorization)
			return getAuthorizationChecker().checkAuthorization(userId, password);
		else
			return true;
	}


	/**
	 * Metodo que comprueba si lo que debe hacer este Thread servidor es un env’o previo del mismo que este en memoria.
	 * @return void.
	 */
	private void checkPreviousTransferInMemory(String fileName, String timeStamp, String command) throws atae.multipais.web.bin.filetransfer.base.ATAEFTException
	{
	
		atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32 , " checkPreviousTransferInMemory:: Inicio del método");
		if (getDetail()==null){
			
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32 , " checkPreviousTransferInMemory:: Detail es null");
			createTransferedFileDetail();
		}
		else { 
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32 , " checkPreviousTransferInMemory:: Detail es distinto de null");
			String detailFileName = getDetail().getClientFileName();
			Date detailTimeStamp = getDetail().getTimeStamp();
			// Milliseconds as a decimal string, the same form the client sends in ft_TimeStamp.
			String time = Long.toString(detailTimeStamp.getTime());
			String type = getDetail().getTransferType();
		
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32 , " checkPreviousTransferInMemory:: detailFileName: " + detailFileName);
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32 , " checkPreviousTransferInMemory:: time: " + time);
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32 , " checkPreviousTransferInMemory:: type: " + type);
			
			
			// Resumption needs the same file name, timestamp and transfer type. The timestamp is
			// compared as a decimal string of milliseconds, so a stored 1500 matches only "1500",
			// not "01500". Any mismatch ends the old detail as "Interrumpida" and starts a new
			// one.
			if (!detailFileName.equals(fileName) || !time.equals(timeStamp) || !type.equals(command)){
				
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32 , " checkPreviousTransferInMemory:: Entra en el if");
				eraseTemporaryFileInTransferedFileDetail("Interrumpida"); 
				createTransferedFileDetail();
			} 
		} 
	}

/**
 * Metodo que cierra una sesion de transferencia de ficheros.
 * @return void
 */
	protected void closeSession() 
	{ 
		// Dropping the session also drops any transfer detail, without journaling it or touching
		// its temporary file.
		if (getCurrentSession()!=null){
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(2, "Cerrada la sesión de transferencia de ficheros del usuario: " + getCurrentSession().getUser());
			destroyFileTransferSession();
		}
		
		setValueAt("ft_RC", "OK");
		setValueAt("ft_Data", "");
	 }

	/**
	 * Metodo que comprueba si se realizar‚ compresion en funcion del tipo de operacion.
	 * @return boolean: si se realizar‚ compresi¾n o no.
	 */
	protected boolean compression()
	{
		// Distribution ("UF") has its own compression switch, while "SF" and "RF" share
		// compression. The result depends on the current message, so it matches the command that
		// created the detail.
		if(getValueAt("ft_command").equals("UF"))
			return compressionDistribution;
		else
			return compression;

	}
		
	/**
	 * Metodo que crea el archivo pedido comprimido.
	 * @return void.
	 */
	protected void createCompressedFile(String realFileName, String temporaryFileName) throws java.io.IOException
	{
		atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, this.getClass().getName() + ". Entrando en compresión de archivo");
		File f = new File(temporaryFileName);
		// An existing temporary file is reused, so each chunk request of the same download
		// compresses only once. Its name carries the source's modification time.
		if (!f.exists())
		{
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, this.getClass().getName() + ". Realizando compresión");
			// Opened before the try so the finally block can close it. If the source cannot be
			// opened, the empty archive is deleted there.
			FileOutputStream fos = new FileOutputStream(temporaryFileName);
			RandomAccessFile raf = null;
			boolean comprimido = false;
			try
			{
				raf = new RandomAccessFile(realFileName, "r");
				ZipOutputStream zos = new ZipOutputStream(fos);
				// The archive holds a single entry, and uncompressReceivedFile reads only the
				// first one.
				zos.putNextEntry(new ZipEntry("ZEName"));
				// Uses the fixed default size, not the configured bufferSize.
				byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
				int i=0;
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, this.getClass().getName() + ". Antes del DO-WHILE");
				do
				{
					i=raf.read(buffer);
					// Al final del fichero no se lee nada que escribir.
					if (i > 0)
						zos.write(buffer,0,i);
				}while(i==DEFAULT_BUFFER_SIZE);
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, this.getClass().getName() + ". Despues del DO-WHILE");
				zos.closeEntry();
				zos.close();
				comprimido = true;
			}
			finally
			{
				fos.close();
				if (raf != null)
					raf.close();
				// Un comprimido a medias no debe quedar para reutilizarse.
				if (!comprimido)
					f.delete();
			}
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, this.getClass().getName() + ". Finalizando compresión");
		}
	}

	/**
	 * Metodo que crea el directorio donde se guardarŠn los ficheros remotos.
	 * @return void.
	 * @throws ATAEFTException
	 */
	private void createDir() throws atae.multipais.web.bin.filetransfer.base.ATAEFTException
	{
		File dir = new File(getDetail().getPath());
		if ((dir.isDirectory()) || (dir.mkdirs()))
			;// nothing to do
		else
		{
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(8, "No se ha podido crear el directorio de destino de ficheros");
			throw new atae.multipais.web.bin.filetransfer.base.ATAEFTException("201");
		}
	}

/**
 * Metodo que crea la sesi¾n de transferencia de ficheros.
 * @param user String: Identificador de usuario
 * @return void.
 * @throws ATAEFTException
 */
	protected void createFileTransferSession(String user) throws atae.multipais.web.bin.filetransfer.base.ATAEFTException
	{
		ATAEFTSession session = new ATAEFTSession();
		// The session stores the name returned by the file name generator, not the raw user id.
		session.setUser(getFileNameGenerator().getUserName(user));
		setCurrentSession(session);
	}

/**
 * Metodo que crea el objeto ATAEFTTransferedFileDetail relativo a la transferencia.(cuando se envia un archivo al cliente)
 * @return void..
 */
	private void createTFDforDownload() throws atae.multipais.web.bin.filetransfer.base.ATAEFTException
	{
		ATAEFTTransferedFileDetail detail = new ATAEFTTransferedFileDetail();
		String fileName = (String)getValueAt("ft_FileName");
		String serverFileName = null;
		String path = null;
		String temporaryFileName = null;
		Long[] fileData = null;
		Date time = null;

		serverFileName = getFileNameGenerator().getDownloadFileName(fileName);
		path = getFileNameGenerator().getDownloadDir(getCurrentSession().getUser(), fileName);
		fileData = getServerFile(path + File.separator + serverFileName);
		time = new Date(fileData[1].longValue());
		// The server file's modification time and the compression flag are part of the temporary
		// name. A compressed copy made from an older version of the file, or with the other
		// compression setting, therefore gets a different name and is never reused.
		temporaryFileName = getTemporaryDir(serverFileName) + File.separator +  getFileNameGenerator().getDownloadFileName(fileName) + "." + fileData[1].toString() + "." + String.valueOf(compression());
		detail.setTransferType("download");
		detail.setClientFileName(fileName);
		detail.setPath(path);
		detail.setServerFileName(serverFileName);
		detail.setTemporaryFileName(temporaryFileName);
		detail.setTotalLength(fileData[0]);
		detail.setTimeStamp(time);
		detail.setAskOverride(new Boolean(true));
		detail.setTransferResult("Inicializada");
		getCurrentSession().setTransferedFileDetail(detail);
		setValueAt("ft_FileNameServer", serverFileName);
		setValueAt("ft_FileSize", fileData[0].toString());
		// The client must send this timestamp back in later requests, or
		// checkPreviousTransferInMemory starts a new detail.
		setValueAt("ft_TimeStamp", fileData[1].toString());
	}

/**
 * Metodo que crea el objeto ATAEFTTransferedFileDetail cuando se trata de una actualizaci¾n remota de archivos ya sea en cliente o servidor.
 * @return void.
 * @throws ATAEFTException
 */
	private void createTFDforUpdateFile() throws atae.multipais.web.bin.filetransfer.base.ATAEFTException
	{
		ATAEFTTransferedFileDetail detail = new ATAEFTTransferedFileDetail();
		String fileName = (String)getValueAt("ft_FileName");
		String path = null;
		String temporaryFileName = null;
		Long[] fileData = null;
		Date time = null;


		path = ATAEFTVersionECMController.getPathForFileName(fileName, getCurrentSession().getAppHomeArea());
		// The name comes from the client message. It is checked before getServerFile, so nothing
		// outside the application directory is examined. With path /srv/app, the name "../x"
		// resolves to /srv/x and is rejected with 205.
		if (!isWithinDir(path, path + File.separator + fileName))
		{
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(8, "Nombre de fichero fuera del directorio de la aplicación: " + fileName);
			throw new atae.multipais.web.bin.filetransfer.base.ATAEFTException("205");
		}
		fileData = getServerFile(path + File.separator + fileName);
		time = new Date(fileData[1].longValue());
		String tempDir = getTemporaryDir(fileName);
		temporaryFileName = tempDir + File.separator + fileName + "." + fileData[1].toString() + "." + String.valueOf(compression());
		// The temporary name is built from the same client name, so it is checked separately
		// against the temporary directory.
		if (!isWithinDir(tempDir, temporaryFileName))
		{
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(8, "Nombre de fichero fuera del directorio temporal: " + fileName);
			throw new atae.multipais.web.bin.filetransfer.base.ATAEFTException("205");
		}
		detail.setTransferType("updateFiles");
		detail.setClientFileName(fileName);
		detail.setPath(path);
		detail.setServerFileName(fileName);
		detail.setTemporaryFileName(temporaryFileName);
		detail.setTotalLength(fileData[0]);
		detail.setTimeStamp(time);
		detail.setAskOverride(new Boolean(true));
		detail.setTransferResult("Inicializada");
		getCurrentSession().setTransferedFileDetail(detail);
		setValueAt("ft_FileNameServer", fileName);
		setValueAt("ft_FileSize", fileData[0].toString());
		setValueAt("ft_TimeStamp", fileData[1].toString());
	}

/**
 * Metodo que comprueba si una ruta queda dentro de un directorio base.
 * @param baseDir directorio base.
 * @param fullPath ruta a comprobar.
 * @return boolean: true si la ruta queda dentro del directorio base.
 */
	private static boolean isWithinDir(String baseDir, String fullPath)
	{
		try
		{
			// Both paths are made canonical, which resolves ".." and symbolic links before
			// comparing. A null base becomes the relative path "null".
			String base = new File(baseDir == null ? "null" : baseDir).getCanonicalPath();
			String target = new File(fullPath).getCanonicalPath();
			// The separator is added so a sibling sharing the prefix fails: with base /srv/app,
			// /srv/app2/x does not start with "/srv/app/". The base itself also fails, since it
			// lacks the trailing separator.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException e)
		{
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(8, e.toString());
			// A path that cannot be resolved is treated as outside.
			return false;
		}
	}

/**
 * Metodo que crea el objeto ATAEFTTransferedFileDetail relativo a la transferencia.(cuando se recibe un archivo del cliente)
 * @return void.
 */
	private void createTFDforUpload() throws atae.multipais.web.bin.filetransfer.base.ATAEFTException
	{
		
		atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " createTFDforUpload:: Inicio del método");
		ATAEFTTransferedFileDetail detail = new ATAEFTTransferedFileDetail();
		String timeStamp = (String)getValueAt("ft_TimeStamp");
		String fileName = (String)getValueAt("ft_FileName");
		String serverFileName = null;
		String path = null;
	 	String temporaryFileName = null;
		// ft_TimeStamp must be a decimal number of milliseconds. Anything else throws
		// NumberFormatException, which execute reports as 100.
		Date time = new Date(new Long(timeStamp).longValue());
		Long size = null;
		detail.setTransferType("upload");
		serverFileName = getFileNameGenerator().getUploadFileName(fileName, time);
		path = getFileNameGenerator().getUploadDir(getCurrentSession().getUser(), fileName);
		// The upload temporary lives in the destination directory, named "<server
		// name>.<timestamp>.<true|false>", for example "report.txt.1500.true".
		temporaryFileName = path + File.separator + serverFileName + "." + timeStamp+ "." + String.valueOf(compression());
		size = new Long((String)getValueAt("ft_FileSize"));
		
		atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " createTFDforUpload:: serverFileName: " + serverFileName);
		atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " createTFDforUpload:: path: " + path);
		atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " createTFDforUpload:: temporaryFileName: " + temporaryFileName);
		atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " createTFDforUpload:: size: " + size);

		detail.setClientFileName(fileName);
		detail.setTimeStamp(time);
		detail.setPath(path);
		detail.setServerFileName(serverFileName);
		detail.setTemporaryFileName(temporaryFileName);
		detail.setTotalLength(size);
		detail.setAskOverride(new Boolean(true));
		detail.setTransferResult("Inicializada");
		getCurrentSession().setTransferedFileDetail(detail);
		// The directory is created after the detail is stored. A failure with 201 therefore
		// reaches execute with the detail in place, which execute ends as "Error".
		createDir();
	}
/**
 * Metodo que crea el objeto ATAEFTTransferedFileDetail relativo a la transferencia.
 * @return void.
 */
	private void createTransferedFileDetail() throws atae.multipais.web.bin.filetransfer.base.ATAEFTException
	{
		
		String command = (String)getValueAt("ft_command");
		if (command.equals("SF"))
			createTFDforUpload();
		else if (command.equals("RF"))
			createTFDforDownload();
		else if(command.equals("UF"))
			createTFDforUpdateFile();

		// The new detail is journaled as soon as it is created.
		writeToJournal();
		
	}

/**
 * Metodo que destruye el File correspondiente al
 *archivo comprimido
 * @param String nombre completo del archivo.
 * @return void.
 */
	protected void destroyCompressedFile(String fileName) throws java.io.IOException
	{
	File f = new File(fileName);
	if(f.exists())
		{
		f.delete();
		}
	}

/**
 * Metodo que destruye la sesi¾n de transferencia de ficheros.
 * @param no hay
 * @return void.
 */
	protected void destroyFileTransferSession()
	{
		setCurrentSession(null);
	}

/**
 *  Metodo que destruye el objeto ATAEFTTransferedFileDetail relativo a la transferencia.
 * @param reason motivo de la finalizaci¾n de la transferencia.
 * @return void.
 */
	protected void destroyTransferedFileDetail(String reason)
	{
		
		if (getDetail()!=null){
			// The result is set before journaling, so the entry records how the transfer ended.
			getDetail().setTransferResult(reason);
			writeToJournal();
			getCurrentSession().setTransferedFileDetail(null);
		}
	}

/**
 *  Metodo que elimina el archivo temporal creado por la descarga con cierre o interrupci¾n.
 * @param reason: String motivo por "Cancelada", "Recomenzada" o "Interrumpida".
 * @return void.
 */
private void eraseTemporaryFileInTransferedFileDetail(String reason)
	{
	String temporaryFileName;
	boolean doIt=true;
	File tempFile;


	if (getDetail()!=null){
		// "Cancelada" and "Interrumpida" delete the temporary file only when configured.
		// "Recomenzada" and any other reason always delete it.
		if(reason.equals("Cancelada")) doIt = delTempWhenCancel;
		else if (reason.equals("Recomenzada")) doIt = true;
		else if (reason.equals("Interrumpida")) doIt = delTempWhenInterr;

		if(doIt)
		{
			temporaryFileName = getDetail().getTemporaryFileName();
			tempFile = new File(temporaryFileName);
			if (tempFile.exists())
				tempFile.delete();
		}

		// "Recomenzada" keeps the detail for the same transfer and resets its length to zero.
		// Every other reason ends the detail and journals it.
		if (!reason.equals("Recomenzada"))
			destroyTransferedFileDetail(reason);
		else
			getDetail().setTransferedLength(new Long(0));
	}
}

/**
 *  Metodo que ejecuta una comanda enviada en la transferencia de ficheros.
 * @param no hay.
 * @return void.
 */
		public void execute()
		{
			// Checked before any command, including "CO". The caller must first clear noSession
			// through setNoSession.
			if (isNoSession())
			{
				// Error: Se requieren datos de sesi¾n de transferencia de ficheros.
				setValueAt("ft_RC", "SessionNotEstablished");
				setValueAt("ft_Data", "101");
				return;
			}
			try
			{
				// An unknown command leaves the reply fields unset.
				String command = (String)getValueAt("ft_command");
				if (command.equals("SF"))		// Pedida de enviar fichero al servidor.
					fileSend();

				else if (command.equals("RF"))	// Pedida de enviar fichero al cliente.
					fileReceive();

				else if(command.equals("UF"))
					fileReceive();

				else if(command.equals("UA"))
					updateApplication();

				else if (command.equals("CO")) // Pedida de abrir una sesi¾n de transferencia de ficheros.
					openSession();

				else if (command.equals("CL"))   // Pedida de cerrar sesi¾n de transferencia de ficheros.
					closeSession();

				else if (command.equals("CA"))   // Pedida de cancelar la transferencia de ficheros.
					cancelSession();

			}
			catch (atae.multipais.web.bin.filetransfer.base.ATAEFTException e)
			{
				// An application error passes its own code to the client, and any other exception
				// is reported as 100. In both cases the current detail ends as "Error".
				setValueAt("ft_RC", "ServerException");
				setValueAt("ft_Data", e.codigo);
				destroyTransferedFileDetail("Error");
			}
			catch(Exception e)
			{
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(8,e.toString());
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, "=======================ALTO 2==================================");
				e.printStackTrace();
				setValueAt("ft_RC", "ServerException");
				setValueAt("ft_Data", "100");
				destroyTransferedFileDetail("Error");
			}
		}

/**
 * Metodo que envia un trozo de archivo al Cliente.
 * @return void.
 * @throws ATAEFTException
 */
	protected void fileReceive() throws atae.multipais.web.bin.filetransfer.base.ATAEFTException
	{
		RandomAccessFile raf = null;
		try
		{
			int bytesRead;
			byte[] buffer = null;
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, this.getClass().getName() + ". Entramos en fileReceive");
			String clientFileName = (String)getValueAt("ft_FileName");
			String timeStamp = (String)getValueAt("ft_TimeStamp");
			userInteraction = ((String)getValueAt("ft_user_interaction")).equalsIgnoreCase("true");
			String com = (String)getValueAt("ft_command");
			String command;
			
			if(com.equals("UF")) command = "updateFiles";
			else command = "download";
			
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, this.getClass().getName() + ". Empezamos comprobación para reanudación");
			checkPreviousTransferInMemory(clientFileName, timeStamp, command);
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, this.getClass().getName() + ". Terminamos comprobación para reanudación");
			String serverFileName = getDetail().getPath() + File.separator + getDetail().getServerFileName();
			long seek = Long.parseLong((String)getValueAt("ft_FileSeek"));
			
			if(compression())
			{
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, this.getClass().getName() + ". Antes de crear el archivo comprimido");
				createCompressedFile(serverFileName, getDetail().getTemporaryFileName() );
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, this.getClass().getName() + ". Después de crear el archivo comprimido");
				raf = new RandomAccessFile(getDetail().getTemporaryFileName(), "r");
			}
			else
				raf = new RandomAccessFile(serverFileName, "r");
			
			// Under compression, the client is given the size of the compressed temporary file,
			// which is what its offsets refer to.
			setValueAt("ft_FileSize", Long.toString(raf.length()));

			// An offset equal to the length is accepted and yields an empty final chunk.
			if (raf.length() < seek)
			{
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, this.getClass().getName() + ". Error en petición de sección del archivo");
				throw (new atae.multipais.web.bin.filetransfer.base.ATAEFTException("202"));
			}
			
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, this.getClass().getName() + ". Entrando en petición de sección del archivo");
			buffer = new byte[bufferSize];
			raf.seek(seek);
			bytesRead = raf.read(buffer);
			// Al final del fichero no quedan datos que enviar.
			if (bytesRead < 0)
				bytesRead = 0;
			// ISO-8859-1 maps each byte from 0 to 255 to one character, so the client can turn the
			// text back into the same bytes. fileSend decodes with the same charset.
			setValueAt("ft_Data", new String(buffer, 0, bytesRead, "8859_1"));
			setValueAt("ft_RC", "OK");
			// A chunk shorter than bufferSize marks the end of the file. With a length of 100000
			// and bufferSize 50000, the requests at 0 and 50000 return full chunks. The request at
			// 100000 then returns an empty chunk, and that ends the transfer.
			if (bytesRead < bufferSize)
			{
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, this.getClass().getName() + ". Preparando la destrucción");
				if (compression())
				{
					// Closed before deleting, as an open file may not be deletable on some
					// platforms. The finally block closes it again.
					raf.close();
					destroyCompressedFile(getDetail().getTemporaryFileName());
				}
				// Ending the detail means the next request for this file starts a new one.
				destroyTransferedFileDetail("Finalizada OK");
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, this.getClass().getName() + ". Finalizada la destrucción");
			}
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, this.getClass().getName() + ". Saliendo de petición de sección del archivo");

		atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		}
		catch (IOException e)
		{
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, "=======================ALTO 1==================================");
			throw (new atae.multipais.web.bin.filetransfer.base.ATAEFTException("202"));
		}
		finally
		{
			try { raf.close(); }catch(Exception e2){ atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, "=======================ALTO 3==================================");}
		}
	}

/**
 * Metodo que captura un trozo de archivo en el Servidor desde el Cliente.
 * @return void.
 * @throws ATAEFTException
 */
	protected void fileSend() throws atae.multipais.web.bin.filetransfer.base.ATAEFTException
	{
		File f;
		RandomAccessFile raf = null;
		String fileName;
		String timeStamp;
		boolean res;
		try
		{	
			String[] nombresArchivosEnDestino = null;
		  	File directorioDestino = null;
			StringBuffer principioArchivoTemporal=null;
			StringBuffer finArchivoTemporal= null;
			StringBuffer nombreArchivoNuevo= null;
			StringBuffer principioNombreArchivoNuevo= null;
			StringBuffer finNombreArchivoNuevo= null;
			StringBuffer archivoTemporalSinTimeStampDeEnvio = null;
			char[] extension = new char[5]; 
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: Inicio del método fileSend");
			fileName = (String)getValueAt("ft_FileName");
			timeStamp = (String)getValueAt("ft_TimeStamp");
			userInteraction = ((String)getValueAt("ft_user_interaction")).equalsIgnoreCase("true");
	
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: fileName: " + fileName);
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: timeStamp: " + timeStamp);
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: userInteraction: " + userInteraction);
			
			checkPreviousTransferInMemory(fileName, timeStamp, "upload");
			res = false;
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND: Primero y antes:" + getDetail().getPath() + File.separator + getDetail().getServerFileName());
	
			// The override question is asked at most once per detail, since askOverride is cleared
			// in both branches.
			if(overrideExistingFileIfExists && getDetail().getAskOverride())
			{
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: Entra por if(1)");
				if(userInteraction)
				{
					atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: Entra por if(2)");
					// When the target exists, the reply is TransferOverride and nothing is written
					// in this request. The next request skips this check and proceeds.
					res = overrideFile();
				}
				else
				{
					atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: Entra por else(1)");

					getDetail().setAskOverride(new Boolean(false));
					File file = new File(getDetail().getPath() + File.separator + getDetail().getServerFileName());
					if(file.exists() && !userOverride)
					{
						atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: Entra por if(3)");
						// Without user interaction, an existing target is kept unless userOverride
						// is set. cancelSession removes the detail and, if configured, the
						// temporary file. The thrown 204 replaces the "OK" result cancelSession
						// sets.
						cancelSession();
						throw (new atae.multipais.web.bin.filetransfer.base.ATAEFTException("204"));
					}
				}
			}
			if(!res)
			{
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: Entra por if !res");
				String temporaryFileName = getDetail().getTemporaryFileName();
				File temporaryFile = new File(temporaryFileName);
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: temporaryFileName: " + temporaryFileName);
			// En la aplicacion cash se renombra el temporal que ya exista del mismo fichero enviado con otra marca de tiempo de envio.
			try {
				// Only for application "cash": an existing compressed temporary of the same file,
				// sent with another timestamp, is renamed so it resumes under the current name.
				// Any failure here is only traced and the upload continues, including a missing
				// property or a name too short for the substrings.
				if(ATAEFTServerProperties.getStringProperty("application").equals("cash"))
				{
					atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: La aplicacion es cash");
					directorioDestino = new File(getDetail().getPath());	 
					atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND: El directorio destino es:" +getDetail().getPath());
					// Each candidate is compared with this name: the client file name minus its
					// last 20 characters, then "." plus the timestamp in milliseconds and ".true".
					nombreArchivoNuevo = new StringBuffer(new StringBuffer(getDetail().getClientFileName().substring(0,getDetail().getClientFileName().length()-20))	.append('.')
																														.append(Long.toString(getDetail().getTimeStamp().getTime()))
																														.append(".true"));
					atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND: El nombre de archivo nuevo es:" +nombreArchivoNuevo);
					nombresArchivosEnDestino= directorioDestino.list();
					
					for (int i=0; i<nombresArchivosEnDestino.length; i++){
				    	nombresArchivosEnDestino[i].getChars(nombresArchivosEnDestino[i].length()-5,nombresArchivosEnDestino[i].length(),extension,0);
				    	String extensionS = new String(extension);
				    	if (extensionS.equals(".true")){
				    		atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND: Dentro del if (true):");
				    		// For each ".true" file, the 20 characters before the first dot found
				    		// within its last 25 characters are removed before comparing.
				    		int punto = nombresArchivosEnDestino[i].indexOf('.',nombresArchivosEnDestino[i].length()-25);
	  						
				    		principioArchivoTemporal = new StringBuffer(nombresArchivosEnDestino[i].substring(0, punto-20));
				    		finArchivoTemporal = new StringBuffer(nombresArchivosEnDestino[i].substring(punto, nombresArchivosEnDestino[i].length()));
				    		archivoTemporalSinTimeStampDeEnvio = principioArchivoTemporal.append(finArchivoTemporal);
							atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND: El nombre de archivo temporal sin timestamp de envío es:" +archivoTemporalSinTimeStampDeEnvio);
							atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND: El nombre de archivo temporal sin timestamp de envío es:" +archivoTemporalSinTimeStampDeEnvio);
							
				    		if((archivoTemporalSinTimeStampDeEnvio.toString()).equals(nombreArchivoNuevo.toString())){
				    			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND: Archivo temporal sin timestamp de envío es igual que el nombre de archivo nuevo");
				    			File archivoTemporal = new File(getDetail().getPath() + File.separator + nombresArchivosEnDestino[i]);
				    			File nuevoArchivoTemporal = new File(getDetail().getPath() + File.separator + getDetail().getServerFileName()+ '.'
																														+	Long.toString(getDetail().getTimeStamp().getTime())
																														+	".true");
				    			// Only the first match is renamed. This runs before the temporary
				    			// length is read below, so a renamed file's length becomes the
				    			// resume offset.
				    			archivoTemporal.renameTo(nuevoArchivoTemporal);
				    			break;
				    			
				    		}
				    		
	
				    	}
				    }	
				 
				}
			}catch (IndexOutOfBoundsException ioobe){atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(8, ioobe.toString());}
			  catch (Exception e3){atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(8, e3.toString());}
	
				// A new detail picks up the length of a temporary file with the same name left by
				// an earlier transfer. This is how an upload resumes after its detail was lost.
				if(getDetail().getTransferedLength() == null)
				{
					atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: TransferedLength es null");
					if(temporaryFile.exists())
					{
						atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: temporaryFile existe");
						getDetail().setTransferedLength(new Long(temporaryFile.length()));
					}
					else
					{
						atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: temporaryFile no existe");
						getDetail().setTransferedLength(new Long(0));
					}
				}
	
	
				long seek = Long.parseLong((String)getValueAt("ft_FileSeek"));
				long size = getDetail().getTotalLength();
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: seek: " + seek);
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: size: " + size);
				long transfered = getDetail().getTransferedLength();
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: transfered: " + transfered);
				
				// Without user interaction, a request that restarts from zero while earlier bytes
				// exist is decided here from userInterrCont. askInterruption is cleared, so this
				// choice is made once per detail.
				if(!userInteraction && getDetail().getAskInterruption() && seek==0 && transfered!=0)
				{
					atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: Entra por if !userInteraction");

					getDetail().setAskInterruption(new Boolean(false));
					if(userInterrCont)
					{
						atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: Entra por else userInterrCont");

						// Continue: the chunk is not written, and the client is given the offset
						// to resume from.
						setValueAt("ft_FileSeek", new Long(transfered));
						setValueAt("ft_Data","");
						return;
					}
					else
					{
						atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: Entra por if !userInterrCont");

						// Restart: the partial file is removed and the length reset, so the chunk
						// at offset zero is accepted below.
						if(temporaryFile!=null && temporaryFile.exists())
							temporaryFile.delete();
						getDetail().setTransferedLength(new Long(0));
						transfered = getDetail().getTransferedLength();
					}
				}
				// The client is asked whether to continue or restart, and askInterruption is
				// cleared. A repeated request at offset zero then falls into the reset branch
				// below, which deletes the partial file and starts over.
				if(getDetail().getAskInterruption() && seek==0 && transfered!=0)
				{
					// El cliente empieza desde el principio pero existe una transferencia previa interrumpida.
	
					atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: Entra por if getAskInterruption");
					setValueAt("ft_RC", "TransferInterrupted");
					setValueAt("ft_FileSeek", new Long(transfered));
					getDetail().setAskInterruption(new Boolean(false));
				}
				else if(seek != transfered)
				{
					atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: Entra por else if getAskInterruption");
					getDetail().setAskInterruption(new Boolean(true));
					setValueAt("ft_RC", "TransferReset");
					setValueAt("ft_FileSeek", new Long(transfered));
					eraseTemporaryFileInTransferedFileDetail("Recomenzada");
				}
				else
				{
					atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: Entra por else getAskInterruption");
					getDetail().setAskInterruption(new Boolean(true));
					// Chunk length in bytes, using the same ISO-8859-1 mapping as fileReceive: one
					// byte per character.
					long futuresize = getDetail().getTransferedLength() + ((String)getValueAt("ft_Data")).getBytes("8859_1").length;

					atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: futuresize: " + futuresize);
					// A chunk that would run past the declared total length is not written. The
					// client is told to resend from the current offset.
					if(futuresize > size)
					{
						atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: futuresize > size");
						setValueAt("ft_RC", "TransferRepeat");
						setValueAt("ft_FileSeek", getDetail().getTransferedLength().toString());
					}
					else if(futuresize <= size)
					{
						atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: futuresize <= size");
						// Every chunk before the last must be at least bufferSize bytes, and the
						// last must end exactly at the declared size. With a size of 120000 and
						// bufferSize 50000, chunks of 50000, 50000 and 20000 are written. A
						// 30000-byte chunk at offset 50000 would end at 80000, so the client is
						// asked to send it again.
						if(futuresize < size && ((String)getValueAt("ft_Data")).getBytes("8859_1").length<bufferSize)
						{
							atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: futuresize < size y F_DATA.getBytes(8859_1).length<bufferSize");

							setValueAt("ft_RC", "TransferRepeat");
							setValueAt("ft_FileSeek", getDetail().getTransferedLength().toString());
						}
						else
						{
							atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: futuresize >= size y/o F_DATA.getBytes(8859_1).length>=bufferSize");
							raf = new RandomAccessFile(temporaryFile, "rw");
							// Here seek equals the stored length, so each chunk is written where
							// the previous one ended.
							raf.seek(seek);
							raf.write(((String)getValueAt("ft_Data")).getBytes("8859_1"));
							setValueAt("ft_FileSeek", Long.toString(raf.length()));
							getDetail().setTransferedLength(new Long(raf.length()));
							raf.close();
							// The transfer completes only when the written length equals the
							// declared total exactly.
							if (getDetail().getTransferedLength().equals(getDetail().getTotalLength()))
							{
								// Ha cargado el total del Archivo
								atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: Entra por if getTransferedLength = getTotalLength");

								String realFileName = getDetail().getPath() +	File.separator + getDetail().getServerFileName();
								atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: realFileName: " + realFileName);
								// Se elimina el fichero final existente antes de sustituirlo por el recibido.
								f = new File(realFileName);
								// The existing final file is removed first, since File.renameTo
								// may fail on some platforms when the target exists.
								if((f != null) && (f.exists()))
								{
									f.delete();
								}
								if(compression())
								{
									atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: Entra por if compression");
									uncompressReceivedFile(realFileName, temporaryFileName);
								}
								else
								{
									atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: Entra por else compression");
									temporaryFile.renameTo(new File(realFileName));
								}
								destroyTransferedFileDetail("Finalizada OK");
								setValueAt("ft_RC", "OK");
							}
							else
							{
								atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(32, " FILESEND:: Entra por else getTransferedLength != getTotalLength");
								setValueAt("ft_RC", "OK");
							}
						}
					}
				}
			}
			// Cleared so the received chunk is not echoed back in the reply.
			setValueAt("ft_Data", "");
		}
		catch (UnsupportedEncodingException e)
		{
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(8, e.toString());
			throw (new atae.multipais.web.bin.filetransfer.base.ATAEFTException("201"));
		}
		catch (IOException e)
		{
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(8, e.toString());
			throw (new atae.multipais.web.bin.filetransfer.base.ATAEFTException("201"));
		}
		finally
		{
			try { raf.close(); }catch(Exception e2){}
		}
	}

/**
 * Metodo que obtiene el mensaje a enviar con la forma que precisa el protocolo que se emplea.
 * @param no hay.
 * @return String: Mensaje a enviar
 * @throws ATAEFTException
 */
 public String formatMessage() throws atae.multipais.web.bin.filetransfer.base.ATAEFTException
	{
		return message.format();
	}
	
	/**
	 * Metodo que obtiene la instancia del controlador de configuraci¾n de aplicaci¾n.
	 * @param no hay.
	 * @return ATAEFTAppConfigManager: Instancia del controlador de configuraci¾n de aplicaci¾n.
	 */
	public ATAEFTAppConfigManager getAppConfigManager()
	{
		return appConfigManager;
	}
	
/**
 * Metodo que obtiene la instancia del chequeador de autorizaci¾n a utilizar.
 * @param no hay
 * @return instancia del chequeador de autorizaci¾n a utilizar.
 * @throws ATAEFTException
 */
	private  ATAEFTAuthorizationChecker getAuthorizationChecker() throws atae.multipais.web.bin.filetransfer.base.ATAEFTException
	{
		// Created once from the configured class, unless one was set through
		// setAuthorizationChecker.
		if (authorizationChecker==null)
			try
			{
				authorizationChecker = (ATAEFTAuthorizationChecker)getAuthorizationCheckerClass().newInstance();
			}
			catch(InstantiationException e1)
			{
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(8,e1.toString());
				throw new atae.multipais.web.bin.filetransfer.base.ATAEFTException("100");
			}
			catch(IllegalAccessException e2)
			{
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(8,e2.toString());
				throw new atae.multipais.web.bin.filetransfer.base.ATAEFTException("100");
			}
		return authorizationChecker;
	}
/**
 * Metodo que obtiene el objeto clase de chequeo de autorizaci¾n.
 * @param No hay
 * @return Objeto clase de chequeo de autorizaci¾n.
 * @throws ATAEFTException
 */

	private Class getAuthorizationCheckerClass() throws atae.multipais.web.bin.filetransfer.base.ATAEFTException {
		if (authorizationCheckerClass==null)
			try
			{
				authorizationCheckerClass=Class.forName(authCheckerClass);
			}
			catch(ClassNotFoundException e)
			{
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(8,e.toString());
				throw new atae.multipais.web.bin.filetransfer.base.ATAEFTException("100");
			}
		return authorizationCheckerClass;
	}

/**
 * Metodo que obtiene la sesi¾n que se est┴ usando actualmente.
 * @param no hay
 * @return ATAEFTSession: Sesi¾n que se est┴ usando.
 */
	public ATAEFTSession getCurrentSession()
	{
		return currentSession;
	}

/**
 * Metodo que obtiene el ATAEFTTransferedFileDetail de la Session en curso
 * @param no hay.
 * @return ATAEFTTransferedFileDetail
 */
	private ATAEFTTransferedFileDetail getDetail()
	{
		// Dereferences the current session, so it must not be null here.
		return getCurrentSession().getTransferedFileDetail();
	}

/**
 * Metodo que obtiene el generador de nombre de ficheros.
 * @param no hay
 * @return ATAEFTFileNameGenerator con el generador.
 */
	private ATAEFTFileNameGenerator getFileNameGenerator()
	{
		return nameGenerator;
	}

/**
 * Metodo que examina los datos de un fichero en el directorio del Servidor.
 * @param String con la ruta completa del archivo a buscar.
 * @return Array de Longs con el tamaño en plenos e instante de modificaci¾n.
 * @throws ATAEFTException
 */
	private Long[] getServerFile(String file) throws atae.multipais.web.bin.filetransfer.base.ATAEFTException
	{
		File f = new File(file);
		Long[] datos = new Long[2];
		RandomAccessFile ras;
		boolean doIt;
		try
		{
			doIt=(f.isFile() && f.exists());
			if(doIt)
			{
				// Comprueba que el fichero se puede abrir para lectura.
				ras = new RandomAccessFile(f,"r");
				// Opening the file checks that it is readable; the stream is closed straight away.
				ras.close();
			}
			else
				throw new atae.multipais.web.bin.filetransfer.base.ATAEFTException("203");
		}
		catch(Exception e)
		{
			// Every failure, including the 203 thrown above, is reported as 205 for distribution
			// and as 203 otherwise.
			String command = (String)getValueAt("ft_command");
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(8,"Excepción en getServerFile: " + e.toString() + ". \nFichero: " + file);
			if(command.equals("UF"))
				throw new atae.multipais.web.bin.filetransfer.base.ATAEFTException("205");
		else
				throw new atae.multipais.web.bin.filetransfer.base.ATAEFTException("203");
		}
		// Element 0 is the length in bytes; element 1 is the modification time in milliseconds.
		datos[0] = new Long(f.length());
		datos[1] = new Long(f.lastModified());
		return datos;
	}

	/**
	 * Metodo que obtiene el directorio remoto donde se guardarŠ el array de bytes recibidos cuando se realiza una recepciµn.
	 * @param fileName Nombre del fichero donde guardar.
	 * @return   Directorio remoto donde se guardar el array de bytes recibidos.
	 * @throws ATAEFTException
	 */
	private String getTemporaryDir(String fileName) throws atae.multipais.web.bin.filetransfer.base.ATAEFTException
	{

		// Without a configured temporary directory, download temporaries sit in the user's
		// download directory. Upload temporaries never use this; they are placed next to the final
		// file.
		if (temporaryDir==null)
			return getFileNameGenerator().getDownloadDir(getCurrentSession().getUser(), fileName);
		else
			return temporaryDir;
	}

/**
 * Metodo que obtiene el valor de un campo del mensaje de transferencia de ficheros.
 * @param fieldName Nombre del campo cuyo valor queremos obtener.
 * @return Object con el valor del campo.
 */
	protected Object getValueAt(String fieldName)
	{
		return message.getValueAt(fieldName);
	}
	
	/**
	 * Metodo que crea una instancia del controlador de configuraci¾n de aplicaci¾n.
	 * @param Parametros a utilizar en la creaci¾n.
	 * @return no hay.
	 * @throws ATAEFTException
	 */
	public void initializeAppConfigurationManager(Object parameters) throws atae.multipais.web.bin.filetransfer.base.ATAEFTException
	{
		// The manager is created only once; later calls just pass the new parameters to the
		// existing instance.
		if (getAppConfigManager() == null)
			try
			{
				appConfigManager = (ATAEFTAppConfigManager) Class.forName(appConfigManagerClass).newInstance();
				appConfigManager.setParameters(parameters);
			}
			catch(Exception e1)
			{
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(8,e1.toString());
				throw new atae.multipais.web.bin.filetransfer.base.ATAEFTException("100");
			}
		else 
			appConfigManager.setParameters(parameters);
	}		

	/**
	 * Metodo que crea una instancia del generador de nombres de ficheros.
	 * @param Parametros a utilizar en la creaci¾n.
	 * @return no hay.
	 * @throws ATAEFTException
	 */
	public void initializeFileNameGenerator(Object parameters) throws atae.multipais.web.bin.filetransfer.base.ATAEFTException
	{
		// The generator is created only once; later calls just pass the new parameters to the
		// existing instance.
		if (getFileNameGenerator() == null)
			try
			{
				nameGenerator = (ATAEFTFileNameGenerator) Class.forName(fileNameGeneratorClass).newInstance();
				nameGenerator.setParameters(parameters);
			}
			catch(Exception e1)
			{
				atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(8,e1.toString());
				throw new atae.multipais.web.bin.filetransfer.base.ATAEFTException("100");
			}
		else
			nameGenerator.setParameters(parameters);
	}

/**
 * Metodo que recoge los parametros de inicializaci¾n de la aplicaci¾n.
 * @param no hay
 * @return void.
 */
	public static void initParameters()
	{
		// Each property is read on its own, and any RuntimeException falls back to the default in
		// its catch. Temporary files are deleted on cancel and on interruption unless configured
		// otherwise. These values are static and shared by every server instance.
		try{createSessionIfNoExists = ATAEFTServerProperties.getBooleanProperty("createSessionIfNoExists");}catch(RuntimeException e){createSessionIfNoExists = false;}
		try{checkAuthorization = ATAEFTServerProperties.getBooleanProperty("checkAuthorization");}catch(RuntimeException e){checkAuthorization = false;}
		try{compression = ATAEFTServerProperties.getBooleanProperty("compression");}catch(RuntimeException e){compression = false;}
		try{compressionDistribution = ATAEFTServerProperties.getBooleanProperty("compressionForDistribution");}catch(RuntimeException e){compressionDistribution = false;}
		try{overrideExistingFileIfExists = ATAEFTServerProperties.getBooleanProperty("override");}catch(RuntimeException e){overrideExistingFileIfExists = false;}
		try{delTempWhenCancel = ATAEFTServerProperties.getBooleanProperty("deleteTemporaryWhenCancel");}catch(RuntimeException e){delTempWhenCancel = true;}
		try{delTempWhenInterr = ATAEFTServerProperties.getBooleanProperty("deleteTemporaryWhenInterruption");}catch(RuntimeException e){delTempWhenInterr = true;}
		try{userOverride = ATAEFTServerProperties.getBooleanProperty("userOverride");}catch(RuntimeException e){userOverride = false;}
		try{userInterrCont = ATAEFTServerProperties.getBooleanProperty("userInterruptionContinue");}catch(RuntimeException e){userInterrCont = false;}
		try{bufferSize = ATAEFTServerProperties.getIntProperty("bufferSize");}catch(RuntimeException e){bufferSize = DEFAULT_BUFFER_SIZE;}
		try{authCheckerClass = ATAEFTServerProperties.getStringProperty("authorizationCheckerClass");}catch(RuntimeException e){authCheckerClass = null;}
		try{fileNameGeneratorClass = ATAEFTServerProperties.getStringProperty("fileNameGenerator");}catch(RuntimeException e){fileNameGeneratorClass = "atae.multipais.web.bin.filetransfer.servidor.ATAEFTFileNameGenerator";}
		try{appConfigManagerClass = ATAEFTServerProperties.getStringProperty("appConfigurationManager");}catch(RuntimeException e){appConfigManagerClass = "atae.multipais.web.bin.filetransfer.servidor.ATAEFTDirectoryAppConfigManager";}
		try{temporaryDir = ATAEFTServerProperties.getStringProperty("temporaryDirectory");}catch(RuntimeException e){temporaryDir = null;}
		try{ATAEFTTraces.withTraces = ATAEFTServerProperties.getBooleanProperty("withTraces");}catch(RuntimeException e){ATAEFTTraces.withTraces = false;}
	}

/**
 * Metodo que indica si existe sesi¾n de transferencia de ficheros.
 * @param no hay.
 * @return boolean: si no existe sesi¾n devuelve true.
 */
	protected boolean isNoSession()
	{
		return noSession;
	}

/**
 * Metodo que abre una sesi¾n de transferencia de ficheros.
 * @return void.
 * @throws ATAEFTException
 */
protected void openSession() throws atae.multipais.web.bin.filetransfer.base.ATAEFTException
	{
		String user = (String)getValueAt("ft_UserId");
		String password = (String)getValueAt("ft_Pasword");

		// With checkAuthorization disabled, every user is accepted.
		if (checkAuthorization(user, password))
		{
			if (getCurrentSession() == null)
			{
				// Si no hay sesi¾n se crea y salva.
				createFileTransferSession(user);
			}
			else
			{
				// Si existe sesi¾n se cierra, se crea y salva una nueva.
				closeSession();
				createFileTransferSession(user);
			}
			atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(2, "Abierta la sesión de transferencia de ficheros del usuario: " + getCurrentSession().getUser());
			setValueAt("ft_RC", "OK");
			// The client receives bufferSize and the compression flags. Both fileSend and
			// fileReceive treat a chunk shorter than bufferSize as the last one, so both sides
			// must use this size.
			setValueAt("ft_BufferSize", new Integer(bufferSize));
			setValueAt("ft_compression", new Boolean(compression));
			setValueAt("ft_compression_distribution", new Boolean(compressionDistribution));
			setValueAt("ft_Data", "");
			
		}
		else
		{
			// Error: El usuario no est autorizado.
			setValueAt("ft_RC", "UserNotAuthorized");
			setValueAt("ft_Data", "103");
		}
	}

/**
 * Metodo que comprueba si ya existe el fichero destino y, en ese caso, pide al cliente confirmaci¾n de sobrescritura.
 * @param no hay.
 * @return boolean: true si se ha pedido la confirmaci¾n.
 */
	protected boolean overrideFile()
	{
		File file = new File(getDetail().getPath() + File.separator + getDetail().getServerFileName());
		boolean response;
		if(file.exists())
		{
			setValueAt("ft_RC", "TransferOverride");
			response = true;
		}
		else
			response = false;

		getDetail().setAskOverride(new Boolean(false));
		return response;
	}

/**
 * Metodo que asigna el chequeador de autorizaci¾n a utilizar.
*/
	public void setAuthorizationChecker(ATAEFTAuthorizationChecker newAuthorizationChecker)
	{
		authorizationChecker = newAuthorizationChecker;
	}

/**
 * Metodo que asigna la clase del chequeo de autorizaci¾n a utilizar.
*/
	public void setAuthorizationCheckerClass(Class newAuthorizationCheckerClass)
	{
		authorizationCheckerClass = newAuthorizationCheckerClass;
	}

/**
 * Metodo que permite la asignaci¾n de la sesi¾n que se est┴ usando actualmente.
 * @param newFileTransferSession ATAEFTSession.
 * @return void.
 */
	public void setCurrentSession(ATAEFTSession newFileTransferSession)
	{
		currentSession = newFileTransferSession;
	}

/**
 * Metodo que permite asignar un new valor a la flag de existencia o no de sesiones.
 * @param newNoSession boolean.
 * @return void.
 */
	public void setNoSession(boolean newNoSession)
	{
		noSession = newNoSession;
	}

/**
 * Metodo que modifica el valor de un campo del mensaje de transferencia de ficheros.
 * @param fieldName Nombre del campo cuyo valor queremos actualizar.
 * @param newValue Nuevo valor del campo.
 * @return void.
 */
	protected void setValueAt(String fieldName, Object newValue)
	{
		message.setValueAt(fieldName, newValue);
	}

/**
 * Metodo que descomprime un fichero recibido.
 * @param realFileName: nombre real final del fichero.
 * @param temporaryFileName: nombre temporal del fichero.
 * @return void.
 */
	protected void uncompressReceivedFile(String realFileName, String temporaryFileName) throws java.io.IOException
	{
		int count=0;
		byte[] buffer = new byte[bufferSize];
		File fold = new File(realFileName);

		if (fold.exists())
			fold.delete();
	
		File f = new File(temporaryFileName);
		FileInputStream fis = new FileInputStream(temporaryFileName);
		RandomAccessFile rof = null;
		ZipInputStream zis = new ZipInputStream(fis);
		try
		{
			// Mode "rw" does not truncate an existing file, which is why the old final file is
			// deleted first. Otherwise a longer old file would keep its trailing bytes.
			rof = new RandomAccessFile(realFileName, "rw");
			// Only the first entry is extracted; createCompressedFile writes exactly one.
			zis.getNextEntry();

			count = zis.read(buffer);

			while(count != -1)
			{
				rof.write(buffer,0,count);
				count = zis.read(buffer);
			}
			zis.closeEntry();
		}
		finally
		{
			zis.close();
			fis.close();
			if (rof != null)
				rof.close();
		}
		// The compressed temporary is deleted only after a full extraction. If an exception is
		// thrown, it stays.
		f.delete();
	}

/**
 * Metodo que recibe el mensaje a enviar con la forma que precisa el protocolo que se emplea.
 * @param formattedData: mensaje a enviar.
 * @return void.
 * @throws ATAEFTException
 */
public void unformatMessage(String formattedData) throws atae.multipais.web.bin.filetransfer.base.ATAEFTException
	{
		message.unformat(formattedData);
	}
	
	
	/**
	 * Metodo que realiza la actualizaci×n de los archivos no actualizados de la aplicaci×n. 
	 * @return void.
	 * @throws ATAEFTException
	 */
		protected void updateApplication() throws atae.multipais.web.bin.filetransfer.base.ATAEFTException
		{
		// El área de hogar de la aplicación llega en el mensaje; si no, se toma de las propiedades.
		appHomeArea = (String)getValueAt("ft_Data");

		if((appHomeArea != null) && (!appHomeArea.equals("")))
		{
			appHomeArea = getAppConfigManager().getHomeArea(appHomeArea);
		}
		else
		{
			try{appHomeArea = ATAEFTServerProperties.getStringProperty("applicationHomeArea");}
			catch(RuntimeException e){appHomeArea = "ATAE_PR";}
		}

		atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(2, "Se ha iniciado la actualización de la aplicación: " + appHomeArea);

		String user = getCurrentSession().getUser();
		// Stored in the session because later "UF" requests resolve file paths under this area.
		getCurrentSession().setAppHomeArea(appHomeArea);
		Vector files = getAppConfigManager().getAppFileNameForUser(user, appHomeArea);
		// An area with no files for the user is reported as 402.
		if (files.size()==0) {ATAEFTException e = new atae.multipais.web.bin.filetransfer.base.ATAEFTException("402");
				  atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(2, e.toString());
				  throw e;
		}
		String appPath = getAppConfigManager().getInstallationPathForUser(user);
		String datos;
		// Reply format: the installation path, then ">" and one "file|path|version" entry per
		// file, separated by ">". With path C:\app and two files:
		// "C:\app>a.jar|lib|3>b.jar|bin|1". A null path leaves just the leading ">".
		if (appPath==null)
			datos=">";
		else
			datos=appPath+">";
		//  Borrar las entradas caducadas del fichero de control.
		ATAEFTVersionECMController.deleteExpiredDetail();
		for (Enumeration fs=files.elements(); fs.hasMoreElements();)
		{
			String file = (String)fs.nextElement();
			String path = getAppConfigManager().getInstallationPathForFile(user, file);
			String version = ATAEFTVersionECMController.getVersionForFileName(file, appHomeArea);
			datos += file+"|"+path+"|"+version;
			if (fs.hasMoreElements())
				datos += ">";
		}
		setValueAt("ft_Data", datos);
		setValueAt("ft_RC", "OK");
	}
	
/**
 * Metodo que guarda en el Diario las actualizaciones.
 * @param  no hay.
 * @return void.
 */
	private void writeToJournal()
	{
		String mensaje = getCurrentSession().getUser() +": "+ getDetail().toString() ;
		atae.multipais.web.bin.filetransfer.base.ATAEFTTraces.trace(2, mensaje);
	}
}
