package kd.bos.dataentity.metadata;

/**
 * Stand-in for the hosting platform's entity metadata: here only the entity name.
 */
public interface IDataEntityType {

    String getName();
}
