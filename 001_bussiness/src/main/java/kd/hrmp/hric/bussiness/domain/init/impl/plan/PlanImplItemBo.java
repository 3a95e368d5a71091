/*
 * Wraps one entry row of an implementation plan, reading the linked implementation item, the skip
 * and data-verify flags, and the executor and verifier ids from the row when it is built. The two
 * person checks return a formatted message naming the plan and the item when a required person is
 * missing, and an empty string otherwise. Callers can therefore treat any non-empty result as a
 * validation error. Selection is a one-way flag that only addSelected sets.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.plan;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.common.constants.msg.PlanMsgEnum;

public class PlanImplItemBo {

    private PlanBo plan;
    private DynamicObject dyn;
    private boolean selected;
    private DynamicObject implItem;
    private ILocaleString implItemName;
    private Long id;

    private Boolean skip;
    private Boolean dataVerify;
    private String executePerson;
    private String verifyPerson;

    private static Log LOG = LogFactory.getLog(PlanImplItemBo.class);

    /**
     * When the row has no implementation item, implItemName and id stay null and the constructor
     * only logs an error. The other methods then fall back to the row's own item name or return
     * false.
     */
    public PlanImplItemBo(DynamicObject dyn, PlanBo plan) {
        this.plan = plan;
        this.dyn = dyn;
        this.implItem = dyn.getDynamicObject("implitem");
        this.skip = dyn.getBoolean("isskip");
        this.dataVerify = dyn.getBoolean("isdataverify");
        exeOrverifyPersonInit(dyn);
        if (implItem != null) {
            implItemName = implItem.getLocaleString("name");
            id = implItem.getLong("id");
        } else {
            LOG.error("[HRIC]Current plan:{}, entry:{} is empty", plan.getNumber(), dyn.getLocaleString("itemname").getLocaleValue());
        }
    }

    /**
     * Stores each person as a string: the primary key when the field holds a referenced object,
     * otherwise the raw value's text. A null field leaves the person null, which the emptiness
     * checks count as missing.
     */
    private void exeOrverifyPersonInit(DynamicObject dyn) {
        Object executePerson = dyn.get("executeperson");
        if(executePerson != null){
            if (executePerson instanceof DynamicObject) {
                this.executePerson = ((DynamicObject) executePerson).getPkValue().toString();
            } else {
                this.executePerson = executePerson.toString();
            }
        }

        Object verifyPerson = dyn.get("verifyperson");
        if(verifyPerson != null) {
            if (verifyPerson instanceof DynamicObject) {
                this.verifyPerson = ((DynamicObject) verifyPerson).getPkValue().toString();
            } else {
                this.verifyPerson = verifyPerson.toString();
            }
        }
    }

    public void addSelected() {
        this.selected = true;
    }

    public DynamicObject getDyn() {
        return dyn;
    }

    public boolean isSelected() {
        return selected;
    }

    public ILocaleString getImplItemName() {
        return implItemName;
    }

    public Long getId() {
        return id;
    }

    public PlanBo getPlan() {
        return plan;
    }

    public void setPlan(PlanBo plan) {
        this.plan = plan;
    }

    public Boolean getSkip() {
        return skip;
    }

    public void setSkip(Boolean skip) {
        this.skip = skip;
    }

    /**
     * An entry without a linked item reports no init log.
     */
    public boolean hasInitLog() {
        if (implItem == null)
            return false;
        final String isInitLog = implItem.getString("isinitlog");
        return HRStringUtils.equals(isInitLog, "B");
    }

    public boolean isMandatory() {
        if (implItem == null)
            return false;
        return implItem.getBoolean("ismandatory");
    }

    public String execPersonIsEmpty() {
        // A skipped entry needs no executor, so it never yields this message.
        if (!skip && HRStringUtils.isEmpty(executePerson)) {
            // Names the item by its localized name, or by the row's itemname text when no item is
            // linked.
            return String.format(Locale.ROOT, PlanMsgEnum.PLAN_EXEC_PERSON_IS_EMPTY_MSG.get(),
                    plan.getName(), implItemName != null ? implItemName.getLocaleValue() : dyn.getLocaleString("itemname").getLocaleValue());
        }
        return "";
    }

    public String verifyPersonIsEmpty() {
        // A verifier is required only when the entry's data verification flag is set.
        if (dataVerify && HRStringUtils.isEmpty(verifyPerson)) {
            return String.format(Locale.ROOT, PlanMsgEnum.PLAN_VERIFY_PERSON_IS_EMPTY_MSG.get(),
                    plan.getName(), implItemName != null ? implItemName.getLocaleValue() : dyn.getLocaleString("itemname").getLocaleValue());
        }
        return "";
    }
}
