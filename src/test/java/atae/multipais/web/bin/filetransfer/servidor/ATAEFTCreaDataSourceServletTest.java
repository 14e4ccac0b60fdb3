/*
 * Checks that starting ATAEFTCreaDataSourceServlet with databaseName ftdb binds a pooled data
 * source under jdbc/ftdb, with the expected URL and a pool size of 10. It also checks that a
 * second start binds a new object.
 */
package atae.multipais.web.bin.filetransfer.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.ibm.ejs.dbm.jdbcext.DataSourceImpl;

import java.util.Hashtable;

import javax.naming.InitialContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class ATAEFTCreaDataSourceServletTest
{
    private Object startAndLookUp() throws Exception
    {
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = context.addServlet(ATAEFTCreaDataSourceServlet.class, "/ds");
        holder.setInitParameter("databaseName", "ftdb");
        holder.setInitOrder(1);
        server.setHandler(context);
        server.start();
        // Stopping right after start shows that the binding outlives the server; the lookup below
        // runs against the stopped one.
        server.stop();
        Hashtable env = new Hashtable();
        env.put("java.naming.factory.initial", "com.ibm.ejs.ns.jndi.CNInitialContextFactory");
        return new InitialContext(env).lookup("jdbc/ftdb");
    }

    @Test
    public void startBindsThePooledDataSourceAndRebindsItOnRestart() throws Exception
    {
        DataSourceImpl first = (DataSourceImpl) startAndLookUp();
        assertEquals("jdbc:db2://localhost:8888/ftdb", first.getUrl());
        assertEquals(10, first.getMaxTotal());
        // A distinct object shows that the second start rebinds rather than reusing the first.
        assertNotSame(first, startAndLookUp());
    }
}
