/*
 * Maps each data-fix scene to its operation type and, through the wrapped DataFixEnum constant, to
 * the entry on the data-fix tool that holds the scene's data. Both public lookups go through
 * getByNumber, so a scene code that matches no constant, or null, gives null from either method.
 */
package kd.hrmp.hric.common;

/**
 * 数据修复场景操作枚举: 场景的操作类型(modify 修改 / delete 删除)及承载数据的分录
 */
public enum DataFixSceneEnum {

    /**
     * 修改生效日期
     */
    MODIFY_EFFECT_DATE(DataFixEnum.MODIFY_EFFECT_DATE, DataFixSceneEnum.OP_MODIFY),

    /**
     * 修改任职日期
     */
    MOD_OFFICE_DATE(DataFixEnum.MOD_OFFICE_DATE, DataFixSceneEnum.OP_MODIFY),

    /**
     * 修改劳动关系结束日期
     */
    MOD_LABRELA_END_DATE(DataFixEnum.MOD_LABRELA_END_DATE, DataFixSceneEnum.OP_MODIFY),

    /**
     * 修改任职开始日期
     */
    MOD_OFFICE_START_DATE(DataFixEnum.MOD_OFFICE_START_DATE, DataFixSceneEnum.OP_MODIFY),

    /**
     * 修改任职
     */
    MOD_OFFICE(DataFixEnum.MOD_OFFICE, DataFixSceneEnum.OP_MODIFY);

    /**
     * The constants above refer to this as DataFixSceneEnum.OP_MODIFY because a compile-time
     * constant read through the class name is inlined. Using the simple name before this
     * declaration would be an illegal forward reference.
     */
    private static final String OP_MODIFY = "modify";

    /**
     * Supplies both the scene code that getByNumber compares and the entry identifier returned by
     * getEntryIdentifyByNumber.
     */
    private final DataFixEnum scene;

    private final String opType;

    DataFixSceneEnum(DataFixEnum scene, String opType) {
        this.scene = scene;
        this.opType = opType;
    }

    /**
     * 根据场景编码获取操作类型
     *
     * @param sceneNumber 场景编码
     * @return modify 或 delete, 未知场景返回null
     */
    public static String getSceneOpTypeByNumber(String sceneNumber) {
        DataFixSceneEnum sceneEnum = getByNumber(sceneNumber);
        return sceneEnum == null ? null : sceneEnum.opType;
    }

    /**
     * 根据场景编码获取数据修复工具上的分录标识
     *
     * @param sceneNumber 场景编码
     * @return 分录标识, 未知场景返回null
     */
    public static String getEntryIdentifyByNumber(String sceneNumber) {
        DataFixSceneEnum sceneEnum = getByNumber(sceneNumber);
        return sceneEnum == null ? null : sceneEnum.scene.getEntry();
    }

    /**
     * Scans values() in declaration order and returns the first constant whose scene code equals
     * the argument. For example, "hric_datafix_003" finds MOD_LABRELA_END_DATE, which gives op
     * type modify and entry entryentity_d. Null never matches because String.equals(null) is
     * false.
     */
    private static DataFixSceneEnum getByNumber(String sceneNumber) {
        for (DataFixSceneEnum sceneEnum : values()) {
            if (sceneEnum.scene.getNumber().equals(sceneNumber)) {
                return sceneEnum;
            }
        }
        return null;
    }
}
