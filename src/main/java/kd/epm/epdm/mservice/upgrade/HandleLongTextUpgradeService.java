/*
 * Upgrade hook that writes long text values into database columns after an upgrade SQL file runs.
 * From the SQL file name it derives a classpath list of XML resources. Each XML holds longtextdata
 * entries that name a route, table, column and key columns along with the text to store. Every
 * entry becomes one parameterised update on that route when the table exists. Failures are logged
 * at the list, file or entry level and never fail the upgrade.
 */
package kd.epm.epdm.mservice.upgrade;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.epbs.common.annotation.SDKMsService;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * @Description: 处理大长文本，升级时根据sql文件对应的txt清单找到需要更新的xml文件，
 * 将其中的长文本内容拼装成sql进行更新
 **/
@SDKMsService
public class HandleLongTextUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(HandleLongTextUpgradeService.class);
    public static final String FILE_LIST_PATH = "epdm/preinsdata/xml/";
    public static final String LONG_TEXT_DATA = "longtextdata";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        //得到那些需要更新的xml文件
        String fileListPath = FILE_LIST_PATH + sqlFileName.replace(".sql",".txt");
        try (InputStream in = HandleLongTextUpgradeService.class.getClassLoader().getResourceAsStream(fileListPath)) {
            try(BufferedReader bfReader = new BufferedReader(new InputStreamReader(in))){
                String line;
                while((line = bfReader.readLine()) != null){
                    // Each line is used as a full classpath resource name and is not prefixed with
                    // FILE_LIST_PATH.
                    dealOneFile(line);
                }
            }
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
        return new UpgradeResult();
    }

    private void dealOneFile(String  fileName){
        List<Element> longTextDataList;
        try (InputStream in = HandleLongTextUpgradeService.class.getClassLoader().getResourceAsStream(fileName)) {
            //读取xml文件
            SAXReader saxReader = new SAXReader();
            // The parser rejects documents that carry a DOCTYPE declaration; the error is logged
            // and the file is skipped.
            saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = saxReader.read(in);
            longTextDataList = document.getRootElement().elements(LONG_TEXT_DATA);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return;
        }
        for (Element element : longTextDataList){
            Map<String, String> colMap = getNodeAttributes(element);
            List<Map<String, String>> pkList = getPkColList(element);
            String colValue =  String.valueOf(element.element("data").getData());
            // An entry is written only when it has attributes, at least one key column and
            // non-empty text.
            if(!colMap.isEmpty() && !pkList.isEmpty() && !StringUtils.isEmpty(colValue)){
                try {
                    executeUpdateSql(colMap,pkList,colValue);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    private void executeUpdateSql(Map<String, String> tableMap, List<Map<String, String>> pkList,String fieldValue ) {
        //校验表是否存在
        String dbkey = tableMap.get("dbkey");
        String tableName = tableMap.get("tablename");
        String colName = tableMap.get("colname");
        // Tables missing on that route are skipped without an error.
        boolean tableExist = DB.exitsTable(DBRoute.of(dbkey), tableName);
        if(!tableExist){
            return;
        }
        List<Object> params = new ArrayList<>(10);
        StringBuilder sbf = new StringBuilder();
        sbf.append("update ");
        sbf.append(tableName);
        sbf.append( " set ");
        sbf.append(colName);
        sbf.append(" =? ");
        params.add(fieldValue);
        sbf.append("where ");
        for (Map<String, String> pkMap : pkList){
            String pkName = pkMap.get("name");
            String pkValue = pkMap.get("value");
            //第一个主键之后的条件用and连接
            if (params.size() > 1) {
                sbf.append("and ");
            }
            sbf.append(pkName);
            sbf.append(" =? ");
            // Key values must parse as long; a non-numeric value throws, and the caller logs it
            // and skips that entry.
            params.add(Long.valueOf(pkValue));
        }
        DB.execute(DBRoute.of(dbkey), sbf.toString(), params.toArray());
    }

    /**
     * 获取主键的数据
     * @param node  相应的节点数据
     * <longtextdata tablename="t_intelligent_ask" dbkey="epdm" colname="fquestion">
     *      <pkcols>
     *         <pkcol name="fid" value="1"/>
     *      </pkcols>
     *      <data>
     *         xxxxxxxxxxx
     *      </data>
     * </longtextdata>
     * @return  主键节点数据
     */
    private List<Map<String, String>> getPkColList(Element node){
        Element pkElements = node.element("pkcols");
        List<Element> pkColList = pkElements.elements("pkcol");
        List<Map<String, String>> attList = new ArrayList<>(10);
        for (Element element : pkColList){
            attList.add(getNodeAttributes(element));
        }
        return attList;
    }

    /**
     * Copies every attribute of the element by name, so extra attributes are carried along unused.
     */
    private Map<String, String> getNodeAttributes(Element node){
        Map<String, String> attributeMap = new HashMap<>(16);
        List<Attribute> attList = node.attributes();
        for (Attribute attribute : attList) {
            attributeMap.put(attribute.getName(), attribute.getValue());
        }
        return attributeMap;
    }

}
