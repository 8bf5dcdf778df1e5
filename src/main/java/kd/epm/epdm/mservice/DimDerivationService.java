package kd.epm.epdm.mservice;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMDimDerivationRule;
import kd.epm.epbs.business.mservice.EPDMRuleFilter;

public interface DimDerivationService {

    /**
     * Derives data for RDS from one rule, its filters and the entity info.
     */
    EPDMDataResponse<List<Map<String, Object>>> derivationForRDS(EPDMDimDerivationRule rule, List<EPDMRuleFilter> epdmRuleFilters, Map<String, Object> entityInfo);

}
