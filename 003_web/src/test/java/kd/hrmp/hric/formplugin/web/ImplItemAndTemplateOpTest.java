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
        assertTrue(out.contains("[operation failed] Person已经有可用的实施项选择，不能重复选择"), out);
        out = session.run("set initfordatasource C", "click bar_save");
        assertTrue(out.contains("[success] 保存 succeeded"), "a manual item may share the object: " + out);
    }

    @Test
    void j33FrontItemIsNotDeleted() {
        session.run("data hric_implitem number=I1 name=Persons group=G1 bizsubarea=S1 initfordatasource=A entityobjscope=hrpi_person",
            "data hric_implitem number=I2 name=Contracts group=G1 bizsubarea=S1 initfordatasource=A entityobjscope=hr_contract mulfrontimpl=I1");
        String out = session.run("open hric_implitem I1", "focus hric_implitem", "do delete");
        assertTrue(out.contains("[operation failed] 存在引用不能被删除，“前置实施项”引用了此资料数据。"), out);
        out = session.run("close", "open hric_implitemlist", "select 1", "do delete", "select 0", "do delete", "list hric_implitem number");
        assertTrue(out.contains("[operation failed] 存在引用") && out.contains("[success] 删除 succeeded")
            && out.contains("(1 hric_implitem)"), out);
    }

    @Test
    void j39TemplateSaveChecksTableAndUniqueField() {
        String out = session.run("open hric_initinducttp", "set number TP1", "set name \"Person template\"",
            "set group G1", "set bizsubarea S1", "set entityobjscope hrpi_person", "set isimport true 3",
            "set uniquestring ,name,", "do save");
        assertTrue(out.contains("[operation failed] 单据头存在“是否引入”为是的字段，请至少选择一个引入字段作为数据替换唯一值;"), out);
        out = session.run("set uniquestring ,number,", "do save", "close", "open hric_initinducttp",
            "set number TP2", "set name \"Person template 2\"", "set group G1", "set bizsubarea S1",
            "set entityobjscope hrpi_person", "set uniquestring ,number,", "do save");
        assertTrue(out.contains("[success] 保存 succeeded"), out);
        assertTrue(out.contains("[operation failed] 【hric_0person】:缓存表编码已存在，请修改"), out);
    }

    @Test
    void j42UnpublishRefusedForUnpublishedTemplate() {
        session.run("data hric_initinducttp number=TP1 name=T1 intermediatetable=hric_0t1 entityobjscope=hrpi_person group=G1 bizsubarea=S1",
            "data hric_initinducttp number=TP2 name=T2 intermediatetable=hric_0t2 entityobjscope=hrpi_person group=G1 bizsubarea=S1 ispublish=true");
        String out = session.run("open hric_initinducttp TP1", "do openapiunpublish");
        assertTrue(out.contains("[operation failed] 数据已为未发布"), out);
        out = session.run("close", "open hric_initinducttp TP2", "do openapiunpublish");
        assertFalse(out.contains("数据已为未发布"), out);
    }
}
