/*
 * Holds a template's id, its intermediate-table number and its tree entries, and reduces the
 * importable entries to an MD5 fingerprint.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.template.bo;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class InitTemplateBo {

    private Long id;

    private String midtableNumber;

    private List<InitTemplateEntryBo> entryList = Lists.newArrayList();

    public InitTemplateBo(DynamicObject dy) {
        this.id = dy.getLong("id");
        this.midtableNumber = dy.getString("intermediatetable");
        final DynamicObjectCollection coll = dy.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject entry : coll) {
            entryList.add(new InitTemplateEntryBo(entry));
        }
    }

    /**
     * Sorts entryList in place by alias number, so the hash does not depend on the order of
     * entries in the record. It then keeps only entries flagged for import and hashes their
     * toString forms, joined with commas, into 32 hex characters. Two templates with the same
     * importable entries give the same string, and entries not flagged for import do not change
     * it.
     */
    public String convertToString() {
        Collections.sort(entryList, (o1, o2) -> {
            final InitTemplateEntryBo e1 = o1;
            final InitTemplateEntryBo e2 = o2;
            return e1.getAliasNumber().compareTo(e2.getAliasNumber());
        });
        final List<InitTemplateEntryBo> entryBoList = entryList.stream().filter(InitTemplateEntryBo::isImpt).collect(Collectors.toList());
        return DigestUtils.md5Hex(StringUtils.join(entryBoList, ","));
    }

    public Long getId() {
        return id;
    }

    public String getMidtableNumber() {
        return midtableNumber;
    }
}
