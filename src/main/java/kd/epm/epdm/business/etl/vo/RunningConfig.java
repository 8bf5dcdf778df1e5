/*
 * Holds a collection task id and its run parameters, and turns parameter rows carrying number,
 * name and value into Param objects.
 */
package kd.epm.epdm.business.etl.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 采集任务运行配置：任务及其运行参数
 */
public class RunningConfig {

    private Long taskId;

    private List<Param> params;

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<Param> getParams() {
        return params;
    }

    public void setParams(List<Param> params) {
        this.params = params;
    }

    /**
     * 参数行（number,name,value）转为运行参数
     */
    public List<Param> collectionToParams(DynamicObjectCollection rows) {
        // The converted list is only returned; it is not stored in params, so callers pass it to
        // setParams themselves.
        List<Param> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Param param = new Param();
            param.setNumber(row.getString("number"));
            param.setName(row.getString("name"));
            // The value is kept as the raw object from the row, with no type conversion.
            param.setValue(row.get("value"));
            list.add(param);
        }
        return list;
    }

    /**
     * Plain holder for one run parameter: its number, its name and an untyped value.
     */
    public static class Param {

        private String number;

        private String name;

        private Object value;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
