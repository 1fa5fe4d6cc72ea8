// Stand-in of the platform class kd.bos.metadata.dao.MetadataDao: form metadata ids from the "form" sections of the metadata files.
package kd.bos.metadata.dao;

import standin.Meta;

public class MetadataDao {

    /** The form id of an entity number ("form.id", default the number), or null when it declares no form. */
    public static String getIdByNumber(String number, MetaCategory category) {
        Meta.EntityMeta meta = Meta.entity(number);
        if (meta == null || meta.raw == null || meta.raw.getJSONObject("form") == null) {
            return null;
        }
        String id = meta.raw.getJSONObject("form").getString("id");
        return id == null ? meta.number : id;
    }
}
