package kd.epm.epdm.business.check.servicehelper;

import kd.epm.epdm.business.check.model.record.CheckTmpl;

public class CheckTmplHelper {

    public static CheckTmpl getCheckTmpl(long tmplId) {
        throw new UnsupportedOperationException();
    }
}
