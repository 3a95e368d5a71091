/*
 * Entity service for hric_attachmentdata that adds one existence check keyed on the relentity
 * field.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IAttachmentDataService;

/**
 * <p>实现层</p>
 * <p>附件</p>
 */
public class AttachmentDataServiceImpl extends AbstractBaseEntityService implements IAttachmentDataService {
    public AttachmentDataServiceImpl() {
        super("hric_attachmentdata");
    }

    @Override
    public boolean isExistAttachment(Long relEntityId) {
        // Yields true when at least one row has relentity equal to the given id, as decided by the
        // inherited isExists.
        QFilter filter = new QFilter("relentity", QCP.equals, relEntityId);
        return isExists(filter);
    }
}
