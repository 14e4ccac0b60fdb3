/*
 * SUSTITUTO (stubs/): hace las veces del DataSource con pool del servidor de aplicaciones.
 * Es un BasicDataSource de commons-dbcp2 con los setters que llama ATAEFTCreaDataSourceServlet;
 * la url es driverUrlPrefix + ":" + databaseName.
 */
package com.ibm.ejs.dbm.jdbcext;

import org.apache.commons.dbcp2.BasicDataSource;

public class DataSourceImpl extends BasicDataSource
{

    private String dataSourceName;

    private String databaseName;

    private String driverUrlPrefix;

    private String driverType;

    public void setDataSourceName(String newDataSourceName)
    {
        dataSourceName = newDataSourceName;
    }

    public void setDatabaseName(String newDatabaseName)
    {
        databaseName = newDatabaseName;
        updateUrl();
    }

    public void setDriverImplClass(String driverClass)
    {
        setDriverClassName(driverClass);
    }

    public void setDriverType(String newDriverType)
    {
        driverType = newDriverType;
    }

    public void setDriverUrlPrefix(String newDriverUrlPrefix)
    {
        driverUrlPrefix = newDriverUrlPrefix;
        updateUrl();
    }

    public void setMaxPoolSize(int size)
    {
        setMaxTotal(size);
    }

    public void setMinPoolSize(int size)
    {
        setMinIdle(size);
    }

    private void updateUrl()
    {
        setUrl(driverUrlPrefix + ":" + databaseName);
    }
}
