// Base-library replacement (kd.epm.epbs): create/update/delete request of the data write service.
package kd.epm.epbs.business.mservice;

public class EPDMCUDRequest extends EPDMDataRequest {
    private String action;
    private String pkey;
    private String status;

    public EPDMCUDRequest status(String status) {
        this.status = status;
        return this;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getPkey() {
        return pkey;
    }

    public void setPkey(String pkey) {
        this.pkey = pkey;
    }
}
