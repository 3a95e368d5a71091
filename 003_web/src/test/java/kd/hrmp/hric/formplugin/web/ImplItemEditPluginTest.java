/*
 * Drives the implementation-item list and edit pages through a ShellSession script. Each test
 * seeds records with "data" commands, issues UI commands such as open, set, select, click and do,
 * and asserts on the text the shell prints for those commands. setUp gives every test an admin
 * login, business area G1 with sub-areas S1 and S2, a person entity, and an import template T1.
 * Tests add items built from the ITEM prefix. Each assertion passes the whole output as its
 * failure message, so a failed check shows what the page printed.
 */
package kd.hrmp.hric.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hrmp.hric.formplugin.ShellSession;

/**
 * The implementation item pages: the list's compose check (ImplItemListPlugin), the edit page
 * (ImplItemEditPlugin) and its page links (ImplItemLinkPageEditPlugin, StructurePagePlugin).
 */
class ImplItemEditPluginTest {

    /**
     * The prefix ends in "bizsubarea=", so the caller's next token names the sub-area and later
     * tokens add fields. The j30 test relies on a repeated key: J2's trailing initfordatasource=C
     * overrides the prefix's A, which gives it a different data source.
     */
    private static final String ITEM = "data hric_implitem group=G1 initfordatasource=A category=0 bizsubarea=";

    /**
     * Rebuilt in setUp for every test, so records seeded by one test never reach another.
     */
    private ShellSession session;

    @BeforeEach
    void setUp() {
        session = new ShellSession();
        // Template T1's tree has a head row 11 for hrpi_person and a child row 12 (pid=11) that
        // marks "number" as an importable field. Its intermediatetable hric_0implperson is the
        // cache table that j31 and j34 later expect.
        session.run("data bos_user number=zhang name=张三 isadmin=true", "login zhang",
            "data hric_bizarea number=G1 name=核心人力", "data hric_bizsubarea number=S1 name=组织 group=G1",
            "data hric_bizsubarea number=S2 name=人员 group=G1", "data bos_entityobject number=hrpi_person name=人员",
            "data hric_initinducttp number=T1 name=人员模板 entityobjscope=hrpi_person intermediatetable=hric_0implperson "
                + "uniquestring=,number, treeentryentity[0].id=11 treeentryentity[0].entitynumber=hrpi_person "
                + "treeentryentity[0].istablehead=true treeentryentity[1].id=12 treeentryentity[1].pid=11 "
                + "treeentryentity[1].entitynumber=number treeentryentity[1].numberalias=number "
                + "treeentryentity[1].entityname=编码 treeentryentity[1].isimport=true treeentryentity[1].isfield=true");
    }

    @Test
    void j30ComposeNeedsTwoToTenBasicItemsOfOneSubAreaAndSource() {
        // Creates eleven S1 items I0..I10 whose listseq equals the loop index, so list rows 0..10
        // are these items in order.
        for (int i = 0; i < 11; i++) {
            session.run(ITEM + "S1 number=I" + i + " name=项" + i + " listseq=" + i);
        }
        // J1 lands in list row 11 with sub-area S2, and J2 in row 12 with source C. Row 0 paired
        // with each of them hits a different rule.
        session.run(ITEM + "S2 number=J1 name=人员项 listseq=20", ITEM + "S1 number=J2 name=手工项 listseq=21 initfordatasource=C");
        // Four rejected compositions in order: a single row, eleven rows (over the limit of ten),
        // rows from S1 and S2, and rows with different data sources. Each must print its own tip.
        String out = session.run("open hric_implitemlist", "select 0", "do compose", "select 0,1,2,3,4,5,6,7,8,9,10",
            "do compose", "select 0,11", "do compose", "select 0,12", "do compose");
        assertTrue(out.contains("[tip] 请选择至少两个同一个业务子领域下数据来源相同的基础实施项进行组合")
            && out.contains("[tip] 最多选择10个基础实施项进行组合") && out.contains("[tip] 只能将同一个业务子领域下的实施项进行组合")
            && out.contains("[tip] 数据来源不同的实施项不支持组合"), out);
        // Rows 0 and 1 meet every rule, so a new composite item opens with category 1 and one
        // entry per chosen item, in selection order.
        out = session.run("select 0,1", "do compose", "show");
        assertTrue(out.contains("[opened] hric_implitem \"组合实施项\"") && out.contains("bizsubarea = S1\n  category = 1")
            && out.contains("0 id=0 seq=1 implitem=I0\n    1 id=0 seq=2 implitem=I1\n"), out);
    }

    @Test
    void j31TypeAndSourceSetThePanelsAndTheObjectFillsTemplateAndTable() {
        session.run("data bos_entityobject number=hric_0implperson name=人员缓存表",
            "data hric_micconfig entityobjscope=hrpi_person configtype=A implclass=kd.hr.PersonWriter",
            "data bos_devportal_bizapp number=hrpi", "data hric_bizsubarea number=S3 name=人事 group=G1 appscope=hrpi",
            "data bos_entityobject number=hrpi_person name=人员 bizappid=hrpi");
        // Sub-area S3 carries appscope hrpi, so the entityobjscope lookup lists only hrpi_person,
        // as "(1 rows)" shows. Choosing it fills the template T1, the middle table and the
        // implementation class from the hric_micconfig row.
        String out = session.run("open hric_implitem", "set group G1", "set bizsubarea S3",
            "click entityobjscope", "show", "select 0", "close", "show");
        assertTrue(out.contains("(1 rows)") && out.contains("usescene = 1,2") && out.contains("initimporttemplat = T1")
            && out.contains("middletableconf = hric_0implperson") && out.contains("implclass = kd.hr.PersonWriter"), out);
        // After T2 and its table exist, these set commands are expected to leave the
        // object-derived template T1 and table hric_0implperson unchanged.
        out = session.run("data hric_initinducttp number=T2 name=人员模板2 entityobjscope=hrpi_person intermediatetable=hric_0p2",
            "data bos_entityobject number=hric_0p2", "set initimporttemplat T2", "set middletableconf hric_0implperson", "show");
        assertTrue(out.contains("initimporttemplat = T1") && out.contains("middletableconf = hric_0implperson"), out);
        // Switching impltype to B sets subtype B01 and source C, makes inputpageaddr mandatory,
        // and hides the object field.
        out = session.run("set impltype B", "show");
        assertTrue(out.contains("implsubtype = B01") && out.contains("initfordatasource = C")
            && out.contains("[inputpageaddr] must") && out.contains("entityobjscope: hidden"), out);
    }

    @Test
    void j34TheTemplateDownloadsAsAWorkbook() throws Exception {
        // The first download has no object, so no template is found. After the object is set, the
        // download stops again because the cache table does not yet exist.
        String out = session.run("open hric_implitem", "do downloadtemp", "set group G1", "set bizsubarea S1",
            "set entityobjscope hrpi_person", "do downloadtemp");
        assertTrue(out.contains("[error] 初始化引入模版为空") && out.contains("[message] 请先生成缓存表，再下载模板"), out);
        // Running the middle-table generator creates the cache table, so the next download
        // succeeds.
        out = session.run("task kd.hrmp.hric.bussiness.task.MidTableAutoGenerateTask", "do downloadtemp");
        assertTrue(out.contains("[success] 下载成功"), out);
        // The file path sits between " -> " and ".xlsx". The +5 keeps the ".xlsx" extension in the
        // path.
        String file = out.substring(out.indexOf(" -> ") + 4, out.indexOf(".xlsx\n") + 5);
        try (org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(new java.io.File(file))) {
            // The sheet is named after the middle table: row 0 holds field keys and row 1 their
            // captions.
            org.apache.poi.ss.usermodel.Row keys = book.getSheet("hric_0implperson").getRow(0);
            assertTrue("number".equals(keys.getCell(0).getStringCellValue())
                && "Employee number".equals(book.getSheet("hric_0implperson").getRow(1).getCell(0).getStringCellValue()), file);
        }
    }

    @Test
    void j35FrontItemsAndOneServicePerSourceSystem() {
        // I3 is seeded with enable=0 so the lookups can be checked to leave disabled items out.
        session.run(ITEM + "S1 number=I1 name=组织引入", ITEM + "S1 number=I2 name=岗位引入",
            ITEM + "S1 number=I3 name=停用项 enable=0", "data hric_sourcesys number=SAP name=SAP人力");
        // diaddentry before a sub-area is chosen gives a tip. The addentry lookup for S1 must list
        // I2 and must not list the disabled I3.
        String out = session.run("open hric_implitem", "do diaddentry", "set group G1", "set bizsubarea S1",
            "do addentry", "show");
        assertTrue(out.contains("[tip] 请先选择“业务子领域”") && out.contains("number=I2") && !out.contains("number=I3"), out);
        // Picks lookup row 0. The assertion checks that I1 appears in a single row and that I2
        // does not.
        out = session.run("select 0", "close", "do addentry", "show");
        assertTrue(out.contains("number=I1") && !out.contains("number=I2") && out.contains("(1 rows)"), out);
        // The script tries a save with empty fields, then adds SAP with scheme SF1, then tries SAP
        // with SF1 again (duplicate source system). It then adds OLD with DC1 after a type switch,
        // and finally deletes row 0 from both entries. Splitting with limit -1 yields one piece
        // more than the number of matches, so a length of 3 means exactly two empty-field tips.
        out = session.run("data hric_sourcesys number=OLD name=旧系统", "data isc_service_flow number=SF1 name=人员同步",
            "data isc_data_copy_trigger number=DC1 name=人员复制",
            "select 0", "close", "do diaddentry", "click btnok", "set sourcesystem SAP", "set integrationservicetype isc_service_flow",
            "set discheme SF1", "click btnok", "do diaddentry", "set sourcesystem SAP", "set integrationservicetype isc_service_flow",
            "set discheme SF1", "click btnok", "do diaddentry", "set sourcesystem OLD", "set integrationservicetype isc_data_copy_trigger",
            "click discheme", "select 0", "close", "set integrationservicetype isc_service_flow", "click btnok",
            "set integrationservicetype isc_data_copy_trigger", "click discheme", "select 0", "close", "click btnok",
            "select dientryentity 0", "do didelentry", "select entryentity 0", "do delentry", "show");
        // the second refusal: a data-copy scheme does not stay when the type turns to service flow
        assertTrue(out.split("\\[tip] 请填写来源系统、集成服务类型和集成方案", -1).length == 3 && out.contains("[tip] SAP人力:已配置集成服务，请修改。")
            && out.contains("dientryentity: 1 row(s)\n    0 id=0 seq=1 sourcesystem=OLD integrationservicetype=isc_data_copy_trigger"
                + " discheme=DC1 diname=人员复制")
            && out.contains("entryentity: 1 row(s)\n    0 id=0 seq=1 frontimplitem=I1"), out);
    }

    @Test
    void j36AtMostFivePageLinksCopiedToTheCheckPage() {
        // impltype B with source C makes I1 an item configured through page links.
        session.run(ITEM + "S1 number=I1 name=组织引入 impltype=B initfordatasource=C");
        // Choosing six menus gets a confirm that only five links are kept. Input panels 1..5 are
        // filled, and the fifth link also shows on the check side as checkiflexpanel10.
        String out = session.run("open hric_implitem I1", "focus hric_implitem", "click inputvectorap", "set app hrpi",
            "select menus 0,1,2,3,4,5", "close", "show");
        assertTrue(out.contains("[confirm] 页面链接最多可配置五个，超出部分已自动忽略，如需调整，请重新选择！")
            && out.contains("[inputlinkpanel] inputiflexpanel1 \"人员档案\", inputiflexpanel2 \"任职经历\"")
            && out.contains("inputiflexpanel5 \"任职查询\"\n") && out.contains("checkiflexpanel10 \"任职查询\"\n"), out);
        // Deletes link 2 and clicks link 1, which opens its list page. After the save, the stored
        // input page addresses must keep HRPI01 and drop HRPI02.
        out = session.run("click inputiconap_del2", "click inputiconap1", "focus hric_implitem", "do save",
            "list hric_implitem inputpageaddr");
        // Only the text after "> list" is checked, so earlier page output cannot satisfy these
        // contains checks.
        String saved = out.substring(out.indexOf("> list"));
        assertTrue(out.contains("[opened] bos_list \"Person") && saved.contains("HRPI01") && !saved.contains("HRPI02"), out);
    }
}
