/*
 * Holds the keys of the hric_promptbox form: its field names, the four optype values A to D, and
 * three confirm keys.
 */
package kd.hrmp.hric.common.constants;

//hric_promptbox
public interface PromptboxConstants {
    String ENTITY_NAME        ="hric_promptbox";
    String ENTITY_OBJ         = "entityobjscope";//实体对象

    String OPTYPE             ="optype";
    String TIP_TEXT           ="tiptext";
    String OP_A               ="A";
    String OP_B               ="B";
    String OP_C               ="C";
    String OP_D               ="D";

    String CONFIRM_BIZ_VALIDATE ="promptbox_b";
    String CONFIRM_SYN_BIZ      ="promptbox_c";
    String CONFIRM_ROLLBACK     ="promptbox_a";

}
