package kd.epm.epdm.mservice;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMDimDerivationRule;
import kd.epm.epbs.business.mservice.EPDMRuleFilter;

public interface DimDerivationService {

    /**
     * Derives data for RDS from the data scope, the rule filters and the params.
     */
    EPDMDataResponse<List<Map<String, Object>>> derivationForRDS(EPDMDimDerivationRule scopeFilter, List<EPDMRuleFilter> ruleFilters, Map<String, Object> params);

}
