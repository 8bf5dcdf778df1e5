/*
 * Receives a model id and a list of dimension fields, each with member rows and their child links,
 * checks them against the model's preset fields, and rewrites the stored member-structure rows for
 * that model. Before the main loop, structAggoprt walks all members to record, per field and
 * member, the parents it rolls into and with which operator. For each field, buildLongNumber turns
 * the parent links into full ancestor paths for leaf members. Rows are built one per member and
 * grouped into batches of a single field. Each batch deletes the old rows for its member and field
 * pairs before saving the new ones.
 */
package kd.epm.epdm.mservice.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.enums.computing.FieldStorageTypeEnum;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.enums.form.dbe.EpdmDbeStructEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.common.entity.TreeNodeEntity;
import kd.epm.epdm.mservice.ComputeDataService;

@SDKMsService
public class ComputeDataServiceImpl implements ComputeDataService {
    private static final Log log = LogFactory.getLog(ComputeDataServiceImpl.class);

    @Override
    public Map<String, Object> syncDimStruct(Map<String, Object> param) {
        // The reply starts as a failure. Every early return and the catch block leave code 500,
        // and only a complete run reaches the lines that set 200.
        Map<String, Object> response = new HashMap<>(8);
        response.put("code", 500);
        response.put("message", "ERROR");
        // A missing or empty map, or one without a dims entry, is rejected before any query runs.
        if (null == param || param.isEmpty() || null == param.get("dims")) {
            response.put("message", ResManager.loadKDString("请求参数不能为空。",
                    "ComputeDataServiceImpl_1", "epm-epml-mservice", new Object[0]));
            return response;
        }
        List<Map<String, Object>> dims = null;
        // A dims value that is not a List leaves dims null and gets the same error as an empty
        // list.
        if (param.get("dims") instanceof List) {
            dims = (List<Map<String, Object>>)param.get("dims");
        }
        if (null == dims || dims.isEmpty()) {
            response.put("message", ResManager.loadKDString("dims参数错误。",
                    "ComputeDataServiceImpl_2", "epm-epml-mservice", new Object[0]));
            return response;
        }
        List<DynamicObject> dynamicObjects = new ArrayList<>(8);
        long model = D.l(param.get("model"));
        // Ids below 1 are rejected without querying.
        if (model < 1) {
            response.put("message", ResManager.loadKDString("参数错误：模型ID无效。",
                    "ComputeDataServiceImpl_3", "epm-epml-mservice", new Object[0]));
            return response;
        }
        // Loads the model's preset field rows. A dim is accepted only if its prefixed field name
        // is a key of the map built from these rows.
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", model);
        DynamicObjectCollection dyFields = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),
                EpdmDmPresetEnum.get().selectFields(), new QFilter[]{filter});
        if (null == dyFields || dyFields.isEmpty()) {
            response.put("message", String.format(ResManager.loadKDString("指定的模型：%s不存在或者模型字段已被删除。",
                    "ComputeDataServiceImpl_6", "epm-epml-mservice", new Object[0]), model));
            return response;
        }
        // Keyed by field name; if two rows share a name, the later one wins.
        Map<String, DynamicObject> mapFields = new HashMap<>(dyFields.size());
        dyFields.forEach(dyField -> {
            mapFields.put(EpdmDmPresetEnum.field.getString(dyField), dyField);
        });

        String entityName = EpdmDbeStructEnum.getFormId();

        try {
            Set<String> numbers = new HashSet<>(16);
            Set<String> fields = new HashSet<>(16);
            String field, structNumber, storagetype;
            Collection<Map<String, Object>> structs;
            // This runs over all dims before any row is written. Its check that every dim with a
            // number has a non-empty structs list therefore also covers dims that the loop below
            // skips for their storage type. A failure there aborts before anything is deleted.
            Map<String, String> structAggMap = structAggoprt(dims);
            for (Map<String, Object> dim : dims) {
                field = D.s(dim.get(EpdmDbeStructEnum.number.s()));
                if (StringUtils.isEmpty(field)) {
                    throw new KDBizException(ResManager.loadKDString("dims参数错误，存在字段编码为空的参数行。",
                            "ComputeDataServiceImpl_7", "epm-epml-mservice", new Object[0]));
                }

                // A field name is the dim number lower-cased with an "f" prefix, so "Amount"
                // becomes "famount". The 50-character limit counts the prefix, so the number
                // itself may have at most 49 characters.
                field = "f" + field.toLowerCase(Locale.ROOT);
                if (field.length() > 50) {
                    throw new KDBizException(String.format(ResManager.loadKDString("字段：%s长度过长，不能超过50个字符。",
                            "ComputeDataServiceImpl_10", "epm-epml-mservice", new Object[0]), field));
                }

                if (!mapFields.containsKey(field)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("字段：%s在model指定的模型中不存在，请更新模型后重试。",
                            "ComputeDataServiceImpl_8", "epm-epml-mservice", new Object[0]), field));
                }
                // The type is read from the model's field row, not from the request. An empty type
                // or L skips the dim, so none of its existing rows are deleted or replaced.
                storagetype = EpdmDbeStructEnum.storagetype.getString(mapFields.get(field));
                if (StringUtils.isEmpty(storagetype)
                        || FieldStorageTypeEnum.L.eq(storagetype)) {
                    continue;
                }

                structs = null;
                if (dim.get("structs") instanceof Collection) {
                    structs = (Collection<Map<String, Object>>)dim.get("structs");
                }
                if (null == structs || structs.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("structs参数错误，成员列表不能为空。",
                            "ComputeDataServiceImpl_9", "epm-epml-mservice", new Object[0]));
                }
                // Keyed by leaf member number. Each value is the set of full paths from a top
                // member down to that leaf.
                Map<String, Set<String>> longNumberMap = buildLongNumber(structs, field, structAggMap);
                for (Map<String, Object> struct : structs) {
                    structNumber = D.s(struct.get(EpdmDbeStructEnum.number.s()));
                    if (StringUtils.isEmpty(structNumber)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("参数错误：字段%s存在无效成员编码。",
                                "ComputeDataServiceImpl_5", "epm-epml-mservice", new Object[0]), field));
                    }
                    if (structNumber.length() > 50) {
                        throw new KDBizException(String.format(ResManager.loadKDString("成员编码：%s长度过长，不能超过50个字符。",
                                "ComputeDataServiceImpl_11", "epm-epml-mservice", new Object[0]), structNumber));
                    }
                    // A batch holds the rows of one field, so its delete matches only their pairs.
                    if (!fields.isEmpty() && !fields.contains(field)) {
                        save(entityName, model, numbers, fields, dynamicObjects);
                    }
                    // numbers and fields feed the delete filter in save, so they must be filled in
                    // step with dynamicObjects and are cleared together with it.
                    numbers.add(structNumber);
                    fields.add(field);
                    DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityName);
                    dy.set(EpdmDbeStructEnum.number.s(), structNumber);
                    dy.set(EpdmDbeStructEnum.field.s(), field);
                    dy.set(EpdmDbeStructEnum.storagetype.s(), D.s(struct.get(EpdmDbeStructEnum.storagetype.s())));
                    // children is stored as JSON text of the raw child list, or "[]" when it is
                    // absent or not a list, so every row carries a parseable array.
                    if (struct.get("children") instanceof List) {
                        List<Map<String, String>> children = (List<Map<String, String>>)struct.get("children");
                        dy.set(EpdmDbeStructEnum.children.s(), JSON.toJSONString(children));
                    } else {
                        dy.set(EpdmDbeStructEnum.children.s(), "[]");
                    }
                    // Only leaves that have at least one parent get paths. Top members, parentless
                    // leaves and members with children store "[]".
                    if (longNumberMap.containsKey(structNumber)) {
                        dy.set(EpdmDbeStructEnum.expand.s(), JSON.toJSONString(longNumberMap.get(structNumber)));
                    } else {
                        dy.set(EpdmDbeStructEnum.expand.s(), "[]");
                    }
                    dy.set(EpdmDbeStructEnum.model.s(), model);

                    // structAggoprt puts an entry for every member with a number, so this key is
                    // normally present. It holds "" for a member never listed as a child, or
                    // entries such as "B=+" (parent B, operator +). Several entries are joined by
                    // commas when the member has more than one parent.
                    String aggKey = field + ":" + structNumber;
                    if (structAggMap.containsKey(aggKey)) {
                        dy.set(EpdmDbeStructEnum.aggoprt.s(), structAggMap.get(aggKey));
                    }

                    dynamicObjects.add(dy);

                    // Rows are flushed in batches of at most 1000. Each batch runs in its own
                    // transaction, so a failure in a later batch leaves the earlier batches
                    // committed, while the response still reports the error.
                    if (dynamicObjects.size() >= 1000) {
                        save(entityName, model, numbers, fields, dynamicObjects);
                    }
                }
            }

            // Writes the last partial batch; without it, the rows added after the last flush would
            // never be saved.
            if (!dynamicObjects.isEmpty()) {
                save(entityName, model, numbers, fields, dynamicObjects);
            }

            response.put("code", 200);
            response.put("message", "OK");
        } catch (Exception e) {
            response.put("message", e.getMessage());
        }
        return response;
    }

    /**
     * Deletes existing rows of this model whose member number and field are in the batch sets,
     * then saves the batch, all in a new transaction. A batch holds one field, so the filter
     * matches only the batch's own pairs. The batch list and both sets are cleared afterwards so
     * the next batch starts empty.
     */
    private void save(String entityName, long model, Set<String> numbers, Set<String> fields, List<DynamicObject> dynamicObjects) {
        TXUtils.requiresNew((tx) -> {
            DeleteServiceHelper.delete(entityName, new QFilter[]{
                    new QFilter(EpdmDbeStructEnum.model.s(), "=", model).and(new QFilter(EpdmDbeStructEnum.number.s(), "in", numbers))
                            .and(new QFilter(EpdmDbeStructEnum.field.s(), "in", fields))});
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        });
        dynamicObjects.clear();
        numbers.clear();
        fields.clear();
    }


    /**
     * 处理成员中的聚合方式数据，并返回聚合方式的Map以便存储。
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> structAggoprt(List<Map<String, Object>> dims) {
        // Keys have the form "field:member", for example "famount:B".
        Map<String, String> rs = new HashMap<>(16);
        String field, structNumber;
        for (Map<String, Object> dim : dims) {
            field = D.s(dim.get(EpdmDbeStructEnum.number.s()));
            if (StringUtils.isEmpty(field)) {
                continue;
            }

            // Uses the same prefix rule as syncDimStruct so the keys match the aggKey built there.
            field = "f" + field.toLowerCase(Locale.ROOT);
            Collection<Map<String, Object>> structs = null;
            if (dim.get("structs") instanceof Collection) {
                structs = (Collection<Map<String, Object>>)dim.get("structs");
            }
            if (null == structs || structs.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("structs参数错误，成员列表不能为空。",
                        "ComputeDataServiceImpl_9", "epm-epml-mservice", new Object[0]));
            }
            for (Map<String, Object> struct : structs) {
                structNumber = D.s(struct.get(EpdmDbeStructEnum.number.s()));
                if (StringUtils.isEmpty(structNumber)) {
                    continue;
                }
                String key = field + ":" + structNumber;
                // The check keeps an entry that parseChildren has already filled while handling an
                // earlier member, since a member may appear as a child before it appears as its
                // own row.
                if (!rs.containsKey(key)) {
                    rs.put(key, "");
                }
                parseChildren(rs, field, struct);
            }
        }
        return rs;
    }


    private void parseChildren(Map<String, String> rs, String field, Map<String, Object> struct) {
        // Children that are absent or not a list add nothing.
        if (!(struct.get("children") instanceof List)) {
            return;
        }
        List<Map<String, Object>> children = (List<Map<String, Object>>)struct.get("children");
        if (children.isEmpty()) {
            return;
        }
        String structNumber;
        for (Map<String, Object> r : children) {
            structNumber = D.s(r.get(EpdmDbeStructEnum.number.s()));
            if (!StringUtils.isEmpty(structNumber)) {
                String key = field + ":" + structNumber;
                // Example: member B listed under A with operator + and later under C with operator
                // - ends as "C=-,A=+", with the newest link first. The empty placeholder set by
                // structAggoprt takes the else branch, so no stray comma appears.
                if (rs.containsKey(key) && !StringUtils.isEmpty(rs.get(key))) {
                    rs.put(key, struct.get(EpdmDbeStructEnum.number.s())
                            + "=" + D.s(r.get(EpdmDbeStructEnum.aggoprt.s())) + ","
                            + rs.get(key));
                } else {
                    rs.put(key, struct.get(EpdmDbeStructEnum.number.s())
                            + "=" + D.s(r.get(EpdmDbeStructEnum.aggoprt.s())));
                }
            }
            // Nested children are walked with the child as the new parent, so a link given at any
            // depth is recorded. Only a children key is required here, because the recursive call
            // returns when its value is not a list.
            if (r.containsKey("children")) {
                parseChildren(rs, field, r);
            }
        }
    }

    /**
     * 构建成员全路径，所有层级都添加到rs中，方便查询。
     */
    @SuppressWarnings("unchecked")
    private Map<String, Set<String>> buildLongNumber(Collection<Map<String, Object>> structs, String field, Map<String, String> structAggMap) {
        Map<String, Set<String>> rs = new HashMap<>(16);
        // One node per member number, shared by every parent that lists it, so a member under two
        // parents gets two parent links.
        Map<String, TreeNodeEntity> trees = new HashMap<>(16);
        String pNumber, cNumber;
        List<Map<String, Object>> children;
        String key;
        for (Map<String, Object> struct : structs) {
            pNumber = D.s(struct.get(EpdmDbeStructEnum.number.s()));
            if (!trees.containsKey(pNumber)) {
                trees.put(pNumber, new TreeNodeEntity(pNumber));
            }

            // A struct without children is a leaf, and only leaves start path building below. A
            // member that appears only as a child, never as its own struct, is not marked as a
            // leaf.
            children = (List<Map<String, Object>>)struct.get("children");
            if (null == children || children.isEmpty()) {
                trees.get(pNumber).setEnd(true);
                continue;
            }

            for (Map<String, Object> r : children) {
                cNumber = D.s(r.get(EpdmDbeStructEnum.number.s()));
                key = field + ":" + cNumber;
                if (!trees.containsKey(cNumber)) {
                    trees.put(cNumber, new TreeNodeEntity(cNumber));
                }
                trees.get(cNumber).getParents().add(trees.get(pNumber));
                // Links such as "A=+" are split on commas so getLongNumber can look up the
                // operator for each parent.
                if (!StringUtils.isEmpty(structAggMap.get(key))) {
                    trees.get(cNumber).getAggoprt().addAll(Arrays.asList(structAggMap.get(key).split(",")));
                }
            }
        }

        trees.forEach((number, node) -> {
            if (node.isEnd()) {
                getLongNumber(number, rs, node);
            }
        });

        return rs;
    }

    /**
     * 根据成员编码和树节点递归获得成员的全路径。
     */
    private void getLongNumber(String structNumber, Map<String, Set<String>> rs, TreeNodeEntity node) {
        // A top member ends the recursion, so a leaf with no parents gets no entry.
        if (node.getParents().isEmpty()) {
            return;
        }

        String number;
        // Each parent extends the paths that start at this node; the full paths through every
        // parent are collected and kept.
        Set<String> longNumbers = rs.remove(structNumber), all = new HashSet<>(4);
        for (TreeNodeEntity n : node.getParents()) {
            // Each step becomes "parent=operator". A parent with no recorded operator for this
            // node gets "=5".
            number = n.getNumber() + "=5";
            for (String aggNumber : node.getAggoprt()) {
                if (aggNumber.startsWith(n.getNumber() + "=")) {
                    number = aggNumber;
                    break;
                }
            }
            // Example: leaf C sits under B with link "B=+", and B sits under A with no link. At C,
            // rs has no entry, so rs[C] = {"B=+!C"}. The call at B removes that set, prefixes it
            // to {"A=5!B=+!C"}, and stops because A has no parents. Back at C, all collects it,
            // giving rs[C] = {"A=5!B=+!C"}.
            if (null == longNumbers) {
                rs.put(structNumber, new HashSet<>(4));
                rs.get(structNumber).add(number + "!" + structNumber);
            } else {
                Set<String> set = new HashSet<>(4);
                for (String longNumber : longNumbers) {
                    set.add(number + "!" + longNumber);
                }
                rs.put(structNumber, set);
            }
            // The recursive call replaces rs[structNumber] with the paths extended up to the top,
            // so they are read back only after it returns. Each parent starts again from
            // longNumbers, so one branch never extends another.
            getLongNumber(structNumber, rs, n);
            all.addAll(rs.get(structNumber));
        }
        // Stores the union of the paths through every parent, replacing whatever the last
        // recursive call left.
        rs.put(structNumber, all);
    }
}
