/*
 * Reads employee head-picture migration records of hric_perheadpicinit. All three methods filter
 * on initstatus or batchnumber. The record fetch is capped by a configurable row limit, and the
 * two counts are taken with hrBaseServiceHelper.count on the same entity. A caller can compare
 * getFailAndWaitPersonHeadPicInfoTotal with one batch's size to see whether more batches remain.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IPersonHeadPicEntityService;
import kd.hrmp.hric.bussiness.service.BaseConfigServiceHelper;

public class PersonHeadPicEntityServiceImpl extends AbstractBaseEntityService implements IPersonHeadPicEntityService {

    public PersonHeadPicEntityServiceImpl() {
        super("hric_perheadpicinit");
    }

    /**
     * Fields loaded for each record: status, contract link, error message, file path, batch number
     * and audit columns.
     */
    public static final String SELECT_FIELD = "name,number,initstatus,contractnumber,contractid,errormsg,errormsg_tag,filepath,batchnumber" +
            ",creator,modifier,createtime,modifytime";

    /**
     * Status codes that select records still to be processed; both the fetch and the total use
     * this same set.
     */
    private static final Set<String> statusSet = Sets.newHashSet("B", "C");

    /**
     * 批量查询失败和待迁移的员工头像迁移信息
     * @return DynamicObject[]
     */
    @Override
    public DynamicObject[] getFailAndWaitPersonHeadPicInfo() {
        // Default cap of 1000 rows. A non-empty hric_initannex_size setting replaces it, for
        // example "500" gives 500. Integer.parseInt throws NumberFormatException if the setting is
        // not a whole number.
        int top = 1000;
        String annexSize = (String) Optional.ofNullable(BaseConfigServiceHelper.get("hric_initannex_size")).orElse("");
        if (HRStringUtils.isNotEmpty(annexSize)) {
            top = Integer.parseInt(annexSize);
        }
        // Rows are ordered by id and limited to top, and a null result becomes a zero-length
        // array.
        DynamicObject[] dys = hrBaseServiceHelper.query(SELECT_FIELD, new QFilter("initstatus", QCP.in, statusSet).toArray(), "id", top);
        if (Objects.isNull(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    /**
     * 获取失败和待迁移的员工头像迁移的总条数
     * @return int
     */
    @Override
    public int getFailAndWaitPersonHeadPicInfoTotal() {
        return hrBaseServiceHelper.count("hric_perheadpicinit",new QFilter("initstatus", QCP.in, statusSet).toArray());
    }

    /**
     * 查询批次总条数
     *
     * @param batchNumber 批次号
     * @return int
     */
    @Override
    public int queryCountByBatchNumber(Long batchNumber) {
        // Counts every record in the batch, whatever its status.
        return hrBaseServiceHelper.count("hric_perheadpicinit", new QFilter("batchnumber", QCP.equals, batchNumber).toArray());
    }
}
