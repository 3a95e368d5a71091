/*
 * Looks up the lightweight prompt-box tip configured for an entity scope and an operation type,
 * through the prompt-box entity service fetched once in the constructor. getTipByEntityAndOp
 * returns the tip text in the current locale, or an empty string when nothing matches. existTip
 * reports whether another record already covers the same scope and operation.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IPromptboxEntityService;
import kd.hrmp.hric.bussiness.domain.init.IPromptboxDomainService;

/**
 * 轻量提示框领域层业务逻辑
 */
public class PromptboxDomainServiceImpl implements IPromptboxDomainService {

    private final IPromptboxEntityService iPromptboxEntityService;

    public PromptboxDomainServiceImpl() {
        this.iPromptboxEntityService = ServiceFactory.getService(IPromptboxEntityService.class);
    }

    @Override
    public String getTipByEntityAndOp(Object id, String op) {
        QFilter query = new QFilter("entityobjscope", "=", id);
        // The operation is matched with like rather than equality, so the op string is compared to
        // optype as a pattern.
        query.and(QFilter.like("optype",op));
        DynamicObject dynamicObject = iPromptboxEntityService.queryOne("tiptext", query.toArray());
        if (HRObjectUtils.isEmpty(dynamicObject)){
            return "";
        }
        return dynamicObject.getLocaleString("tiptext").getLocaleValue();
    }

    @Override
    public boolean existTip(Object entityId,String op,Long id) {
        QFilter query = new QFilter("entityobjscope", "=", entityId);
        query.and(QFilter.like("optype",op));
        // Excluding the given id means the record with that id never counts, and only another
        // matching record makes the result true.
        query.and(new QFilter("id","!=",id));
        DynamicObject dynamicObject = iPromptboxEntityService.queryOne("id", query.toArray());
        if (!HRObjectUtils.isEmpty(dynamicObject)){
            return true;
        }
        return false;
    }
}
