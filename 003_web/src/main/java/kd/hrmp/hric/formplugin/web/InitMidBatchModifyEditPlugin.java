/*
 * Runs a batch-modify dialog for the fields of one entity. When the dialog's data is created, it
 * reads the entity form id from the show parameters and fills the "fieldnames" combo with that
 * entity's fields. It then caches each field's type, caption, length and combo items as JSON in
 * the page cache and hides every value control. Choosing a field reads that cache, shows the value
 * control keyed by the lower-cased type name and hides the previous one. On batch_save the entered
 * text is length-checked, and the primary keys and form id are handed to the operation as option
 * variables; afterwards a non-empty result message is returned to the parent view.
 */
package kd.hrmp.hric.formplugin.web;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TelephoneField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hric.common.bean.InitMiddleField;
import kd.hrmp.hric.common.constants.InitMidTableModifyConstants;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.util.ControlUtils;
import kd.hrmp.hric.common.util.ConvertUtils;

/**
 * @description:初始化中间表批量修改弹窗插件
 */
public class InitMidBatchModifyEditPlugin extends HRDataBaseEdit {
	private static final Log LOG = LogFactory.getLog(InitMidBatchModifyEditPlugin.class);

	@Override
	public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
		// Only a change of the field-name combo is handled; the new value in the first change-set
		// entry is the chosen field key.
		if ("fieldnames".equals(propertyChangedArgs.getProperty().getName())) {
			String fieldName = propertyChangedArgs.getChangeSet()[0].getNewValue().toString();
			if (!HRStringUtils.isEmpty(fieldName)) {
				// The cache is written by createNewData; if parsing fails, the empty map from the
				// next line is kept and the emptiness check below ends the handling.
				String fieldNameFieldTypeMapStr = this.getPageCache().get("fieldNumberFieldInfoMap");
				Map<String, Object> fieldNumberFieldInfoMap = Maps.newHashMapWithExpectedSize(16);
				try {
					fieldNumberFieldInfoMap = HRJSONUtils.cast(fieldNameFieldTypeMapStr, Map.class);
				} catch (Exception e) {
					LOG.error("InitMidBatchModifyEditPlugin  propertyChanged error{}", e.getMessage());
				}

				if (!CollectionUtils.isEmpty(fieldNumberFieldInfoMap)) {
					// The cached value comes back as a generic JSON object, so it is serialized
					// and parsed again to get an InitMiddleField.
					InitMiddleField fieldInfo = JSONObject.parseObject(JSONObject.toJSONString(fieldNumberFieldInfoMap.get(fieldName)), InitMiddleField.class);
					// The type name becomes a control key, e.g. "TextField" turns into
					// "textfield", stored in showfield and used to pick the value control; a field
					// whose type is the empty string shows nothing.
					String showField = fieldInfo.getFieldType().toLowerCase();
					if (!HRStringUtils.isEmpty(showField)) {
						this.getModel().setValue("showfield", showField);
						// The stored length is what checkFieldLength later compares the entered
						// text against.
						this.getModel().setValue("textlength", fieldInfo.getLength());

						FieldEdit fieldEdit = this.getControl(showField);

						fieldEdit.setCaption(fieldInfo.getFieldName());
						// Combo fields copy the metadata items into form combo items so the value
						// control offers the same options as the chosen field.
						if (ComboField.class.getSimpleName().equals(fieldInfo.getFieldType())) {
							List<ComboItem> itemList = Lists.newArrayListWithCapacity(fieldInfo.getItemList().size());
							for (kd.bos.metadata.entity.commonfield.ComboItem cItem : fieldInfo.getItemList()) {
								ComboItem comboItem  = new ComboItem();
								comboItem.setValue(cItem.getValue());
								comboItem.setCaption(cItem.getCaption());
								itemList.add(comboItem);
							}
							((ComboEdit) fieldEdit).setComboItems(itemList);
						}
						// The control of the previously chosen field's type is hidden first; when
						// old and new fields share a type, the show call below runs after it and
						// leaves that control visible.
						if (propertyChangedArgs.getChangeSet()[0].getOldValue() != null && !HRStringUtils.isEmpty(propertyChangedArgs.getChangeSet()[0].getOldValue().toString())) {
							String oldField = propertyChangedArgs.getChangeSet()[0].getOldValue().toString();
							InitMiddleField hideFieldInfo = JSONObject.parseObject(JSONObject.toJSONString(fieldNumberFieldInfoMap.get(oldField)), InitMiddleField.class);
							String hideFieldName = hideFieldInfo.getFieldType().toLowerCase();
							if (!HRStringUtils.isEmpty(hideFieldName)) {
								getView().setVisible(Boolean.FALSE, new String[]{hideFieldName});
							}
						}
						getView().setVisible(Boolean.TRUE, new String[]{showField});
						// Refreshes the view so the caption, items and visibility changes reach
						// the client.
						this.getView().updateView();
					}
				}
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
		super.beforeDoOperation(beforeDoOperationEventArgs);
		// Only the batch_save operation is checked and given extra option variables.
		if ("batch_save".equals(((DefaultEntityOperate) beforeDoOperationEventArgs.getSource()).getOperateKey())) {
			this.checkFieldLength(beforeDoOperationEventArgs);
			FormShowParameter showParameter = this.getView().getFormShowParameter();
			// Both values come from the custom parameters the dialog was opened with and are
			// passed as strings so the operation can read which records and which entity to
			// update.
			Object primaryKeys = showParameter.getCustomParam("primaryKeys");
			Object dataFormId = showParameter.getCustomParam("dataFormId");
			OperateOption option = ((DefaultEntityOperate) beforeDoOperationEventArgs.getSource()).getOption();
			option.setVariableValue("primaryKeys", primaryKeys.toString());
			option.setVariableValue("dataFormId", dataFormId.toString());
		}
	}

	/**
	 * 字段长度校验
	 *
	 * @param beforeDoOperationEventArgs
	 */
	private void checkFieldLength(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
		// showfield holds the lower-cased type key set in propertyChanged, and textlength holds
		// that field's cached maximum length.
		String showField = ConvertUtils.toString(this.getModel().getValue("showfield"));
		int textLen = ConvertUtils.toInteger(this.getModel().getValue("textlength"));
		// Only value controls whose key is in the text field list are checked; other types pass
		// unchecked.
		if (InitMidTableModifyConstants.TEXT_FIELD_LIST.contains(showField)) {
			String value = this.getModel().getValue(showField).toString();
			if(HRStringUtils.isEmpty(value)) {
				return;
			}
			try {
				// Decoding the UTF-8 bytes back gives the same string, so this counts characters,
				// not bytes: "abcd" with a maximum of 3 gives 3 < 4, which is over length.
				int length = new String(value.getBytes("UTF-8"), "UTF-8").length();
				boolean sign = Integer.compare(textLen, length) < 0;
				// For a multilingual value the result is recomputed over every language entry, and
				// any single language longer than the maximum triggers the tip.
				if (this.getModel().getValue(showField) instanceof OrmLocaleValue) {
					OrmLocaleValue ormLocaleValue = (OrmLocaleValue) this.getModel().getValue(showField);
					sign = ormLocaleValue.entrySet().stream().anyMatch(it ->
							Integer.compare(textLen, ((String) it.getValue()).length()) < 0);
				}
				if (sign) {
					// The maximum length fills the %1$s slot, and the operation is cancelled so
					// nothing is saved.
					this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("输入长度超长，最大长度：%1$s",
							"InitMidBatchModifyEditPlugin_0", "hrmp-hric-formplugin"), textLen));
					beforeDoOperationEventArgs.setCancel(true);
				}
			} catch (UnsupportedEncodingException e) {
				LOG.error("InitMidBatchModifyEditPlugin  checkFieldLength error{}", e.getMessage());
				// The checked encoding failure is logged and rethrown as the module's own
				// exception.
				throw new KDHricException(e.getMessage());
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// A successful or failed batch_save whose result carries a message sends that message text
		// back to the opening view; an empty message returns nothing.
		if (operateKey.equals("batch_save")) {
			OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
			if (HRStringUtils.isNotEmpty(operationResult.getMessage())) {
				this.getView().returnDataToParent(operationResult.getMessage());
			}
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Copies the target entity form id into the data_formid field before the data is bound.
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Object dataFormId = showParameter.getCustomParam("dataFormId");
		this.getModel().setValue("data_formid", dataFormId);
	}

	/**
	 * 加载中间表业务实体所有字段
	 *
	 * @param e
	 */
	@Override
	public void createNewData(BizDataEventArgs e) {
		// When no form id was passed, the combo gets no items and the value controls are not
		// hidden here.
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Object dataFormId = showParameter.getCustomParam("dataFormId");

		List<ComboItem> itemList = new ArrayList<>();
		ComboEdit comboEdit = this.getControl("fieldnames");
		if (dataFormId != null) {
			List<EntityItem<?>> entityItemList = getEntityItems(dataFormId.toString());
			// 缓存 <字段编码, 字段类型, 字段长度>
			Map<String, InitMiddleField> fieldNumberFieldInfoMap = Maps.newHashMapWithExpectedSize(entityItemList.size());
			// Each field yields a combo item whose value is the field key and a cache entry under
			// that same key, so propertyChanged can look up the chosen value directly.
			for (EntityItem<?> entityItem : entityItemList) {
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(entityItem.getName());
				comboItem.setValue(entityItem.getKey());
				itemList.add(comboItem);
				InitMiddleField fieldInfo = getFieldType(entityItem);
				fieldNumberFieldInfoMap.put(entityItem.getKey(), fieldInfo);
			}
			comboEdit.setComboItems(itemList);
			// The page cache holds strings, so the map is stored as JSON and parsed back in
			// propertyChanged.
			this.getPageCache().put("fieldNumberFieldInfoMap", JSONObject.toJSONString(fieldNumberFieldInfoMap));
			// 默认隐藏全部值字段
			this.getView().setVisible(Boolean.FALSE, InitMidTableModifyConstants.MIDDLE_BATCH_MODIFY_FIELD_LIST.toArray(new String[0]));
		}
	}
	/**
	 * 获取字段类型
	 *
	 * @param entityItem
	 * @return
	 */
	private InitMiddleField getFieldType(EntityItem<?> entityItem) {
		// The instanceof chain stops at the first matching branch, so a field that matches several
		// checks gets the earliest type; unmatched kinds keep an empty type name.
		InitMiddleField fieldInfo = new InitMiddleField();
		String fieldType = "";

		if (entityItem instanceof BigIntField) {
			fieldType = BigIntField.class.getSimpleName();
		} else if (entityItem instanceof IntegerField) {
			fieldType = IntegerField.class.getSimpleName();
		} else if (entityItem instanceof DecimalField) {
			fieldType = DecimalField.class.getSimpleName();
		} else if (entityItem instanceof LargeTextField) {
			fieldType = LargeTextField.class.getSimpleName();
			// Only the large text, multilingual text and plain text branches record a maximum
			// length, which the save-time check relies on.
			fieldInfo.setLength(((LargeTextField) entityItem).getMaxLength());
		}  else if (entityItem instanceof DateField) {
			fieldType = DateField.class.getSimpleName();
		} else if (entityItem instanceof MuliLangTextField) {
			fieldType = MuliLangTextField.class.getSimpleName();
			fieldInfo.setLength(((MuliLangTextField) entityItem).getMaxLength());
		} else if (entityItem instanceof TimeField) {
			fieldType = TimeField.class.getSimpleName();
		} else if (entityItem instanceof CheckBoxField) {
			fieldType = CheckBoxField.class.getSimpleName();
		} else if (entityItem instanceof ComboField) {
			fieldType = ComboField.class.getSimpleName();
			fieldInfo.setItemList(((ComboField) entityItem).getItems());
		} else if (entityItem instanceof TextField) {
			fieldType = TextField.class.getSimpleName();
			fieldInfo.setLength(((TextField) entityItem).getMaxLength());
		} else if (entityItem instanceof DateTimeField) {
			fieldType = DateTimeField.class.getSimpleName();
		} else if (entityItem instanceof TelephoneField) {
			fieldType = TelephoneField.class.getSimpleName();
		}
		// The source-system field is always treated as a basedata field, whatever its metadata
		// class, so it uses the "basedatafield" value control.
		if ("hricsourcesys".equals(entityItem.getKey())) {
			fieldType = BasedataField.class.getSimpleName();
		}
		fieldInfo.setFieldType(fieldType);
		fieldInfo.setFieldName(entityItem.getName());
		return fieldInfo;
	}

	/**
	 * 获取所有字段,过滤公共字段
	 *
	 * @param number
	 * @return
	 */
	private static List<EntityItem<?>> getEntityItems(String number) {
		// Removes the nine listed bookkeeping fields, plus any item whose key equals the entity
		// number itself, so these never appear in the combo or the cache.
		List<EntityItem<?>> newItemList = ControlUtils.getAllEntityItems(number);
		List<String> modifyCommonFieldList = Arrays.asList("initbatchnumber", "initstatus", "initerrormsg", "hrictaskid", "hricbizid",
				"hriccreater", "hriccreatedate", "hricmodifier", "hricmodifydate"
		);
		List<EntityItem<?>> filterItemList = newItemList.stream().filter(e -> !modifyCommonFieldList.contains(e.getKey()) && !e.getKey().equals(number)).collect(Collectors.toList());
		return filterItemList;
	}

}
