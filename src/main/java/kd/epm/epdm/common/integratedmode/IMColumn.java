/*
 * A column of a merged model query result: its number and the source that supplied it.
 */
package kd.epm.epdm.common.integratedmode;

/**
 * 融合模型查询结果的列
 */
public class IMColumn {

    private final String number;

    /** 首个含此列的来源 */
    private final String source;

    public IMColumn(String number, String source) {
        this.number = number;
        this.source = source;
    }

    public String getNumber() {
        return number;
    }

    public String getSource() {
        return source;
    }
}
