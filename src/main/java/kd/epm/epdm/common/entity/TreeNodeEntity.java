/*
 * Node of a member tree holding its number, its parent nodes, the aggregation operator strings and
 * a leaf flag.
 */
package kd.epm.epdm.common.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 维度成员树节点：父节点、到各父节点的汇总方式、是否叶子
 */
public class TreeNodeEntity {

    private final String number;

    private final List<TreeNodeEntity> parents = new ArrayList<>(4);

    private final List<String> aggoprt = new ArrayList<>(4);

    private boolean end;

    public TreeNodeEntity(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns the internal list, so parents are added through this view; the same holds for
     * getAggoprt.
     */
    public Collection<TreeNodeEntity> getParents() {
        return parents;
    }

    public Collection<String> getAggoprt() {
        return aggoprt;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }
}
