/*
 * Drives the implementation item and import template forms through ShellSession as an admin, with
 * one area, one sub-area and two business objects. Save rejects a second data-source A item on the
 * same object, and a template with import fields but no unique field or with a cache table already
 * in use. Delete refuses an item that another item names as a front item. API unpublish fails on a
 * template that is not published, including after a publish is undone.
 */
package kd.hrmp.hric.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hrmp.hric.formplugin.ShellSession;

/**
 * The operations of the implementation item (ImplItemSaveOpValidator on save and delete) and of the
 * import template (InitTemplateSaveOpValidator on save, InitTemplateOpValidator on openapiunpublish),
 * run from their forms through the shell.
 */
class ImplItemAndTemplateOpTest {

    private ShellSession session;

    @BeforeEach
    void setUp() {
        session = new ShellSession();
        session.run("data bos_user number=zhang name=\"Zhang San\" isadmin=true",
            "login zhang",
            "data hric_bizarea number=G1 name=\"Core HR\"",
            "data hric_bizsubarea number=S1 name=Org group=G1",
            "data bos_entityobject number=hrpi_person name=Person",
            "data bos_entityobject number=hr_contract name=Contract");
    }

    @Test
    void j32OneEnabledBasicItemPerBusinessObject() {
        session.run("data hric_implitem number=I1 name=Persons group=G1 bizsubarea=S1 initfordatasource=A entityobjscope=hrpi_person");
        String out = session.run("open hric_implitem", "set number I2", "set name \"Persons again\"", "set group G1",
            "set bizsubarea S1", "set initfordatasource A", "set entityobjscope hrpi_person", "click bar_save");
        // I1 already pairs hrpi_person with data source A, so the same pairing on I2 is refused,
        // naming the object Person.
        assertTrue(out.contains("[operation failed] Person已经有可用的实施项选择，不能重复选择"), out);
        // Changing only the data source to C lets the same save pass.
        out = session.run("set initfordatasource C", "click bar_save");
        assertTrue(out.contains("[success] 保存 succeeded"), "a manual item may share the object: " + out);
    }

    @Test
    void j33FrontItemIsNotDeleted() {
        session.run("data hric_implitem number=I1 name=Persons group=G1 bizsubarea=S1 initfordatasource=A entityobjscope=hrpi_person",
            "data hric_implitem number=I2 name=Contracts group=G1 bizsubarea=S1 initfordatasource=A entityobjscope=hr_contract mulfrontimpl=I1");
        // I2 names I1 in mulfrontimpl, so I1 cannot be deleted from its own form.
        String out = session.run("open hric_implitem I1", "focus hric_implitem", "do delete");
        assertTrue(out.contains("[operation failed] 存在引用不能被删除，“前置实施项”引用了此资料数据。"), out);
        // In the list, the referenced item fails to delete and the other is deleted, leaving one
        // item.
        out = session.run("close", "open hric_implitemlist", "select 1", "do delete", "select 0", "do delete", "show", "list hric_implitem number");
        assertTrue(out.contains("[operation failed] 存在引用") && out.contains("[success] 删除 succeeded")
            && out.contains("(1 rows)") && out.contains("(1 hric_implitem)"), out);
    }

    @Test
    void j39TemplateSaveChecksTableAndUniqueFieldAndStartsItsJob() throws InterruptedException {
        // Field row 3 is marked for import while the unique string names only name, which is not
        // an import field, so the save is refused.
        String out = session.run("open hric_initinducttp", "set number TP1", "set name \"Person template\"",
            "set group G1", "set bizsubarea S1", "set entityobjscope hrpi_person", "set isimport true 3",
            "set uniquestring ,name,", "do save");
        assertTrue(out.contains("[operation failed] 单据头存在“是否引入”为是的字段，请至少选择一个引入字段作为数据替换唯一值;"), out);
        out = session.run("set uniquestring ,number,", "do save", "close", "open hric_initinducttp",
            "set number TP2", "set name \"Person template 2\"", "set group G1", "set bizsubarea S1",
            "set entityobjscope hrpi_person", "do save", "set intermediatetable hric_0person2", "do save");
        // Two saves succeed: TP1 and TP2 with hric_0person2. TP2 marks no import field, so it
        // needs no unique field.
        assertTrue(out.split("保存 succeeded", -1).length == 3, "the second has no unique field: " + out);
        // TP2's first save would use the cache table hric_0person, already taken by TP1, and is
        // refused.
        assertTrue(out.contains("[operation failed] 【hric_0person】:缓存表编码已存在，请修改"), out);
        // Each successful save starts an async task named after its cache table; wait until none
        // is waiting or running.
        out = session.awaitAsyncTasks();
        // The two tasks end in different statuses, 20 and 40.
        assertTrue(out.contains("objnumber=hric_0person status=20") && out.contains("objnumber=hric_0person2 status=40"), out);
    }

    @Test
    void j42PublishThenUnpublishTheApiButNotTwice() {
        // TP1 has a cache table, number as its unique field and one imported field. TP2 is stored
        // as published. The task then runs mid-table generation.
        session.run("data hric_initinducttp number=TP1 name=T1 intermediatetable=hric_0t1 entityobjscope=hrpi_person group=G1 bizsubarea=S1"
                + " uniquestring=,number, treeentryentity[0].id=11 treeentryentity[0].entitynumber=hrpi_person treeentryentity[0].istablehead=true"
                + " treeentryentity[1].id=12 treeentryentity[1].pid=11 treeentryentity[1].entitynumber=number treeentryentity[1].numberalias=number"
                + " treeentryentity[1].entityname=编码 treeentryentity[1].isimport=true treeentryentity[1].isfield=true",
            "data hric_initinducttp number=TP2 name=T2 intermediatetable=hric_0t2 entityobjscope=hrpi_person group=G1 bizsubarea=S1 ispublish=true",
            "task MidTableAutoGenerateTask");
        // TP1 starts unpublished, so the first unpublish fails. publishOpenApiDyn then adds a save
        // API. After a refresh, unpublish removes it, and a second unpublish fails again.
        String out = session.run("open hric_initinducttp TP1", "do openapiunpublish",
            "call IInitTemplateDomainService publishOpenApiDyn hric_initinducttp:TP1", "list openapi_scriptapi urlformat",
            "do refresh", "do openapiunpublish", "list openapi_scriptapi", "do openapiunpublish");
        // Three parts from the split mean the unpublished message appears exactly twice.
        assertTrue(out.contains("[operation failed] 数据已为未发布") && out.contains("urlformat=/v2/hric/hric_0t1/save")
            && out.contains("(0 openapi_scriptapi)") && out.split("数据已为未发布", -1).length == 3, out);
        // TP2, stored with ispublish true, unpublishes without that message.
        out = session.run("close", "open hric_initinducttp TP2", "do openapiunpublish");
        assertFalse(out.contains("数据已为未发布"), out);
    }
}
