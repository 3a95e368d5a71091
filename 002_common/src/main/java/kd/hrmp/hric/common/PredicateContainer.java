package kd.hrmp.hric.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * 断言容器: 收集多个断言, 判断目标对象是否全部满足
 *
 * @param <T> 被判断的对象类型
 */
public class PredicateContainer<T> {

    private final List<Predicate<T>> predicateList = new ArrayList<>(10);

    private PredicateContainer() {
    }

    /**
     * 获取一个空的断言容器
     *
     * @param <T> 被判断的对象类型
     * @return 断言容器
     */
    public static <T> PredicateContainer<T> getInstance() {
        return new PredicateContainer<>();
    }

    /**
     * 追加一个断言
     *
     * @param predicate 断言
     * @return 当前容器
     */
    public PredicateContainer<T> append(Predicate<T> predicate) {
        predicateList.add(predicate);
        return this;
    }

    /**
     * 以给定的断言替换容器中的断言(复制一份, 不修改传入的集合)
     *
     * @param predicates 断言集合
     */
    public void setPredicateList(List<Predicate<T>> predicates) {
        predicateList.clear();
        if (predicates != null) {
            predicateList.addAll(predicates);
        }
    }

    /**
     * 按追加顺序依次判断, 遇到不满足的断言即返回
     *
     * @param target 被判断的对象
     * @return 全部满足(或没有断言)时返回true
     */
    public boolean allMatch(T target) {
        for (Predicate<T> predicate : predicateList) {
            if (!predicate.test(target)) {
                return false;
            }
        }
        return true;
    }
}
