/*
 * Describes one field of a middle table template row, read from the row's `DynamicObject` and the
 * target entity's `DynamicProperty`. Construction copies the entity number, the cleaned display
 * name and the alias. When the row's `importprop` is set, it also finds the related basedata
 * entity and picks the property used to match records (`numberProp`) and a display label
 * (`nameProp`). Callers then read `getNumberAlias`, which falls back to the entity number, and
 * `needModifyFieldType`, which depends on the chosen `nameProp`. The setters let callers overwrite
 * each derived value after construction.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle;

import java.util.Locale;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.common.exception.HricDifBizException;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * 中间表字段
 */
public class MidField {
    /**
     * Filled from the row's entitynumber column when the short constructor is used.
     */
    private String number;
    private String numberProp;
    private String name;
    private String nameProp;
    private String relationBasedataNumber;

    /**
     * 所属实体编码
     */
    private String ownEntityNumber;

    private String numberAlias;

    /**
     * 是否多选基础资料
     */
    private boolean mulBasedata;

    /**
     * Reads numberalias, entitynumber and importprop from the row itself and passes them to the
     * full constructor.
     */
    public MidField(DynamicObject rowDy, DynamicProperty property, String ownEntityNumber) {
        this(rowDy, property, ownEntityNumber, rowDy.getString(MetaNodeConstants.NUMBER_ALIAS),
                rowDy.getString(MetaNodeConstants.ENTITY_NUMBER), rowDy.getString("importprop"));
    }

    public MidField(DynamicObject rowDy, DynamicProperty property, String ownEntityNumber,
                    String numberAlias, String number, String importProp) {
        this.number = number;
        // A null entityname becomes "", and every asterisk is removed, so "*Code*" becomes "Code".
        this.name = Optional.ofNullable(rowDy.getString("entityname"))
                .map(it -> it.replace("*", ""))
                .orElse("");
        // Only a non-empty importProp resolves basedata. Otherwise relationBasedataNumber,
        // numberProp and nameProp stay null.
        if (HRStringUtils.isNotEmpty(importProp)) {
            // Must come before initBaseDataProp, which looks up the entity type by this number.
            this.relationBasedataNumber = HricDynamicObjectUtils.getRelationBasedataNumberByProperty(property);
            initBaseDataProp(importProp, rowDy);
        }
        // Set from the property's class only, whether or not importProp is given.
        this.mulBasedata = property instanceof MulBasedataProp;
        // A null alias becomes "" and any other alias is trimmed, so a whitespace-only alias ends
        // up empty and getNumberAlias falls back to number.
        this.numberAlias = numberAlias == null ? "" : numberAlias.trim();
        this.ownEntityNumber = ownEntityNumber;
    }

    /**
     * 初始化编码名称
     */
    private void initBaseDataProp(String importProp, DynamicObject rowDy) {
        // The cast requires the related entity type to be a BasedataEntityType; any other type
        // throws ClassCastException.
        BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(this.relationBasedataNumber);
        // When the utility's check passes, the row's chosen importprop value is used directly, and
        // its combo item supplies nameProp.
        if (HricDynamicObjectUtils.entityContainsNumberAndName(dataEntityType)) {
            this.numberProp = importProp;
            this.nameProp = getNameProp(rowDy, this.numberProp);
            return;
        }

        // Fallback chain: the entity's number property, then its name property. If both are empty,
        // construction fails with a message naming the row's entityname.
        this.numberProp = dataEntityType.getNumberProperty();
        if (HRStringUtils.isEmpty(this.numberProp)) {
            this.numberProp = dataEntityType.getNameProperty();
        }
        if (HRStringUtils.isEmpty(this.numberProp)) {
            String tipStr = ResManager.loadKDString("字段“%1$s”没有指定编码字段。", "MidField_0", "hrmp-hric-business", new Object[0]);
            throw new HricDifBizException(String.format(Locale.ROOT, tipStr, rowDy.getString("entityname")));
        }

        // In this path nameProp holds the chosen property's display name from getLocaleValue, not
        // a property key.
        this.nameProp = dataEntityType.getProperty(this.numberProp).getDisplayName().getLocaleValue();
    }

    private String getNameProp(DynamicObject rowDy, String numberProp) {
        // An empty numberProp yields "" without touching the row's metadata.
        if (HRStringUtils.isEmpty(numberProp)) {
            return "";
        }
        // Reads the importprop combo definition from the row's own entity type and returns the
        // combo item the platform matches to numberProp.
        return ((ComboProp) rowDy.getDataEntityType().getProperties().get("importprop")).getItemByName(numberProp);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public void setNumberProp(String numberProp) {
        this.numberProp = numberProp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameProp() {
        return nameProp;
    }

    public void setNameProp(String nameProp) {
        this.nameProp = nameProp;
    }

    public String getRelationBasedataNumber() {
        return relationBasedataNumber;
    }

    public void setRelationBasedataNumber(String relationBasedataNumber) {
        this.relationBasedataNumber = relationBasedataNumber;
    }

    public boolean isMulBasedata() {
        return mulBasedata;
    }

    /**
     * With numberAlias "" and number "abc", this returns "abc".
     */
    public String getNumberAlias() {
        return HRStringUtils.isNotEmpty(numberAlias) ? numberAlias : number;
    }

    /**
     * A null or empty nameProp gives false, and so does "number"; a nameProp of "name" gives true.
     */
    public boolean needModifyFieldType() {
        return HRStringUtils.isNotEmpty(nameProp) && !"number".equals(nameProp);
    }

    public String getOwnEntityNumber() {
        return ownEntityNumber;
    }

    public void setOwnEntityNumber(String ownEntityNumber) {
        this.ownEntityNumber = ownEntityNumber;
    }

    /**
     * Null parts are left out, and numberProp is also left out when it is empty; mulBasedata is
     * always shown.
     */
    @Override
    public String toString() {
        return "MidFiled{" + "number='" + number + '\'' +
                (HRStringUtils.isEmpty(numberProp) ? "" : (", numberProp='" + numberProp + '\'')) +
                (name == null ? "" : (", name='" + name + '\'')) +
                (nameProp == null ? "" : (", nameProp='" + nameProp + '\'')) +
                (relationBasedataNumber == null ? "" : (", relationBasedataNumber='" + relationBasedataNumber + '\'')) +
                (ownEntityNumber == null ? "" : (", ownEntityNumber='" + ownEntityNumber + '\'')) +
                (numberAlias == null ? "" : (", numberAlias='" + numberAlias + '\'')) +
                ", mulBasedata=" + mulBasedata +
                '}';
    }
}
