/*
 * One show-name record (hies_fieldshowname): the name a template shows for a field or for an
 * attribute of a base-data field. A record is identified by template, related field and number,
 * so a new record and the stored one give the same unique key.
 */
package kd.hr.hpfs.common.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Built only through the builder or fromDynamicObject; toUniqueKey lets a caller match a new
 * record against a stored one before toDynamicObject writes it.
 */
public class FieldShowName {

    private String name;

    private String number;

    private String relFieldNumber;

    private Long relTplId;

    public static Builder builder() {
        return new Builder();
    }

    public static FieldShowName fromDynamicObject(DynamicObject dy) {
        return builder()
                .name(dy.getString("name"))
                .number(dy.getString("number"))
                .relFieldNumber(dy.getString("relfieldnumber"))
                .relTplId(dy.getLong("reltplid"))
                .build();
    }

    /**
     * isshow is always written as true, so every object this method builds is shown;
     * fromDynamicObject does not read isshow back.
     */
    public DynamicObject toDynamicObject(HRBaseServiceHelper helper) {
        DynamicObject dy = helper.generateEmptyDynamicObject();
        dy.set("number", number);
        dy.set("name", name);
        dy.set("relfieldnumber", relFieldNumber);
        dy.set("reltplid", relTplId);
        dy.set("isshow", Boolean.TRUE);
        return dy;
    }

    public String toUniqueKey() {
        // Null parts become 0 and "", so the key never contains "null"; template 12, field "name",
        // number "gender" gives "12|name|gender", and no template with no number gives "0|name|".
        // A null template and template 0 give the same key.
        return (relTplId == null ? 0L : relTplId) + "|" + nullToEmpty(relFieldNumber) + "|" + nullToEmpty(number);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    @Override
    public String toString() {
        return "FieldShowName{" + toUniqueKey() + ", name=" + name + "}";
    }

    /**
     * Every setter writes into one shared record, and build returns that same instance each time,
     * so setting a field after build changes a record already handed out.
     */
    public static class Builder {
        private final FieldShowName record = new FieldShowName();

        public Builder name(String name) {
            record.name = name;
            return this;
        }

        public Builder number(String number) {
            record.number = number;
            return this;
        }

        public Builder relFieldNumber(String relFieldNumber) {
            record.relFieldNumber = relFieldNumber;
            return this;
        }

        public Builder relTplId(Long relTplId) {
            record.relTplId = relTplId;
            return this;
        }

        public FieldShowName build() {
            return record;
        }
    }
}
