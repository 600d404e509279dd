package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the hosting platform's form data model: the form's data entity and its values.
 */
public interface IDataModel {

    Object getValue(String name);

    DynamicObject getDataEntity();
}
