/*
 * Wraps a plan record and its implementation-item entries so a caller can mark chosen rows and
 * then ask for validation messages. The constructor copies the number, name, plan person and first
 * structure segment, and builds one PlanImplItemBo per entry, each holding a reference back to
 * this plan. init must run before the validate methods, because they only look at items flagged
 * through addSelected. Each check returns an empty string when nothing is wrong, and otherwise
 * returns messages separated by newlines.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.plan;

import com.google.common.base.Splitter;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.common.constants.msg.PlanMsgEnum;

import org.apache.commons.lang3.tuple.ImmutableTriple;

public class PlanBo {

    private String number;

    private String name;

    private String planPerson;

    private String masterPlanStructNumber;

    private DynamicObject planDyn;

    private List<PlanImplItemBo> implItemBoList;

    public PlanBo(DynamicObject planDyn) {
        this.planDyn = planDyn;
        this.number = planDyn.getString("number");
        this.name = planDyn.getLocaleString("name").getLocaleValue();

        // The plan person may come as a referenced record, whose primary key is kept, or as a
        // plain value, which is kept as text. When it is absent the field stays null and
        // planPersonIsEmpty reports it.
        final Object planPersonObj = planDyn.get("planperson");
        if (planPersonObj != null) {
            if (planPersonObj instanceof DynamicObject) {
                planPerson = ((DynamicObject) planPersonObj).getPkValue().toString();
            } else {
                planPerson = planPersonObj.toString();
            }
        }

        // Keeps the trimmed text before the first '!', so "A01 ! B02" gives "A01", and a value
        // without '!' is kept whole.
        this.masterPlanStructNumber = Splitter.on("!").trimResults().splitToList(planDyn.getString("structnumber")).get(0);
        this.implItemBoList = planDyn.getDynamicObjectCollection("itementryentity").stream().map(it -> new PlanImplItemBo(it, this))
                .collect(Collectors.toList());
    }

    /**
     * Row indexes follow the entry order of itementryentity; an index outside the list makes
     * List.get throw IndexOutOfBoundsException.
     */
    public void init(int[] selectRows) {
        Arrays.stream(selectRows).forEach(rowIndex -> implItemBoList.get(rowIndex).addSelected());
    }

    /**
     * True when every selected item has an init log, and also when no item is selected, since
     * allMatch on an empty stream is true.
     */
    public boolean validateAllImplItemInit() {
        return implItemBoList.stream().filter(PlanImplItemBo::isSelected).allMatch(PlanImplItemBo::hasInitLog);
    }

    public String isMandatoryValidate() {
        final StringBuilder msgBuilder = new StringBuilder();
        implItemBoList.stream()
                .filter(PlanImplItemBo::isSelected)
                .filter(implItemBo -> !implItemBo.hasInitLog())
                .filter(PlanImplItemBo::isMandatory)
                .forEach(implItemBo ->
                        msgBuilder.append(String.format(Locale.ROOT, PlanMsgEnum.SKIP_STRONG_MSG.getMsg(), implItemBo.getImplItemName().getLocaleValue())).append("\n"));
        return msgBuilder.toString();
    }

    /**
     * Each triple is read as (item id, name, other item id). For a selected, uninitialised,
     * optional item, the triples whose left id matches it are scanned in order. A message is added
     * for each right id not among the selected items, until one that is selected is found; there,
     * return leaves the lambda for that item only. For example, item 5 with triples (5,"X",7) and
     * (5,"Y",9) and selected ids [5,9] yields one message naming X.
     */
    public String dependentValidate(List<ImmutableTriple<Long, String, Long>> implItemIdTriple) {
        final StringBuilder msgBuilder = new StringBuilder();
        final List<Long> currSelectEntryImplItemIdList = getSelectEntry();
        implItemBoList.stream()
                .filter(PlanImplItemBo::isSelected)
                .filter(implItemBo -> !implItemBo.hasInitLog())
                .filter(implItemBo -> !implItemBo.isMandatory())
                .forEach(implItemBo -> {
                    for (ImmutableTriple<Long, String, Long> triple : implItemIdTriple) {
                        final Long preId = triple.getLeft();
                        final String ImplItemName = triple.getMiddle();
                        final Long entryImplItemId = triple.getRight();
                        if (preId.longValue() == implItemBo.getId().longValue()) {
                            if (currSelectEntryImplItemIdList.contains(entryImplItemId)) {
                                return;
                            } else {
                                msgBuilder.append(String.format(Locale.ROOT, PlanMsgEnum.SKIP_WEAK_MSG.getMsg(), implItemBo.getImplItemName().getLocaleValue(), ImplItemName)).append("\n");
                            }
                        }
                    }
                });
        return msgBuilder.toString();
    }

    private List<Long> getSelectEntry() {
        return implItemBoList.stream()
                .filter(impl -> impl.isSelected())
                .map(impl -> impl.getId())
                .collect(Collectors.toList());
    }

    /**
     * Each empty check names the plan by the other field, since the missing one cannot identify
     * it.
     */
    public String numbersIsEmpty() {
        if (HRStringUtils.isEmpty(number)) {
            return String.format(Locale.ROOT, PlanMsgEnum.PLAN_NUMBER_IS_EMPTY_MSG.get(), name);
        }
        return "";
    }

    public String nameIsEmpty() {
        if (HRStringUtils.isEmpty(name)) {
            return String.format(Locale.ROOT, PlanMsgEnum.PLAN_NAME_IS_EMPTY_MSG.get(), number);
        }
        return "";
    }

    public String planPersonIsEmpty() {
        if (HRStringUtils.isEmpty(planPerson)) {
            return String.format(Locale.ROOT, PlanMsgEnum.PLAN_PERSON_IS_EMPTY_MSG.get(), name);
        }
        return "";
    }

    public String getMasterPlanStructNumber() {
        return masterPlanStructNumber;
    }

    public List<PlanImplItemBo> getImplItemBoList() {
        return implItemBoList;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setMasterPlanStructNumber(String masterPlanStructNumber) {
        this.masterPlanStructNumber = masterPlanStructNumber;
    }

    public DynamicObject getPlanDyn() {
        return planDyn;
    }

    public void setPlanDyn(DynamicObject planDyn) {
        this.planDyn = planDyn;
    }

    public void setImplItemBoList(List<PlanImplItemBo> implItemBoList) {
        this.implItemBoList = implItemBoList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


}
