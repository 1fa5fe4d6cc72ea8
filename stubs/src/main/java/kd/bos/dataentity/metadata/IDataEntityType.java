// Stand-in of the platform interface kd.bos.dataentity.metadata.IDataEntityType: an entity type and its properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    DataEntityPropertyCollection getProperties();
}
