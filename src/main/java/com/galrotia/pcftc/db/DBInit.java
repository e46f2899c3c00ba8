/*
 * Prepares an embedded Derby database under the directory named by the derby.system.home system
 * property and keeps its file-history table at the current column layout. The constructor runs the
 * whole sequence. It creates the system directory, builds the connection properties and loads the
 * driver. When the database directory or the marker file is absent, it wipes the old directory,
 * creates the database and its table, and writes the marker. It then checks the TRAN_KEY column
 * type and, if it is still INTEGER, moves the rows into a BIGINT-keyed table. disconnect stops the
 * embedded database when the caller is done.
 */
package com.galrotia.pcftc.db;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class DBInit
{
    /**
     * Marker file in the system directory, written only after the database and table were created;
     * it and the database directory must both exist for the database to count as existing.
     */
    private static final String INDICATOR_FILE = "dbCreated.tmp";
    private Properties dbProperties;
    private String dbName;

    // DB Creation SQL
    private static final String strCreateHistoryTable =
        "create table PCR_FILE_HIST (" +
                "    TRAN_KEY         BIGINT NOT NULL," +
                "    FILE_NAME        VARCHAR(256) NOT NULL, " +
                "    SENDER           VARCHAR(64) NOT NULL, " +
                "    RECEIVER         VARCHAR(64), " +
                "    DIRECTION        INTEGER NOT NULL, " +
                "    TRAN_KEY_PARENT  BIGINT, " +
                "    DATE             TIMESTAMP NOT NULL, " +
                "      CONSTRAINT \"PK_PCR_FILE_HIST_NEW\" PRIMARY KEY (\"TRAN_KEY\", \"DIRECTION\") " +
                ")";

    /**
     * Has the same columns in the same order as the history table, so INSERT ... SELECT * copies
     * rows by position; it is created under a temporary name and renamed once the old table is
     * gone.
     */
    private static final String strCreateUpgradeTable =
        "create table PCR_FILE_HIST_NEW (" +
                "    TRAN_KEY         BIGINT NOT NULL," +
                "    FILE_NAME        VARCHAR(256) NOT NULL, " +
                "    SENDER           VARCHAR(64) NOT NULL, " +
                "    RECEIVER         VARCHAR(64), " +
                "    DIRECTION        BIGINT NOT NULL, " +
                "    TRAN_KEY_PARENT  BIGINT, " +
                "    DATE             TIMESTAMP NOT NULL, " +
                "      CONSTRAINT \"PK_PCR_FILE_HIST_NEW\" PRIMARY KEY (\"TRAN_KEY\", \"DIRECTION\") " +
                ")";

    /**
     * The default name gives the URL jdbc:derby:PartnerConnectDB and the directory
     * PartnerConnectDB under the system home.
     */
    public DBInit() throws Exception
    {
        this("PartnerConnectDB");
    }

    public DBInit(String dbName) throws Exception
    {
        this.dbName = dbName;

        // The system directory must exist before the marker file can be written into it; mkdir
        // creates only the last level of the path.
        setDBSystemDir();

        // Properties must be loaded before the driver name or the URL is read from them.
        dbProperties = this.loadDBProperties();

        String driverName = dbProperties.getProperty("derby.driver");
        loadDatabaseDriver(driverName);

        // A directory without the marker is treated as a partial earlier creation and deleted
        // first; the marker is written last, so an interrupted creation is redone on the next
        // start.
        if (!dbExists())
        {
            cleanupPossibleOldDB();
            createDatabase();
            writeIndicatorFile();
        }
        
        // Tables created with an INTEGER key are migrated to the BIGINT layout
        String sql = "SELECT columndatatype FROM sys.syscolumns WHERE columnname = ?";
        // This connection is opened without create=true, so it needs the database to exist already
        // or to have just been created above.
        try(Connection conn = DriverManager.getConnection(getDatabaseUrl(), dbProperties)) {
        	PreparedStatement pst = conn.prepareStatement(sql);
        	pst.setString(1, "TRAN_KEY");
        	pst.executeQuery();
        	ResultSet rs = pst.getResultSet();
        	// Only the first row found for a TRAN_KEY column is examined; a freshly created table
        	// reports BIGINT and skips the upgrade.
        	if(rs.next()) {
        		if(rs.getString(1).startsWith("INTEGER")) {
        			System.out.println("Upgrading internal DB...");
        			Statement st = conn.createStatement();
        			st.execute(strCreateUpgradeTable);
        			// Rows are copied before the old table is dropped, and the rename works only
        			// once the original name is free.
        			st.executeUpdate("INSERT INTO PCR_FILE_HIST_NEW SELECT * FROM PCR_FILE_HIST");
        			st.execute("DROP TABLE PCR_FILE_HIST");
        			st.execute("RENAME TABLE PCR_FILE_HIST_NEW TO PCR_FILE_HIST");            			
        			st.close();
        		}
        	}
        	
        	rs.close();
        	pst.close();
        } catch(SQLException ex) {
        	throw ex;
        }
    }

    /**
     * Any file that cannot be deleted aborts startup with an exception naming the directory to
     * delete by hand.
     */
    private void cleanupPossibleOldDB() throws Exception
    {
        String strDBLocation = getDatabaseLocation();
        File fileDBLocation = new File(strDBLocation);
        if (fileDBLocation.exists())
        {
            boolean status = deleteDir(fileDBLocation);
            if (!status) {
                throw new Exception("Unable to delete Old DB directory, please delete: " + strDBLocation + " manually");
            }
        }
    }

    /**
     * Deletes depth-first, so each directory is empty before its own delete; it returns false at
     * the first child that cannot be removed and leaves the rest in place.
     */
    public boolean deleteDir(File dir)
    {
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) { return false; }
            }
        }
        return dir.delete();
    }

    /**
     * Returns false if either the directory or the marker is missing.
     */
    private boolean dbExists() {
        boolean bExists = false;
        String dbLocation = getDatabaseLocation();
        File dbFileDir = new File(dbLocation);
        File dbIndicator = new File(getDBSystemDir() + "/" + INDICATOR_FILE);
        if ((dbFileDir.exists()) && (dbIndicator.exists()))
        {
            bExists = true;
        }

        return bExists;
    }

    private void setDBSystemDir()
    {
        String systemDir = getDBSystemDir();

        File fileSystemDir = new File(systemDir);
        fileSystemDir.mkdir();
    }

    private String getDBSystemDir()
    {
        // Read anew on each call; every path in this class is built from this value.
        String systemDir = System.getProperty("derby.system.home");
       return systemDir;    
    }

    private void loadDatabaseDriver(String driverName) throws ClassNotFoundException
    {
        try
        {
            Class.forName(driverName);
        }
        catch (ClassNotFoundException ex)
        {
            throw ex;
        }
    }

    /**
     * Also assigns the field directly; user and password go with every connection, and derby.url
     * is the prefix to which dbName is appended.
     */
    private Properties loadDBProperties()
    {
        dbProperties = new Properties();
        dbProperties.setProperty("user", "partnerconnect");
        dbProperties.setProperty("password", "DB_PASSWORD");

        dbProperties.setProperty("derby.driver", "org.apache.derby.jdbc.EmbeddedDriver");
        dbProperties.setProperty("derby.url", "jdbc:derby:");

        return dbProperties;
    }

    /**
     * Returns true whenever it returns at all; any SQL failure propagates instead.
     */
    private boolean createTables(Connection dbConnection) throws SQLException
    {
        boolean bCreatedTables = false;
        Statement statement = null;
        try
        {
            statement = dbConnection.createStatement();
            statement.execute(strCreateHistoryTable);

            bCreatedTables = true;
        }
        catch (SQLException ex)
        {
            throw ex;
        }
        finally
        {
            statement.close();
        }

        return bCreatedTables;
    }

    private boolean createDatabase() throws SQLException
    {
        boolean bCreated = false;

        Connection dbConnection = null;

        String dbUrl = getDatabaseUrl();
        // create=true applies only to this connection and is removed afterward, so later
        // connections built from these properties open the existing database.
        dbProperties.put("create", "true");

        try
        {
            dbConnection =
                DriverManager.getConnection(dbUrl,
                                            dbProperties);

            bCreated = createTables(dbConnection);
        }
        catch (SQLException ex)
        {
            throw ex;
        }
        finally
        {
            dbConnection.close();
        }

        dbProperties.remove("create");

        return bCreated;
    }

    /**
     * Stops this database by connecting to its URL with ;shutdown=true appended, for example
     * jdbc:derby:PartnerConnectDB;shutdown=true; the shutdown entry stays in dbProperties
     * afterward.
     */
    public void disconnect()
    {
        //shutdown embedded Derby
        String dbUrl = getDatabaseUrl();
        StringBuilder sb = new StringBuilder();
        sb.append(dbUrl + ";shutdown=true");


        dbUrl = sb.toString();
        dbProperties.put("shutdown", "true");

        try
        {
            DriverManager.getConnection(dbUrl, dbProperties);
        }
        catch (SQLException se)
        {
            // Derby reports a shutdown as an SQLException; ignored
        }
    }

    public String getDatabaseLocation()
    {
        String dbLocation = getDBSystemDir() + "/" + dbName;

        return dbLocation;
    }

    public String getDatabaseUrl()
    {
        String dbUrl = dbProperties.getProperty("derby.url") + dbName;

        return dbUrl;
    }

    /**
     * A failure to create the marker is ignored, so the next start treats the database as missing
     * and recreates it.
     */
    public void writeIndicatorFile()
    {
        String location = getDBSystemDir();
        File indicatorFile =
            new File(location + "/" + INDICATOR_FILE);
        try
        {
            indicatorFile.createNewFile();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Runs the full initialization, prints the resolved location and URL, then shuts the database
     * down.
     */
    public static void main(String[] args) throws Exception
    {
        DBInit db = new DBInit();
        System.out.println(db.getDatabaseLocation());
        System.out.println(db.getDatabaseUrl());
        db.disconnect();
    }
}
