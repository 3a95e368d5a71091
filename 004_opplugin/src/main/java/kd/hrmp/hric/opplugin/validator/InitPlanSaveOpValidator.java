/*
 * Validates implementation plans on the "save" operation. The stored master-plan names and all
 * stored plan numbers are loaded once per call. Each entity then gets four checks: at most 20
 * sub-plan rows; plan and sub-plan numbers not clashing within the page or with other stored
 * plans; a master plan name not reused by another master plan; and names unique among the master
 * plan and its sub-plans. Every check builds a list of offending values, and getShowMsg turns a
 * non-empty list into one fatal error on that entity.
 */
package kd.hrmp.hric.opplugin.validator;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hric.bussiness.service.InitPlanServiceHelper;
import kd.hrmp.hric.common.constants.AppConstants;

public class InitPlanSaveOpValidator extends HRDataBaseValidator {

    private static Log LOG = LogFactory.getLog(InitPlanSaveOpValidator.class);

    @Override
    public void validate() {
        super.validate();
        // The elapsed time from here to the end is logged, and it covers both database loads and
        // all per-entity checks.
        long beginTime = System.currentTimeMillis();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        String operateKey = this.getOperateKey();
        if (HRStringUtils.equals(operateKey, "save")) {
            // Both lookups run once before the loop and are shared by every entity in the batch,
            // instead of querying per entity.
            Map<Long, String> allNameMap = InitPlanServiceHelper.getAllMasterPlanName();
            List<HashMap<String, String>> allNumberList = InitPlanServiceHelper.getAllPlanNumber();
            for (ExtendedDataEntity data : dataEntities) {
                // 校验子计划最多拆成20个
                checkEntryNum(data);
                // 校验计划编号重复
                checkRepeatNumber(data, allNumberList);
                // 校验新增总计划重名
                checkMasterPlanRepeatName(data, allNameMap);
                // 校验当前计划下子计划重名及该计划本身是否与子计划重名
                checkRepeatName(data);
            }
        }
        long endTime = System.currentTimeMillis();
        LOG.info("[HRIC] Init plan save verify take up time：{}ms", endTime - beginTime);
    }

    /**
     * In modify mode only the plan's own number is a candidate. In add mode the candidates are
     * every entry number plus the master number. Candidates are then dropped when the number is
     * unchanged for the same id, or when no stored plan uses it. Whatever is left is reported as a
     * clash.
     */
    private void checkRepeatNumber(ExtendedDataEntity data, List<HashMap<String, String>> allNumberList) {
        DynamicObject dyc = data.getDataEntity();
        long id = dyc.getLong("id");
        String number = dyc.getString("number");
        List<String> numbers = allNumberList.stream().map(it -> it.get("number"))
                .collect(Collectors.toList());
        // 配置模式为修改时校验要编辑的计划编号
        if (AppConstants.CONFIG_MODE_LIST.contains(dyc.getString("configmode"))) {
            // Modify-mode example: editing plan 5 with number "P01" stored for id 5 removes the
            // candidate, so there is no error. Changing it to "P02", stored for id 7, keeps "P02"
            // in the list and reports it.
            List<String> numberList = new ArrayList<String>() {
                {
                    add(number);
                }
            };
            removeModifyNumbers(allNumberList, id, number, numberList);
            removeModifyNumberWithIdExist(numberList, numbers, number);
            getShowMsg(data, numberList, "number");
            return;
        }
        // 配置模式为新增时校验要新建的计划编号及子计划编号
        DynamicObjectCollection docs = data.getDataEntity()
                .getDynamicObjectCollection("entryentity");
        List<String> numberList =
                Optional.ofNullable(docs.stream()
                        .map(doc -> doc.getString("entrynumber")).collect(Collectors.toList()))
                        .orElseGet(() -> Lists.newArrayList());
        // 校验当前界面录入的计划是否重复
        checkCurPageRepeateCode(data, numberList);
        // A master number equal to one of its own sub-plan numbers is reported at once, and the
        // later stored-number checks are skipped.
        if (numberList.contains(number)) {
            getShowMsg(data, new ArrayList<String>() {
                {
                    add(number);
                }
            }, "number");
            return;
        }
        numberList.add(number);
        // A non-zero id means the plan is already stored, so numbers it or its existing sub-plans
        // already own must not count as clashes. A new plan (id 0) simply reports every candidate
        // found among stored numbers.
        if (id != 0) {
            // 校验计划和子计划编号不能与其他已存在的计划编号相同
            removeModifyNumbers(allNumberList, id, number, numberList);
            removeModifyNumberWithIdExist(numberList, numbers, number);
            docs.forEach(doc -> {
                Long subPlanId = doc.getLong("id");
                String subPlanNum = doc.getString("entrynumber");
                // New sub-plan rows (id 0) own no stored number, so they are kept only if some
                // stored plan already uses the number.
                if (subPlanId == 0) {
                    removeModifyNumberWithIdExist(numberList, numbers, subPlanNum);
                } else {
                    removeModifyNumbers(allNumberList, subPlanId, subPlanNum, numberList);
                    removeModifyNumberWithIdExist(numberList, numbers, subPlanNum);
                }
            });
            getShowMsg(data, numberList, "number");
        } else {
            getShowMsg(data, numberList.stream().filter(num -> numbers.contains(num)).collect(Collectors.toList()), "number");
        }
    }

    /**
     * Drops the number from the candidates when no stored plan has it. List.remove deletes only
     * the first occurrence.
     */
    private void removeModifyNumberWithIdExist(List<String> numberList, List<String> numbers,
            String subPlanNum) {
        if (!numbers.contains(subPlanNum)) {
            numberList.remove(subPlanNum);
        }
    }

    /**
     * Counts each entry number and reports those seen more than once. For example ["A","B","A"]
     * gives {A:2, B:1}, so "A" is reported. HashMap iteration means the order of several reported
     * codes is not fixed.
     */
    private void checkCurPageRepeateCode(ExtendedDataEntity data, List<String> numberList) {
        if (CollectionUtils.isEmpty(numberList)) {
            return;
        }
        Map<String, Integer> nameMap = new HashMap<>();
        numberList.forEach(name -> {
            int i = 1;
            if (nameMap.get(name) != null) {
                i = nameMap.get(name) + 1;
            }
            nameMap.put(name, i);
        });
        List<String> repeateCodeList =
                nameMap.entrySet().stream().filter(entry -> {
                    if (entry.getValue() > 1) {
                        return true;
                    }
                    return false;
                }).map(entry -> entry.getKey()).collect(Collectors.toList());
        getShowMsg(data, repeateCodeList, "number");
    }

    /**
     * Finds the stored rows whose id string equals the given id and looks only at the first one.
     * If its number equals the submitted one, the number is unchanged and is removed from the
     * candidates.
     */
    private void removeModifyNumbers(List<HashMap<String, String>> allNumberList, long id,
            String number, List<String> numberList) {
        List<HashMap<String, String>> ids = allNumberList.stream()
                .filter(it -> HRStringUtils.equals(it.get("id"), id + "")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(ids)) {
            String planId = ids.get(0).get("id");
            String planNumber = ids.get(0).get("number");
            // 在计划编号中移除当前正在编辑计划的编号
            if (HRStringUtils.equals(planId, id + "") && HRStringUtils.equals(planNumber, number)) {
                numberList.remove(planNumber);
            }
        }
    }

    private void checkMasterPlanRepeatName(ExtendedDataEntity data, Map<Long, String> allNameMap) {
        DynamicObject dyc = data.getDataEntity();
        // A plan with a parent set is a sub-plan, and sub-plan names are not checked against other
        // master plans.
        DynamicObject parentDyc = dyc.getDynamicObject("parent");
        // 子计划不校验
        if (!ObjectUtils.isEmpty(parentDyc)) {
            return;
        }
        String currPlanName = dyc.getString("name");
        Map<Long, String> nameMap = allNameMap;
        // Removing the plan's own id means its currently stored name does not count as a duplicate
        // when it is saved again. The removal is made on the map passed in from validate.
        nameMap.remove(Long.valueOf(dyc.getLong("id")));
        if (nameMap.values().contains(currPlanName)) {
            addFatalErrorMessage(data, String.format(Locale.ROOT,
                    ResManager.loadKDString("计划名称%s已存在,请修改！",
                            "InitPlanSaveOpValidator_4", "hrmp-hric-opplugin", new Object[] {}), currPlanName));
            return;
        }
    }

    private void checkEntryNum(ExtendedDataEntity data) {
        DynamicObjectCollection dys = data.getDataEntity().getDynamicObjectCollection("entryentity");
        // Exactly 20 rows are allowed; 21 or more is rejected.
        if (dys.size() > 20) {
            addFatalErrorMessage(data,
                    ResManager.loadKDString("子计划最大支持拆分20个，请自行删减后重新保存！",
                            "InitPlanSaveOpValidator_3", "hrmp-hric-opplugin", new Object[] {}));
            return;
        }
    }

    private void checkRepeatName(ExtendedDataEntity data) {
        DynamicObject dyc = data.getDataEntity();
        // 配置模式为修改时不校验
        if (AppConstants.CONFIG_MODE_LIST.contains(dyc.getString("configmode"))) {
            return;
        }
        // 新增时校验要新建的计划名称及子计划名称之间是否重复
        DynamicObjectCollection docs = dyc.getDynamicObjectCollection("entryentity");
        getShowMsg(data, getRepeatNameInCurrEntry(docs, dyc.getString("name")), "name");
    }

    private List<String> getRepeatNameInCurrEntry(DynamicObjectCollection docs,
            String parentPlanName) {
        // The master name joins the list only when non-empty. For example master "X" with entries
        // "X","Y" counts X twice, so "X" is returned.
        List<String> nameList = docs
                .stream().map(doc -> doc.getString("entryname")).collect(Collectors.toList());
        if (HRStringUtils.isNotEmpty(parentPlanName)) {
            nameList.add(parentPlanName);
        }

        Map<String, Integer> nameMap = new HashMap<>();
        nameList.forEach(name -> {
            int i = 1;
            if (nameMap.get(name) != null) {
                i = nameMap.get(name) + 1;
            }
            nameMap.put(name, i);
        });
        // The same list is reused for the result: it is cleared, then refilled with the names
        // counted more than once.
        nameList.clear();
        nameMap.keySet().forEach(name -> {
            if (nameMap.get(name) > 1) {
                nameList.add(name);
            }
        });
        return nameList;
    }

    private void getShowMsg(ExtendedDataEntity data, List<String> nameList, String flag) {
        String tip = "";
        // "number" selects the plan-number label, and any other flag selects the sub-plan-name
        // label.
        if (HRStringUtils.equals(flag, "number")) {
            tip = ResManager.loadKDString("计划编号", "InitPlanSaveOpValidator_5",
                    "hrmp-hric-opplugin", new Object[] {});
        } else {
            tip = ResManager.loadKDString("子计划名称", "InitPlanSaveOpValidator_1",
                    "hrmp-hric-opplugin", new Object[] {});
        }
        StringBuilder msg = new StringBuilder();
        // Values are joined with "、" after the label, e.g. label + "A、B", and the result fills the
        // %s of the "already exists" message. An empty or null list adds no error.
        if (!CollectionUtils.isEmpty(nameList)) {
            msg.append(tip).append(Joiner.on("、").join(nameList));
        }
        if (HRStringUtils.isNotEmpty(msg.toString())) {
            addFatalErrorMessage(data,
                    String.format(Locale.ROOT,
                            ResManager.loadKDString("%s已存在，请修改！",
                                    "InitPlanSaveOpValidator_2", "hrmp-hric-opplugin", new Object[] {}),
                            msg));
            return;
        }
    }
}
