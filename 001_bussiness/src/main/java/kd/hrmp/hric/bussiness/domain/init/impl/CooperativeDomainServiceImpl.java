/*
 * Keeps a cooperative flag in the public parameter record numbered XZ0001, whose parameterjson has
 * the shape {"XZ0001":{"iscooperative":bool}}. getParameterBoolean reads the flag, and
 * saveSystemParameter rewrites it in the parsed JSON and saves the record. initCooperative creates
 * that record with plain SQL on the hmp route when no row exists. It seeds the flag from
 * ISystemParamDomainService, so it must have run before the read and save methods find anything.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.ICooperativeEntityService;
import kd.hrmp.hric.bussiness.domain.init.ICooperativeDomainService;
import kd.hrmp.hric.bussiness.domain.init.ISystemParamDomainService;
import kd.hrmp.hric.common.constants.AppConstants;

public class CooperativeDomainServiceImpl implements ICooperativeDomainService {

    private static final ICooperativeEntityService iCooperativeEntityService =
            ServiceFactory.getService(ICooperativeEntityService.class);

    private static final String INSERT_SQL = "INSERT INTO t_hric_publicparameter(FID,FPARAMETERJSON,FMODIFIERID,FCREATORID,FNUMBER)" +
            " VALUES (1768939959642809344,?,1640696945070637056,1640696945070637056,'XZ0001')";

    private static final String QUERY_SQL = "select fid from t_hric_publicparameter where fnumber = 'XZ0001'";

    ISystemParamDomainService iSystemParamDomainService = ServiceFactory.getService(ISystemParamDomainService.class);

    @Override
    public boolean getParameterBoolean() {
        // Reads through getSingleFromCache. A missing record returns false instead of failing.
        DynamicObject cooperativeObj = iCooperativeEntityService.getSingleFromCache("parameterjson",
                new QFilter("number", "=", "XZ0001").toArray());

        if (HRObjectUtils.isEmpty(cooperativeObj)) {
            return false;
        }

        String parameterJson = cooperativeObj.getString("parameterjson");

        JSONObject json = JSON.parseObject(parameterJson);

        JSONObject cooperativeJson = json.getJSONObject("XZ0001");

        return cooperativeJson.getBoolean("iscooperative");
    }

    @Override
    public boolean saveSystemParameter(boolean isCooperative){

        // The record to modify is fetched with queryOne, not with the cached lookup used for
        // reading.
        DynamicObject cooperativeObj = iCooperativeEntityService.queryOne("parameterjson",
                new QFilter("number", "=", "XZ0001").toArray());

        if (HRObjectUtils.isEmpty(cooperativeObj)) {
            return false;
        }

        String parameterJson = cooperativeObj.getString("parameterjson");

        JSONObject json = JSON.parseObject(parameterJson);

        JSONObject cooperativeJson = json.getJSONObject("XZ0001");

        // The whole parsed object is re-serialized, so other fields survive. For example,
        // {"XZ0001":{"iscooperative":false,"x":1}} saved with true becomes
        // {"XZ0001":{"iscooperative":true,"x":1}}.
        cooperativeJson.put("iscooperative", isCooperative);


        cooperativeObj.set("parameterjson", JSON.toJSONString(json));
        iCooperativeEntityService.save(cooperativeObj);
        // Returns false only when the record is absent, and otherwise true after the save.
        return true;
    }

    @Override
    public void initCooperative() {
        // 1. 查询是否有该业务数据
        List<Long> idList = HRDBUtil.query(DBRoute.of("hmp"), QUERY_SQL, new Object[]{}, rh -> {
            try {
                // Collects every fid whose number is XZ0001.
                List<Long> ids = new ArrayList<>(AppConstants.LIST_SIZE);
                while (rh.next()) {
                    ids.add(rh.getLong("fid"));
                }
                return ids;
            } catch (Throwable ex) {
                // Lets a checked exception from the result set leave the lambda unchanged.
                throw sneakyThrow(ex);
            }
        });

        // 有数据不处理
        if (!CollectionUtils.isEmpty(idList)) {
            return;
        }

        // 无数据则添加
        boolean parameterBoolean = iSystemParamDomainService.getParameterBoolean();
        // Builds the same JSON shape that getParameterBoolean and saveSystemParameter parse.
        String json = "{\"XZ0001\":{\"iscooperative\":" + parameterBoolean + "}}";
        // Only the JSON is bound; the id, creator, modifier and number are fixed in INSERT_SQL.
        HRDBUtil.execute(DBRoute.of("hmp"), INSERT_SQL, new Object[]{json});

    }

    // 将受检异常原样抛出，不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The method never returns. The RuntimeException return type lets callers write throw
        // sneakyThrow(ex) so the lambda body ends there.
        throw (T) thrown;
    }
}
