// Plain stand-in of the OLAP server: an open query session (connection and its result reader).
package kd.epm.epbs.business.mservice.bean;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;

public class BizModelQueryResultReader {
    private final OlapConnection conn;
    private final MDResultSetReader reader;
    private boolean closed;

    public BizModelQueryResultReader(OlapConnection conn, MDResultSetReader reader) {
        this.conn = conn;
        this.reader = reader;
    }

    public MDResultSetReader getReader() {
        return reader;
    }

    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        reader.close();
        conn.close();
    }
}
