/*
 * Checks that IMidTableDomainService.generate turns an import template over one business object
 * into entity metadata and database tables, reading the result back through EntityMetadataCache
 * and the "hmp" column reader. Each test starts from an emptied DataStore that holds only the
 * bos_entityobject record the templates point at. The first test calls generate again after
 * changing the template's import flags, to show the metadata and columns follow the template. The
 * second test shows that a template with nothing imported gets an error message back and no
 * metadata.
 */
package kd.hrmp.hric.bussiness.domain.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.standin.DataStore;
import kd.hrmp.hric.bussiness.TestData;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.table.ColumnInfo;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.table.ColumnInfoReaderFactory;

/**
 * J71: an import template of a business object becomes a middle table (metadata and database table).
 */
class MidTableGenerateTest {

    /**
     * JUnit creates a new instance for each test, so only DataStore and the generated metadata can
     * carry state between tests.
     */
    private final IMidTableDomainService service = ServiceFactory.getService(IMidTableDomainService.class);

    private DynamicObject businessObject;

    @BeforeEach
    void emptyStore() {
        // The store is cleared before the business object is saved, so templates from earlier
        // tests cannot be found.
        DataStore.clear();
        businessObject = TestData.save("bos_entityobject", "number", "hrtest_employee", "name", "员工");
    }

    private static List<String> columns(String table) {
        // Names are sorted so the exact-list check on the "_l" table does not depend on the order
        // the reader returns them in.
        return ColumnInfoReaderFactory.getReader("hmp").read(table).stream().map(ColumnInfo::getName).sorted()
            .collect(Collectors.toList());
    }

    private static List<String> properties(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getProperties().stream().map(p -> p.getName()).sorted()
            .collect(Collectors.toList());
    }

    @Test
    void aTemplateBecomesAMiddleTableAndFollowsItsChanges() {
        // Fields are given in groups of four: name, import flag, and a third value that only org
        // sets; birthday is listed but not imported.
        DynamicObject tpl = TestData.template("hric_0tstemployee", businessObject,
            "number", true, null, "name", true, null, "org", true, "number", "birthday", false, null);

        assertEquals(Collections.emptyList(), service.generate(tpl));
        assertTrue(MetadataDao.checkNumber("hric_0tstemployee"));
        List<String> props = properties("hric_0tstemployee");
        // containsAll is used because the entity holds more properties than the imported fields,
        // such as initstatus and hrictaskid.
        assertTrue(props.containsAll(Arrays.asList("number", "name", "org", "orga", "initstatus", "hrictaskid")), props.toString());
        assertFalse(props.contains("birthday"));
        List<String> columns = columns("t_hric_0tstemployee");
        assertTrue(columns.containsAll(Arrays.asList("fid", "fnumber", "fhorgu", "fhorgaa", "finitbatchnumber")), columns.toString());
        // The "_l" table must hold exactly these four columns, so fname lands there rather than in
        // the main table.
        assertEquals(Arrays.asList("fid", "flocaleid", "fname", "fpkid"), columns("t_hric_0tstemployee_l"));

        // This skips the row that carries the business object's own number, turns name off and
        // turns every other field on, birthday included.
        for (DynamicObject row : tpl.getDynamicObjectCollection("treeentryentity")) {
            if (!"hrtest_employee".equals(row.getString("entitynumber"))) {
                row.set("isimport", !"name".equals(row.getString("entitynumber")));
            }
        }
        // Generating the same template again must succeed and update the existing entity: birthday
        // is added, name is dropped and fbirthday becomes a column.
        assertEquals(Collections.emptyList(), service.generate(tpl));
        props = properties("hric_0tstemployee");
        assertTrue(props.contains("birthday") && !props.contains("name"), props.toString());
        assertTrue(columns("t_hric_0tstemployee").contains("fbirthday"));
    }

    @Test
    void aTemplateWithoutImportedFieldsIsRefused() {
        DynamicObject tpl = TestData.template("hric_0tstempty", businessObject, "number", false, null);
        // Exactly one message comes back, and the entity number must still be free afterwards.
        assertEquals(Collections.singletonList("没有可引入的属性"), service.generate(tpl));
        assertFalse(MetadataDao.checkNumber("hric_0tstempty"));
    }
}
