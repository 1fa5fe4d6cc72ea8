// Stand-in of the platform interface kd.bos.dataentity.metadata.IDataEntityProperty: one property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();
}
