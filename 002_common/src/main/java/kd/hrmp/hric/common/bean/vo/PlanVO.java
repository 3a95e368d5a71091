/*
 * Immutable pair of a plan's localized name and its code.
 */
package kd.hrmp.hric.common.bean.vo;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 计划的名称与编码
 */
public class PlanVO {

    private final ILocaleString name;

    private final String number;

    public PlanVO(ILocaleString name, String number) {
        this.name = name;
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
