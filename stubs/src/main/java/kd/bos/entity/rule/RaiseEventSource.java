/*
 * Stand-in for the platform class kd.bos.entity.rule.RaiseEventSource, written from this project's callers.
 */
package kd.bos.entity.rule;

import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;

/** What raised the rules: the event, the rows concerned and their entity type. */
public class RaiseEventSource {

    private final RaiseEventType eventType;
    private final List<RowDataEntity> rows;
    private final EntityType entityType;

    public RaiseEventSource(RaiseEventType eventType, List<RowDataEntity> rows, EntityType entityType) {
        this.eventType = eventType;
        this.rows = rows;
        this.entityType = entityType;
    }

    public List<RowDataEntity> getRows() {
        return rows;
    }
}
