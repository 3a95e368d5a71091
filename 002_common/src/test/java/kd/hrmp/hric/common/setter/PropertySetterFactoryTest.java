/*
 * Checks which setter PropertySetterFactory picks for each property type. It also checks that the
 * value setters store a value in a DynamicObject under the property's name, while the base data
 * setter leaves its field unset.
 */
package kd.hrmp.hric.common.setter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

class PropertySetterFactoryTest {

    /**
     * Names the property in place and returns it, so each case fits in one expression. The setters
     * key the value by this name.
     */
    private static <T extends DynamicProperty> T named(T property, String name) {
        property.setName(name);
        return property;
    }

    @Test
    void choosesTheSetterOfTheMostSpecificPropertyType() {
        assertTrue(PropertySetterFactory.createSetter(named(new MuliLangTextProp(), "name")) instanceof MuliLangTextPropSetter);
        assertTrue(PropertySetterFactory.createSetter(named(new TextProp(), "number")) instanceof TextPropSetter);
        // a large text is a text, and the text branch comes first
        assertTrue(PropertySetterFactory.createSetter(named(new LargeTextProp(), "remark")) instanceof TextPropSetter);
        assertTrue(PropertySetterFactory.createSetter(named(new DateProp(), "startdate")) instanceof DateTimePropSetter);
        assertTrue(PropertySetterFactory.createSetter(named(new BasedataProp(), "org")) instanceof BasedataPropSetter);
        assertTrue(PropertySetterFactory.createSetter(named(new DynamicLocaleProperty(), "desc")) instanceof DynamicLocalePropSetter);
        // A plain FieldProp matches none of the specific branches and gets the general value
        // setter.
        assertTrue(PropertySetterFactory.createSetter(named(new FieldProp(), "count")) instanceof GeneralValuePropSetter);
    }

    @Test
    void setsTheValueUnderThePropertyNameOnlyForValueSetters() {
        // A bare object of type hric_test is enough for the setters to store values by name.
        DynamicObject dyc = new DynamicObject(new DynamicObjectType("hric_test"));
        Date date = new Date();
        PropertySetterFactory.createSetter(named(new DateProp(), "startdate")).midTblDyc2BizEntityDyc(dyc, date);
        PropertySetterFactory.createSetter(named(new FieldProp(), "count")).midTblDyc2BizEntityDyc(dyc, 3);
        PropertySetterFactory.createSetter(named(new BasedataProp(), "org")).midTblDyc2BizEntityDyc(dyc, 100L);

        assertEquals(date, dyc.getDate("startdate"));
        assertEquals(3, dyc.getInt("count"));
        // Given only the raw id 100, the base data setter leaves the field null.
        assertNull(dyc.get("org"));
    }
}
