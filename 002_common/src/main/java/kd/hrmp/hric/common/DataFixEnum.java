package kd.hrmp.hric.common;

/**
 * 数据修复(hric_datafixtool)场景枚举: 场景编码与数据修复工具上承载该场景数据的分录
 * 分录字段按分录以 a_..g_ 为前缀; 场景编码与分录标识为选定值(源码中无依据)
 */
public enum DataFixEnum {

    /**
     * 修改生效日期(基本信息分录, b_ 字段)
     */
    MODIFY_EFFECT_DATE("hric_datafix_001", "entryentity_b"),

    /**
     * 修改任职日期(c_ 字段, 含用户字段 c_user)
     */
    MOD_OFFICE_DATE("hric_datafix_002", "entryentity_c"),

    /**
     * 修改劳动关系结束日期(d_ 字段, 含用户字段 d_user)
     */
    MOD_LABRELA_END_DATE("hric_datafix_003", "entryentity_d"),

    /**
     * 修改任职开始日期(e_ 字段, 含用户字段 e_user)
     */
    MOD_OFFICE_START_DATE("hric_datafix_004", "entryentity_e"),

    /**
     * 修改任职(g_ 字段, 含用户字段 g_user)
     */
    MOD_OFFICE("hric_datafix_005", "entryentity_g");

    private final String number;

    private final String entry;

    DataFixEnum(String number, String entry) {
        this.number = number;
        this.entry = entry;
    }

    /**
     * 获取数据修复场景编码
     *
     * @return 场景编码
     */
    public String getNumber() {
        return number;
    }

    /**
     * 获取场景对应的数据修复工具分录标识
     *
     * @return 分录标识
     */
    public String getEntry() {
        return entry;
    }

    /**
     * 根据场景编码获取分录标识
     *
     * @param sceneNumber 场景编码
     * @return 分录标识, 未知场景返回null
     */
    public static String getEntryByNumber(String sceneNumber) {
        for (DataFixEnum dataFixEnum : values()) {
            if (dataFixEnum.number.equals(sceneNumber)) {
                return dataFixEnum.entry;
            }
        }
        return null;
    }
}
