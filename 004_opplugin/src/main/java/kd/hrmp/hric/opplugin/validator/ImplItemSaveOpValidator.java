/*
 * Checks implementation items before delete and save operations. On delete, it collects the ids
 * being removed and queries hric_implitem records whose multi-valued mulfrontimpl field points at
 * any of them. Each referenced record gets a fatal error. On save, only the first data entity is
 * examined. Unless its initfordatasource is "C", an item of category "0" is rejected when the
 * lookup finds items for the same entity object scope.
 */
package kd.hrmp.hric.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hric.bussiness.service.ImplItemListDaoHelper;
import kd.hrmp.hric.common.util.ConvertUtils;

/**
 * Description 实施项目保存参数校验监听
 */
public class ImplItemSaveOpValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        // The base checks run first. The operate key then picks at most one branch, and any other
        // key adds no errors.
        super.validate();
        if (HRStringUtils.equals(this.getOperateKey(), "delete")) {
            // 删除 校验实体是否被引用
            checkReference(getDataEntities());
        }

        // Only index 0 is checked, so in a batch save the later entities are not checked for
        // duplicate scopes.
        if (HRStringUtils.equals(this.getOperateKey(), "save")) {
            // 校验初始化信息是否重复添加
            checkInitInfo(getDataEntities()[0]);
        }

    }

    /**
     * 校验实体是否被引用
     *
     * @param dataEntities
     */
    private void checkReference(ExtendedDataEntity[] dataEntities) {
        List<Long> delIdList = Stream.of(dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(it -> it.getLong("id")).collect(Collectors.toList());
        // The filter matches any item whose mulfrontimpl entries include a deleted id.
        QFilter[] qFilters =
                ConvertUtils.getQFilter(new QFilter[] {
                        new QFilter("mulfrontimpl.fbasedataid", "in", delIdList)});
        DynamicObject[] refDynamicObjects =
                new HRBaseServiceHelper("hric_implitem").query("number,mulfrontimpl", qFilters);
        // This set holds every id referenced by any matching item, deleted ones included. For
        // example, if item A lists fronts 5 and 7 and ids 7 and 9 are deleted, only 7 is flagged.
        Set<Long> idSet = new HashSet<>();
        // 是否存在引用
        for (DynamicObject ref : refDynamicObjects) {
            DynamicObjectCollection collection = ref.getDynamicObjectCollection("mulfrontimpl");
            idSet.addAll(
                    collection.stream().map(it -> it.getLong("fbasedataid_id")).collect(Collectors.toSet()));
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (idSet.contains(dataEntity.getDataEntity().getLong("id"))) {
                addFatalErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("存在引用不能被删除，“前置实施项”引用了此资料数据。",
                                "BizsubareaSaveOpValidator_2", "hrmp-hric-opplugin", new Object[0])));
            }
        }
    }

    /**
     * 校验初始化信息是否重复添加
     *
     * @param dataEntity
     */
    private void checkInitInfo(ExtendedDataEntity dataEntity) {
        // Records whose initfordatasource is "C" skip the duplicate-scope check entirely.
        if (!HRStringUtils.equals(dataEntity.getDataEntity().getString("initfordatasource"),
                "C")) {
            checkEntityObj(dataEntity);
        }
    }

    /**
     * 校验实体对象
     *
     * @param dataEntity
     */
    private void checkEntityObj(ExtendedDataEntity dataEntity) {
        List<Long> ids = new ArrayList<>();
        DynamicObject dataEntityDyn = dataEntity.getDataEntity();
        Long pk = dataEntityDyn.getLong("id");
        // The lookup receives the record's own id together with the scope number.
        ids.add(pk);
        if (HRStringUtils.equals(dataEntityDyn.getString("category"), "0")) {
            List<String> entityNumberList = new ArrayList<>();
            entityNumberList.add(
                    dataEntity.getDataEntity().getDynamicObject("entityobjscope").getString("number"));
            DynamicObject[] implItemList =
                    ImplItemListDaoHelper.getImplByEntityNumber(entityNumberList, ids);
            // Any non-empty result counts as a duplicate, and the scope's name fills the %s in the
            // message.
            if (!CollectionUtils.isEmpty(Arrays.asList(implItemList))) {
                addFatalErrorMessage(dataEntity,
                        String.format(Locale.ROOT,ResManager.loadKDString("%s已经有可用的实施项选择，不能重复选择",
                                "ImplItemSaveOpValidator_0", "hrmp-hric-opplugin", new Object[0]),
                        dataEntity.getDataEntity().getDynamicObject("entityobjscope")
                                .getString("name")));
            }
        }
    }

}
