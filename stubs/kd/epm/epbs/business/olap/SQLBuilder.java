// Plain stand-in of the OLAP server: a built cube query.
package kd.epm.epbs.business.olap;

public class SQLBuilder {
    public String getCubecatalog() {
        throw new UnsupportedOperationException();
    }
}
