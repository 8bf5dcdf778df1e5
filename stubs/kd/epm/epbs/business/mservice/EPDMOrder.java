// Base-library replacement (kd.epm.epbs): one ORDER BY entry of a data request.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;

public class EPDMOrder implements Serializable {
    private String field;
    private String direction;

    public EPDMOrder() {
    }

    public EPDMOrder(String field, String direction) {
        this.field = field;
        this.direction = direction;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
