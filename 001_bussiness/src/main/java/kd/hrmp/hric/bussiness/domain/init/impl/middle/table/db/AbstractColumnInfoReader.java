/*
 * Base for column readers. It lazily opens a connection for the configured database route through
 * TX on the first getConnection call. That same connection object is then returned on every later
 * call on this instance.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.table.db;

import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractColumnInfoReader implements ColumnInfoReader {
    private static Log LOG = LogFactory.getLog(AbstractColumnInfoReader.class);

    private String tableName;

    private String dbRoute;

    private DelegateConnection con;

    protected AbstractColumnInfoReader(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public DelegateConnection getConnection() {
        if (con == null) {
            con = (DelegateConnection) TX.__getConnection(dbRoute,true);
        }
        return con;
    }

}
