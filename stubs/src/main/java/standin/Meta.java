// Stand-in internals: reads the entity metadata files (metadata/*.json on the class path) once.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class Meta {

    /** Entity numbers whose rows are the declared entities themselves (String pk = entity number). */
    public static final List<String> ENTITY_OBJECTS = List.of("bos_entityobject", "bos_formmeta", "bos_entitymeta");

    private static volatile Map<String, EntityMeta> entities;

    private Meta() {
    }

    public static final class FieldMeta {
        public String name;
        public String type;
        public String refEntity;
        public String label;
        public String alias;
        public EntityMeta entry;
        public JSONObject raw;

        public boolean isRef() {
            return "ref".equals(type);
        }

        public boolean isMulRef() {
            return "mulref".equals(type);
        }

        public boolean isEntry() {
            return "entry".equals(type);
        }
    }

    public static final class EntityMeta {
        public String number;
        public String name;
        public String table;
        public String entryOf;
        public String parentField;
        public String inherit;
        public boolean stringPk;
        public EntityMeta parent;
        public JSONObject raw;
        public final Map<String, FieldMeta> fields = new LinkedHashMap<>();

        public FieldMeta field(String name) {
            return name == null ? null : fields.get(name.toLowerCase(Locale.ROOT));
        }

        public boolean isEntityObject() {
            return ENTITY_OBJECTS.contains(number);
        }

        /** Entity objects and entities declared with "pkType": "string" have String pks. */
        public boolean hasStringPk() {
            return stringPk || isEntityObject();
        }
    }

    public static Map<String, EntityMeta> all() {
        if (entities == null) {
            synchronized (Meta.class) {
                if (entities == null) {
                    entities = load();
                }
            }
        }
        return entities;
    }

    /** The entity, or null when no metadata declares it. */
    public static EntityMeta entity(String number) {
        return number == null ? null : all().get(number.toLowerCase(Locale.ROOT));
    }

    /** The entity, or an error naming it. */
    public static EntityMeta require(String number) {
        EntityMeta meta = entity(number);
        if (meta == null) {
            throw new IllegalArgumentException("stand-in: no metadata for entity '" + number + "'");
        }
        return meta;
    }

    private static Map<String, EntityMeta> load() {
        Map<String, EntityMeta> map = new LinkedHashMap<>();
        for (String objectEntity : ENTITY_OBJECTS) {
            EntityMeta meta = new EntityMeta();
            meta.number = objectEntity;
            meta.name = objectEntity;
            meta.table = objectEntity;
            for (String f : new String[]{"number", "name", "modeltype", "bizappid"}) {
                FieldMeta fm = new FieldMeta();
                fm.name = f;
                fm.type = "bizappid".equals(f) ? "ref" : "text";
                fm.refEntity = "bizappid".equals(f) ? "bos_devportal_bizapp" : null;
                fm.label = f;
                fm.alias = "f" + f;
                meta.fields.put(f, fm);
            }
            map.put(objectEntity, meta);
        }
        for (String text : readFiles()) {
            JSONObject json = JSON.parseObject(text);
            EntityMeta meta = entity(json, json.getString("number"));
            meta.name = json.getString("name") == null ? meta.number : json.getString("name");
            meta.table = json.getString("table") == null ? meta.number : json.getString("table").toLowerCase(Locale.ROOT);
            meta.entryOf = json.getString("entryOf");
            meta.parentField = json.getString("parentField");
            meta.inherit = json.getString("inherit");
            meta.stringPk = "string".equals(json.getString("pkType"));
            map.put(meta.number, meta);
        }
        return map;
    }

    private static EntityMeta entity(JSONObject json, String number) {
        EntityMeta meta = new EntityMeta();
        meta.number = number.toLowerCase(Locale.ROOT);
        meta.raw = json;
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                JSONObject f = fields.getJSONObject(key);
                FieldMeta fm = new FieldMeta();
                fm.name = key.toLowerCase(Locale.ROOT);
                fm.raw = f;
                fm.type = f.getString("type") == null ? "text" : f.getString("type");
                fm.refEntity = f.getString("entity");
                fm.label = f.getString("label") == null ? key : f.getString("label");
                boolean stored = !fm.isEntry() && !fm.isMulRef();
                fm.alias = f.containsKey("alias") ? f.getString("alias") : (stored ? "f" + fm.name : "");
                if (fm.isEntry()) {
                    fm.entry = entity(f, fm.name);
                    fm.entry.name = fm.label;
                    fm.entry.table = fm.name;
                    fm.entry.parent = meta;
                }
                meta.fields.put(fm.name, fm);
            }
        }
        return meta;
    }

    /** The files of every metadata folder on the class path (the tests' own too). */
    private static List<String> readFiles() {
        List<String> texts = new ArrayList<>();
        try {
            for (URL url : Collections.list(Meta.class.getClassLoader().getResources("metadata"))) {
                for (File file : new File(url.toURI()).listFiles((d, name) -> name.endsWith(".json"))) {
                    texts.add(Files.readString(file.toPath()));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("stand-in: cannot read the metadata", e);
        }
        return texts;
    }

    /** The row type of a multi-select field: fbasedataid, a reference to the selected entity. */
    public static EntityMeta mulRefRow(FieldMeta field, EntityMeta owner) {
        EntityMeta row = new EntityMeta();
        row.number = field.name;
        row.name = field.label;
        row.table = field.name;
        row.parent = owner;
        FieldMeta ref = new FieldMeta();
        ref.name = "fbasedataid";
        ref.type = "ref";
        ref.refEntity = field.refEntity;
        ref.label = field.label;
        ref.alias = "fbasedataid";
        row.fields.put(ref.name, ref);
        return row;
    }

    public static Collection<EntityMeta> entities() {
        return all().values();
    }
}
