package kd.bos.orm.store;

/**
 * Stand-in for the hosting platform's base-data reference: a stored property that points at a
 * record of another entity (entity name + id). Resolved lazily by DynamicObject.
 */
public final class Ref {
    private final String entity;
    private final Object id;

    public Ref(String entity, Object id) {
        this.entity = entity;
        this.id = id;
    }

    public String getEntity() {
        return entity;
    }

    public Object getId() {
        return id;
    }

    @Override
    public String toString() {
        return entity + "#" + id;
    }
}
