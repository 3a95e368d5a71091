/*
 * Enforces the rules that must hold before an initialization plan can be started, and fails each
 * offending record with a localized message. validate runs only for the "startup" operation and
 * first checks the plan's own person. That check may look up the parent plans through
 * InitPlanServiceHelper when the person is missing. Config mode "A" then requires a person on
 * every sub-plan row and sub-plan coverage of every business sub-area. Any other mode checks the
 * implementation item rows instead. The data-verification part of that check only runs when the
 * cooperative system parameter is on.
 */
package kd.hrmp.hric.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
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
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.ICooperativeDomainService;
import kd.hrmp.hric.bussiness.service.InitPlanServiceHelper;

/**
 * 初始化计划启动校验器
 */
public class InitPlanStartUpOpValidator extends HRDataBaseValidator {

	private static Log LOG = LogFactory.getLog(InitPlanStartUpOpValidator.class);

	/**
	 * Supplies the system parameter that gates checkVerifyPersonIsWrite; it is created once per
	 * validator instance.
	 */
	ICooperativeDomainService iSystemParamDomainService = ServiceFactory.getService(ICooperativeDomainService.class);

	@Override
	public void validate() {
		super.validate();
		// The start time is taken before the empty-input return, but only the path that reaches
		// the end logs the elapsed milliseconds.
		long beginTime = System.currentTimeMillis();
		ExtendedDataEntity[] dataEntities = getDataEntities();
		if (ObjectUtils.isEmpty(dataEntities)) {
			return;
		}

		// Any other operation key skips every check below, so the validator adds no messages for
		// it.
		if (HRStringUtils.equals(this.getOperateKey(), "startup")) {
			for (ExtendedDataEntity data : dataEntities) {
				DynamicObject dyc = data.getDataEntity();
				// The header check runs in both config modes, before the mode-specific checks, so
				// one plan can collect several errors.
				checkPlanPersonIsWrite(data, dyc, "planperson", "name");
				// Config mode "A" validates the sub-plan entries ("entryentity"). Every other
				// value validates the implementation item entries ("itementryentity").
				if (HRStringUtils.equals(dyc.getString("configmode"), "A")) {
					// 检验子计划负责人，以及所有业务子领域是否被子计划覆盖到
					checkPersonIsWrite(data);
					checkSonPlanIsCover(data);
				} else {
					// 验证实施项未跳过时，负责人不能为空
					checkImplItemPlanPersonIsWrite(data);
					// 数据验证勾选时，数据验证负责人不能为空
					checkVerifyPersonIsWrite(data);
				}
			}
		}
		long endTime = System.currentTimeMillis();
		LOG.info("[HRIC] Init plan start verify take up time：{}ms", endTime-beginTime);
	}

	/**
	 * 验证实施项未跳过时，负责人不能为空
	 * @param data
	 */
	private void checkImplItemPlanPersonIsWrite(ExtendedDataEntity data) {
		// Each row that is not marked skipped and has no executor gets its own error, built from
		// the row's item name and the executor field's display name.
		DynamicObject dyc = data.getDataEntity();
		DynamicObjectCollection docs = dyc.getDynamicObjectCollection("itementryentity");
		if (CollectionUtils.isEmpty(docs)) {
			return;
		}
		docs.forEach(doc -> {
			final boolean isSkip = doc.getBoolean("isskip");
			final DynamicObject executePerson = doc.getDynamicObject("executeperson");
			if (!isSkip && executePerson == null) {
				addFatalErrorMessage(data, String.format(getEmptyTip(), doc.getString("itemname"), doc.getDynamicObjectType().getProperty("executeperson").getDisplayName().getLocaleValue()));
				// This return only ends the lambda for the current row, so later rows are still
				// checked and each can add an error.
				return;
			}
		});

	}

	/**
	 * 检验所有业务子领域是否被子计划覆盖到
	 * @param data
	 */
	private void checkSonPlanIsCover(ExtendedDataEntity data) {
		DynamicObject dyc = data.getDataEntity();
		DynamicObjectCollection docs = dyc.getDynamicObjectCollection("bizsubarea");
		// Takes the localized name of the object at property index 1 of each selected sub-area.
		// Coverage is therefore compared by display name, not by id. An empty selection produces
		// no errors.
		List<String> subAreas = docs.stream().map(doc -> doc.get(1)).map(doc -> ((DynamicObject)doc).getLocaleString("name").getLocaleValue()).collect(Collectors.toList());
		DynamicObjectCollection dys = dyc.getDynamicObjectCollection("entryentity");
		final List<String> entrySubAreas = new ArrayList<>();
		// Collects the names of the sub-areas chosen on all sub-plan rows into one list. For
		// example, rows with {A} and {B, C} give [A, B, C].
		dys.forEach(it -> {
			final List<String> currRowSubAreas = it.getDynamicObjectCollection("entrybizsubarea").stream().map(doc -> doc.get(1)).map(doc ->
					((DynamicObject)doc).getLocaleString("name").getLocaleValue()).collect(Collectors.toList());
			entrySubAreas.addAll(currRowSubAreas);
		});
		// Each plan sub-area missing from that union gets one error naming it. With plan areas [A,
		// D] and the union above, only D is reported.
		subAreas.forEach(sub -> {
			if (!entrySubAreas.contains(sub)) {
				addFatalErrorMessage(data, String.format(Locale.ROOT, ResManager
						.loadKDString("业务子领域”%s“没有配置子计划，不能启动。", "InitPlanStartUpOpValidator_2", "hrmp-hric-opplugin", new Object[0]), sub));
				return;
			}
		});
	}

	/**
	 * 参数开启且数据验证勾选时，数据验证负责人不能为空
	 * @param data
	 */
	private void checkVerifyPersonIsWrite(ExtendedDataEntity data) {
		// When the parameter is off, rows with data verification enabled may have no verifier.
		final boolean parameterBoolean = iSystemParamDomainService.getParameterBoolean();
		if (!parameterBoolean) {
			//参数不开启，则返回
			return;
		}
		DynamicObject dyc = data.getDataEntity();
		DynamicObjectCollection docs = dyc.getDynamicObjectCollection("itementryentity");
		if (CollectionUtils.isEmpty(docs)) {
			return;
		}
		docs.forEach(doc -> {
			final boolean isDataVerify = doc.getBoolean("isdataverify");
			final DynamicObject verifyPerson = doc.getDynamicObject("verifyperson");
			if (isDataVerify && verifyPerson == null) {
				addFatalErrorMessage(data, String.format(Locale.ROOT, ResManager
						.loadKDString("”%s“已开启数据验证，请填写验证负责人。", "InitPlanStartUpOpValidator_1", "hrmp-hric-opplugin", new Object[0]), doc.getString("itemname")));
				return;
			}
		});
	}

	/**
	 * Sub-plan rows are checked on "entryplanperson" and named by "entryname". Because the field
	 * is not "planperson", a missing person takes the plain empty-field message and no parent
	 * lookup.
	 */
	private void checkPersonIsWrite(ExtendedDataEntity data) {
		DynamicObject dyc = data.getDataEntity();
		DynamicObjectCollection docs = dyc.getDynamicObjectCollection("entryentity");
		if (CollectionUtils.isEmpty(docs)) {
			return;
		}
		docs.forEach(doc -> {
			checkPlanPersonIsWrite(data, doc, "entryplanperson", "entryname");
		});
	}

	/**
	 * Reads the person field given by name and adds an error only when it is null. The field name
	 * decides which message path is used.
	 */
	private void checkPlanPersonIsWrite(ExtendedDataEntity data, DynamicObject dyc, String fieldPlanperson, String fieldName) {
		if (dyc.getDynamicObject(fieldPlanperson) == null) {
			// 计划负责人为空时，需向上查找父计划的负责人
			if (HRStringUtils.equals(fieldPlanperson, "planperson")) {
				execParentPlanPersonIsEmpty(data, dyc, fieldPlanperson, fieldName);
			} else {
				addFatalErrorMessage(data, String.format(getEmptyTip(), dyc.getString(fieldName),
						dyc.getDynamicObjectType().getProperty(fieldPlanperson).getDisplayName().getLocaleValue()));
			}
		}
	}

	private void execParentPlanPersonIsEmpty(ExtendedDataEntity data, DynamicObject dyc, String fieldPlanperson, String fieldName) {
		// Without a structure number no parent chain can be looked up, so the plain empty-field
		// message is used.
		if (null == dyc.getString("structnumber")) {
			addFatalErrorMessage(data, String.format(getEmptyTip(), dyc.getString(fieldName),
					dyc.getDynamicObjectType().getProperty(fieldPlanperson).getDisplayName().getLocaleValue()));
			return;
		}
		final DynamicObject[] allParentPlans = InitPlanServiceHelper.getAllParentPlans(dyc.getString("structnumber"));
		// The length check means a chain of one plan never counts as empty. Example: three plans
		// returned, one with no person, gives true. One plan returned gives false and the generic
		// message.
		final boolean isEmptyForPerson = Arrays.asList(allParentPlans)
				.stream().anyMatch(it -> it.get("planperson") == null && allParentPlans.length > 1);
		if (isEmptyForPerson) {
			// The message points the user to the plan in the chain whose "parent" is null, taken
			// as the place to reassign the person.
			addFatalErrorMessage(data, String.format(ResManager.loadKDString(
							"“%1$s”%2$s为空，请到“%3$s”的子计划信息面板中重新分配负责人",
							"InitPlanStartUpOpValidator_4", "hrmp-hric-opplugin", new Object[0]),
							dyc.getString(fieldName),
							dyc.getDynamicObjectType().getProperty(fieldPlanperson).getDisplayName().getLocaleValue(),
							Arrays.asList(allParentPlans).stream()
									.filter(it -> it.get("parent") == null).findFirst().get().getString("name")));
		} else {
			addFatalErrorMessage(data, String.format(getEmptyTip(), dyc.getString(fieldName),
							dyc.getDynamicObjectType().getProperty(fieldPlanperson).getDisplayName().getLocaleValue()));
		}
	}

	/**
	 * Format with %1$s as the record or row name and %2$s as the field's display name.
	 */
	private String getEmptyTip() {
		return ResManager.loadKDString("”%1$s“%2$s为空，请填写。", "InitPlanStartUpOpValidator_0", "hrmp-hric-opplugin", new Object[0]);
	}
}
