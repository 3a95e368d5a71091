/*
 * Checks implementation-plan operations before they run, and acts only on the first entity of the
 * batch. The operation key picks the branch. "save_donothing" looks up the plan-template base
 * service twice, once by the entity's number and once by its name, and raises a fatal error for
 * each match. "toplantemplate" and every other key pass with no check of their own, beyond what
 * the parent validator does.
 */
package kd.hrmp.hric.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitPlanEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IPlanTempBaseEntityService;

/**
 * <p>
 * Title: InitPlanOpValidator 实施计划操作校验类
 */
public class InitPlanOpValidator extends HRDataBaseValidator {

    private final static Log log = LogFactory.getLog(InitPlanOpValidator.class);

    /**
     * 实施计划排版模板业务实体实体接口
     */
    private final IPlanTempBaseEntityService iPlanTempBaseEntityService =
            ServiceFactory.getService(IPlanTempBaseEntityService.class);
    /**
     * 实施计划业务接口
     */

    private final IInitPlanEntityService iInitPlanEntityService =
            ServiceFactory.getService(IInitPlanEntityService.class);


    @Override
    public void validate() {
        super.validate();
        // Only index 0 is read, so any further entities in the same call are not checked here.
        ExtendedDataEntity dataEntity = this.getDataEntities()[0];
        String operationKey = this.getOperateKey();
        // The "toplantemplate" case is listed apart but behaves the same as the default branch.
        switch (operationKey) {
            case "toplantemplate":
                break;
            case "save_donothing":
                saveToPlanTemplate(dataEntity);
                break;
            default:
                break;
        }
    }

    /**
     * 保存为模板时，编码和名称都不能与已有模板重复，不区分实体
     *
     * @param dataEntity
     */
    private void saveToPlanTemplate(ExtendedDataEntity dataEntity) {
        QFilter numberQFilter =
                new QFilter("number",
                        "=", dataEntity.getDataEntity().getString("number"));
        QFilter nameQFilter =
                new QFilter("name",
                        "=", dataEntity.getDataEntity().getString("name"));
        // The two lookups are independent, so a template matching on both number and name gets two
        // separate error messages.
        if (iPlanTempBaseEntityService.isExists(numberQFilter)) {
            addFatalErrorMessage(dataEntity,
                    ResManager.loadKDString("编码已存在，请修改", "InitPlanOpValidator_0",
                            "hrmp-hric-opplugin", new Object[] {}));
        }
        if (iPlanTempBaseEntityService.isExists(nameQFilter)) {
            addFatalErrorMessage(dataEntity,
                    ResManager.loadKDString("名称已存在，请修改", "InitPlanOpValidator_1",
                            "hrmp-hric-opplugin", new Object[] {}));
        }
    }
}
