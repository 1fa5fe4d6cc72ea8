// Stand-in of the platform class kd.bos.metadata.dao.MetadataDao: form metadata from the "form" sections of the metadata files.
package kd.bos.metadata.dao;

import kd.bos.metadata.form.FormMetadata;
import standin.Forms;

public class MetadataDao {

    /** The form id of an entity number, or null when it declares no form. */
    public static String getIdByNumber(String number, MetaCategory category) {
        Forms.Form form = Forms.byNumber(number);
        return form == null ? null : form.id;
    }

    /** The form metadata of a form id, or null. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Forms.Form form = Forms.byId(id);
        return form == null ? null : new FormMetadata(form);
    }
}
