// Host platform stand-in (kd.bos): the rows a query returned, read one by one.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, AutoCloseable {

    DataSet distinct();

    @Override
    void close();
}
