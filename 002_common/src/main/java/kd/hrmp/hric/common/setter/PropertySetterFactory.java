/*
 * Chooses a Setter implementation from the runtime class of an entity property. Callers can build
 * one setter per field once and then push values onto DynamicObjects without inspecting property
 * types again.
 */
package kd.hrmp.hric.common.setter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

/**
 * 生成将map里对应字段值设置到DynamicObject对应字段上的setter
 */
public class PropertySetterFactory {

    /**
     * The tests run top to bottom and the first instanceof match wins. A property that is an
     * instance of more than one listed class gets the setter of the earliest check, so reordering
     * the checks can change which setter a property receives.
     */
    public static Setter createSetter(IDataEntityProperty property) {
        if (property instanceof MuliLangTextProp) {
            return new MuliLangTextPropSetter((MuliLangTextProp)  property);
        }
        if (property instanceof EntryProp) {
            return new EntryPropSetter((EntryProp) property);
        }
        if (property instanceof LongProp) {
            return new LongPropSetter((LongProp) property);
        }
        if (property instanceof TextProp) {
            return new TextPropSetter((TextProp) property);
        }
        if (property instanceof DateProp) {
            return new DateTimePropSetter((DateTimeProp) property);
        }
        if (property instanceof DateTimeProp) {
            return new DateTimePropSetter((DateTimeProp) property);
        }
        if (property instanceof BasedataProp) {
            return new BasedataPropSetter();
        }
        if (property instanceof ComboProp) {
            return new ComboPropSetter((ComboProp) property);
        }
        if (property instanceof MulBasedataProp) {
            return new MulBasedataPropSetter();
        }
        if (property instanceof DynamicLocaleProperty) {
            return new DynamicLocalePropSetter((DynamicLocaleProperty) property);
        }
        if (property instanceof LargeTextProp) {
            return new LargeTextPropSetter((LargeTextProp) property);
        }
        // Any property matching none of the listed classes gets a setter that writes the value by
        // property name without conversion.
        return new GeneralValuePropSetter(property);
    }

}
