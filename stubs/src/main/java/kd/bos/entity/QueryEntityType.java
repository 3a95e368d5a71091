/*
 * Stand-in for the platform class kd.bos.entity.QueryEntityType, written from this project's callers.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

/** The type of a query entity: a main entity joined with other entities. */
public class QueryEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    private final MainEntityType mainEntityType;
    private final List<MainEntityType> joinEntityTypes = new ArrayList<>();

    public QueryEntityType(String name, MainEntityType mainEntityType, List<MainEntityType> joinEntityTypes) {
        super(name);
        this.mainEntityType = mainEntityType;
        if (joinEntityTypes != null) {
            this.joinEntityTypes.addAll(joinEntityTypes);
        }
    }

    /** The main entity the query starts from. */
    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    /** The entities joined to the main entity. */
    public List<MainEntityType> getAllJoinEntityType() {
        return new ArrayList<>(joinEntityTypes);
    }

    /** The number of the main entity the query starts from. */
    public String getEntityName() {
        return mainEntityType.getName();
    }

    /** The joins of the query, one per joined entity. */
    public List<kd.bos.entity.list.JoinEntity> getJoinEntitys() {
        List<kd.bos.entity.list.JoinEntity> joins = new ArrayList<>();
        for (MainEntityType joined : joinEntityTypes) {
            joins.add(new kd.bos.entity.list.JoinEntity(joined.getName()));
        }
        return joins;
    }
}
