// Stand-in of the platform class kd.bos.entity.datamodel.IDataModel: the data of a form page (standin.FormView holds it in memory).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    /** The page's main object. */
    DynamicObject getDataEntity();

    /** The live rows of an entry; for a sub-entry, those under its parent entry's current row. */
    DynamicObjectCollection getEntryEntity(String entryKey);

    /** Removes every row of the entry. */
    void deleteEntryData(String entryKey);

    /** The current row of the entry, -1 when none. */
    int getEntryCurrentRowIndex(String entryKey);
}
