// Host platform stand-in (kd.bos): one row of a DataSet, read by column name.
package kd.bos.algo;

public interface Row {

    Long getLong(String field);

    Integer getInteger(String field);

    String getString(String field);
}
