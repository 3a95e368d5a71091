/*
 * Supplies a column reader for a database route; each call builds a new DatabaseMetaDataReader
 * bound to that route.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.table;

import kd.hrmp.hric.bussiness.domain.init.impl.middle.table.db.ColumnInfoReader;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.table.db.DatabaseMetaDataReader;

public class ColumnInfoReaderFactory {

    public static ColumnInfoReader getReader(String dbRoute) {
        return new DatabaseMetaDataReader(dbRoute);
    }

}
