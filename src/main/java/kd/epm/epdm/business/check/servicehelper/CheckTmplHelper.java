/*
 * Loads a check template's amount field by id, with one query per call.
 */
package kd.epm.epdm.business.check.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.check.model.record.CheckTmpl;

public class CheckTmplHelper {

    public static CheckTmpl getCheckTmpl(long tmplId) {
        DynamicObject tmpl = QueryServiceHelper.queryOne("epdm_checktmpl", "id,amountfield", new QFilter("id", QCP.equals, tmplId).toArray());
        // A missing template gives null, which doCheck reports as an error for that summary row.
        return tmpl == null ? null : new CheckTmpl(tmpl.getString("amountfield"));
    }
}
