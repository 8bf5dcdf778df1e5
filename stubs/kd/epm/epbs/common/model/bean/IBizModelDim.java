// Base-library replacement (kd.epm.epbs): a dimension or plain field of a business model.
package kd.epm.epbs.common.model.bean;

public interface IBizModelDim {

    Long getDimensionId();

    String getDbFieldName();
}
