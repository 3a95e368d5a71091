/*
 * Reads contract initialization rows from hric_contractinit: a count per batch number, and a
 * capped fetch plus an uncapped count of rows whose initstatus is in statusSet. Because both
 * status queries share statusSet, the fetched rows and the total use the same filter.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IContractAnnexEntityService;
import kd.hrmp.hric.bussiness.service.BaseConfigServiceHelper;

/**
 * @Description 合同初始化 实体服务类实现
 */
public class ContractAnnexEntityServiceImpl extends AbstractBaseEntityService implements IContractAnnexEntityService {
    private static final Set<String> statusSet = Sets.newHashSet("B", "C");
    public static final String SELECT_FIELD = "number,name,contractnumber,contracttype,contractid,initstatus,errormsg,errormsg_tag,"
            + "filepath,filename,filesize,batchnumber,creator,modifier,createtime,modifytime";
    public ContractAnnexEntityServiceImpl() {
        super("hric_contractinit");
    }

    @Override
    public int queryCountByBatchNumber(Long batchNumber) {
        return hrBaseServiceHelper.count("hric_contractinit", new QFilter("batchnumber","=", batchNumber).toArray());
    }

    @Override
    public DynamicObject[] getFailAndWaitContractInfo() {
        int top = 1000;
        // A null or empty hric_initannex_size setting keeps top at 1000, a setting of "500" makes
        // top 500, and a non-numeric value makes parseInt throw NumberFormatException.
        String annexSize = Optional.ofNullable(BaseConfigServiceHelper.get("hric_initannex_size")).orElse("");
        if(HRStringUtils.isNotEmpty(annexSize)){
            top = Integer.parseInt(annexSize);
        }

        DynamicObject[] dys = hrBaseServiceHelper.query(SELECT_FIELD,
                new QFilter("initstatus","in" , statusSet).toArray(), "id", top);
        // Callers get an empty array rather than null.
        if(Objects.isNull(dys)){
            return new DynamicObject[0];
        }
        return dys;
    }

    @Override
    public int getFailAndWaitContractInfoTotal() {
        // This count is uncapped, so with 1500 matching rows and the default cap it returns 1500
        // while the fetch returns 1000 rows.
        return hrBaseServiceHelper.count("hric_contractinit",new QFilter("initstatus", "in" , statusSet).toArray());
    }
}
