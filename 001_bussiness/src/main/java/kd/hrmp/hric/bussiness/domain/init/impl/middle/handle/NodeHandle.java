package kd.hrmp.hric.bussiness.domain.init.impl.middle.handle;

import java.util.List;

/**
 * 节点处理服务
 *
 */
public interface NodeHandle {

    /**
     * 新增节点
     *
     * @param nodeList 节点id 集合
     * @return
     */
    NodeHandle addNode(List<String> nodeList);

    /**
     * 删除节点
     *
     * @param nodeList id 集合
     * @return
     */
    NodeHandle removeNode(List<String> nodeList);

    /**
     * 填补其他额外信息
     */
    default void addOtherInfo() {

    }
}
