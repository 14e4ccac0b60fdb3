/*
 * Servlet whose work is done entirely in init. It reads four init parameters, filling any that are
 * missing with built-in defaults, and configures a pooled com.ibm.ejs DataSourceImpl. It then
 * publishes that object in JNDI under "jdbc/<databaseName>". An existing binding is replaced with
 * the new object; otherwise the jdbc subcontext is created if needed and the name is bound. Any
 * failure is wrapped in a ServletException, so the servlet fails to start.
 */
package atae.multipais.web.bin.filetransfer.servidor;

import com.ibm.ejs.dbm.jdbcext.DataSourceImpl;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

public class ATAEFTCreaDataSourceServlet extends HttpServlet
{

    private DataSource ds = null;

    public ATAEFTCreaDataSourceServlet()
    {
    }

    /**
     * Does nothing, so every request gets an empty response.
     */
    public void service(ServletRequest request, ServletResponse response)
            throws ServletException, IOException
    {
    }

    public void init()
            throws ServletException
    {
        System.out.println("CreaDataSource: init() >");
        super.init();

        String databaseName = null;
        String databaseUrl = null;
        String databasDriverImplClass = null;
        String databasDriverUrlPrefix = null;
        // getInitParameter gives null for an absent parameter, which the checks below replace with
        // defaults. If an exception stops this block midway, the values not yet read stay null and
        // also fall back.
        try
        {
            databaseName = getInitParameter("databaseName");
            databaseUrl = getInitParameter("databaseUrl");
            databasDriverImplClass = getInitParameter("databaseDriverImplClass");
            databasDriverUrlPrefix = getInitParameter("databaseDriverUrlPrefix");
        }
        catch (Exception e)
        {
        }

        if (databaseName == null)
        {
            databaseName = "sample";
            System.out.println("CreaDataSource: init(): databaseName no encontrado en parametros de inicio.  Utilizando por defecto: " + databaseName);
        }
        if (databaseUrl == null)
        {
            databaseUrl = "//localhost:8888/";
            System.out.println("CreaDataSource:  init(): databaseUrl no encontrado en parametros de inicio.  Utilizando por defecto: " + databaseUrl);
        }
        if (databasDriverImplClass == null)
        {
            databasDriverImplClass = "COM.ibm.db2.net.jdbc.DB2Driver";
            System.out.println("CreaDataSource:  init():  databasDriverImplClass no encontrado en parametros de inicio.  Utilizando por defecto: " + databasDriverImplClass);
        }
        if (databasDriverUrlPrefix == null)
        {
            databasDriverUrlPrefix = "jdbc:db2";
            System.out.println("CreaDataSource:  init():  databasDriverUrlPrefix no encontrado en parametros de inicio.  Utilizando por defecto: " + databasDriverUrlPrefix);
        }
        DataSourceImpl dsi = new DataSourceImpl();
        Context ctx = null;
        Hashtable parms = new Hashtable();
        // The naming context always targets a name server on localhost port 900; no init parameter
        // changes this.
        parms.put("java.naming.factory.initial", "com.ibm.ejs.ns.jndi.CNInitialContextFactory");
        parms.put("java.naming.provider.url", "iiop://localhost:900/");
        try
        {
            ctx = new InitialContext(parms);
            dsi.setDataSourceName(databaseName);
            // The driver's database name is the URL joined to the name, so the defaults give
            // "//localhost:8888/sample".
            dsi.setDatabaseName(databaseUrl + databaseName);
            // The pool holds between 1 and 10 connections.
            dsi.setMinPoolSize(1);
            dsi.setMaxPoolSize(10);
            dsi.setDriverImplClass(databasDriverImplClass);
            dsi.setDriverUrlPrefix(databasDriverUrlPrefix);
            dsi.setDriverType("JDBC1.0");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("CreaDataSource: init() <");
            throw new ServletException(e);
        }
        try
        {
            // The lookup only tests whether the name is bound. Success leads to a rebind over the
            // old object; NameNotFoundException moves to the creation branch.
            ds = (DataSource) ctx.lookup("jdbc/" + databaseName);
            // The found object is dropped, so after a rebind ds stays null; it gets a value only
            // on the creation path below.
            ds = null;
            System.out.println("CreaDataSource: init(): DataSource jdbc/" + databaseName + " encontrado. Volviendo a registrarlo.");
            ctx.rebind("jdbc/" + databaseName, dsi);
        }
        catch (NameNotFoundException nameEx)
        {
            System.out.println("CreaDataSource: init(): DataSource jdbc/" + databaseName + " no encontrado.  Intentando crearlo.");
            try
            {
                try
                {
                    // The jdbc subcontext is created only when the lookup fails. A
                    // NameAlreadyBoundException at creation is ignored, and the bind still
                    // proceeds.
                    ctx.lookup("jdbc");
                }
                catch (NameNotFoundException nf)
                {
                    try
                    {
                        ctx.createSubcontext("jdbc");
                    }
                    catch (NameAlreadyBoundException e)
                    {
                    }
                }
                ctx.bind("jdbc/" + databaseName, dsi);
                System.out.println("CreaDataSource: init(): DataSource creado correctamente");
                // Reads the bound object back so ds holds what JNDI returns.
                ds = (DataSource) ctx.lookup("jdbc/" + databaseName);
            }
            catch (NamingException ne)
            {
                ne.printStackTrace();
                System.out.println("CreaDataSource: init() <");
                throw new ServletException(ne);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("CreaDataSource: init() <");
            throw new ServletException(e);
        }
        finally
        {
            // ctx is non-null here: a failed InitialContext construction already threw above,
            // before this block. Errors while closing are ignored.
            try
            {
                ctx.close();
            }
            catch (NamingException ne)
            {
            }
        }
        System.out.println("CreaDataSource: init(): inicialización correcta");
        System.out.println("CreaDataSource: init() <");
    }
}
