/*
 * Bean for one trace result, filled by DataTrace2FromService: ei is set from the row's exeid, fi
 * from source, si from scheme, pd from pd and fy from fy.
 */
package kd.epm.epdm.business.di.datatrace;

/**
 * 数据溯源记录：执行Id、来源Id、方案Id、期间、年度
 */
public class DataTraceFrom {

    private Long ei;

    private Long fi;

    private Long si;

    private String pd;

    private String fy;

    public Long getEi() {
        return ei;
    }

    public void setEi(Long ei) {
        this.ei = ei;
    }

    public Long getFi() {
        return fi;
    }

    public void setFi(Long fi) {
        this.fi = fi;
    }

    public Long getSi() {
        return si;
    }

    public void setSi(Long si) {
        this.si = si;
    }

    public String getPd() {
        return pd;
    }

    public void setPd(String pd) {
        this.pd = pd;
    }

    public String getFy() {
        return fy;
    }

    public void setFy(String fy) {
        this.fy = fy;
    }
}
