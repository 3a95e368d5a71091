/*
 * Holds the string keys for the plan template pages: entity names, an operation and callback key,
 * a cache key, and field keys grouped by the page or entry they belong to. Every member is an
 * interface constant, so it is implicitly public, static and final and is read without an
 * instance.
 */
package kd.hrmp.hric.common.constants;

public interface PlanTemplateConstants {
    String ENTITY_NAME = "hric_ptplbase";
    String ENTITY_NAME_TO = "hric_ptplbase_to";
    String TO_PLAN_TEMPLATE = "toplantemplate";
    String TO_PLAN_TEMPLATE_SAVE = "save_donothing";
    String PLAN_TEMPLATE_CALLBACK = "planTemplateCallback";
    String ENTITY_PLAN_NAME = "hric_ptplplan";
    String HRIC_PTPLITEMENTRY = "hric_ptplitementry";
    String PLAN_TEMP_CACHE = "planTempCache";
    String LOCALEID ="localeid";

    /**
     * Keys for the base template page; FIELD_STRUCTNUMBER and FIELD_PLANNAME hold the same values
     * as PlanField.STRUCT_NUMBER and PlanField.PLAN_NAME.
     */
    interface Field {
        String FILED_TREE = "treeviewap";


        String FIELD_EBIZAREA = "ptplebizarea";
        String FIELD_ESUBAREA = "ptplebizsubarea";
        String FILED_BASE_BIZAREA = "ptplbizarea";
        String FILED_BASE_SUBAREA = "ptplbizsubarea";
        String FILED_ISADDPRE = "ffillfront";
        String FIELD_STRUCTNUMBER = "structnumber";
        String FIELD_PLANNAME = "planname";



    }
    interface PlanField{
        String BIZAREA                  ="ptplplbizarea";
        String SUBBIZAREA               ="ptplplbizsubarea";
        String PLAN_NAME                ="planname";
        String CONFIG_MODE              ="configmode";//前端配置方式
        String CONFIG_MODE_A            ="A";//创建子节点
        String CONFIG_MODE_B            ="B";//增加平级节点
        String CONFIG_MODE_C            ="C";//增加上级节点
        /**
         * FIELD_LAYER and LAYER share one value, as do BIZAREA and PTPLPLBIZAREA, and SUBBIZAREA
         * and PTPLPLBIZSUBAREA, so either name of a pair reaches the same field.
         */
        String FIELD_LAYER              ="layer";//字段层次
        String PLAN_DESCRIPTION         ="plandescription";
        String STRUCT_NUMBER            ="structnumber";
        String PARENT                   ="parent";
        /**
         * Dotted path that reaches the id beneath the parent field rather than the parent object
         * itself.
         */
        String PARENT_ID                ="parent.id";
        String IMPL_ITEM_ID             ="implitemid";
        String SEARCH                   ="searchap";
        String LAYER                    ="layer";
        String PTPLPLBIZAREA            ="ptplplbizarea";
        String PTPLPLBIZSUBAREA         ="ptplplbizsubarea";
        String DELETE_ENTRY             ="deleteentry";
        String NEW_ENTRY                ="newentry";
        String IMPL_ITEM_NAME           ="fbasedataid";
        String INDUSTRYTYPE             ="industrytype";

    }

    interface EntryField {
        String FBASEDATAID              ="fbasedataid";
    }

}
