/*
 * SUSTITUTO (stubs/): hace las veces del servicio de nombres del servidor de aplicaciones.
 * Es el arbol de nombres en memoria de jetty-jndi, sin nada mas.
 */
package com.ibm.ejs.ns.jndi;

public class CNInitialContextFactory extends org.eclipse.jetty.jndi.InitialContextFactory
{
}
