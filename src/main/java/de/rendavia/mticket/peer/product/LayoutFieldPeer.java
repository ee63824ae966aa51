/*
 * Converts layout fields between JSON, BaseLayoutField objects and rows of the layout_field table,
 * each row tied to one layout block. JSON input is mapped onto the object's fields by name through
 * reflection. The nested content map is stored as a JSON string and parsed back into a map when
 * read. The block id given at construction is both assigned to deserialized fields and used as the
 * filter in getAllLayoutFieldsByLayoutBlockId.
 */
package de.rendavia.mticket.peer.product;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.peer.BasePeer;
import de.rendavia.ticketkauf.helper.JsonConverter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayoutFieldPeer extends BasePeer<BaseLayoutField> {

    public static final String TABLE_NAME = "layout_field";
    public static final String PRIMARY_KEY = "layout_field_id";
    /**
     * Block that the fields belong to; it takes precedence over any block id found in the JSON.
     */
    protected int mLayoutBlockId;

    public enum Columns {
        LABEL("label"),
        NAME("name"),
        TYPE("type"),
        CONTENT("content"), //Json String
        LAYOUT_BLOCK("layout_block"),
        DESCRIPTION("description"),
        REQUEST_BLOCK("request_block");

        public String key;

        Columns(String key) {
            this.key = key;
        }
    }


    public LayoutFieldPeer(Context c, DatabaseProvider dbProvider, int layoutBlockId) {
        super(c, dbProvider);
        mLayoutBlockId = layoutBlockId;
    }


    @Override
    protected BaseLayoutField deserializeObject(JsonElement jsonElement) {

        JsonObject jObj = jsonElement.getAsJsonObject();
        BaseLayoutField field = new BaseLayoutField();

        // get all fields of result and init fields of BaseLayoutField
        Object obj;
        // Each JSON key is matched to the field of the same name declared on BaseLayoutField
        // itself, since getDeclaredField does not see inherited fields.
        for (Map.Entry<String, JsonElement> elem : jObj.entrySet()) {
            try {
                // For example, {"label":"Age","content":{"min":1},"foo":2} sets label to "Age" and
                // content to a map, while foo, having no such field, throws here and is dropped.
                Field classVariable = field.getClass().getDeclaredField(elem.getKey());

                // its not public, let's make it accessible
                if (!classVariable.isAccessible()) {
                    classVariable.setAccessible(true);
                }
                // A primitive is stored in its string form, so the number 5 becomes "5". If the
                // target field is not a String, set throws and the key is dropped.
                if (elem.getValue().isJsonPrimitive()) {    //something like string or int
                    obj = elem.getValue().getAsString();
                    classVariable.set(field, obj);
                } else if (elem.getValue().isJsonObject()) {  // json object like 'content'
                    HashMap<String, Object> hm = JsonConverter.toMap(elem.getValue().getAsJsonObject());
                    classVariable.set(field, hm);
                }
            } catch (Exception e) {
                // keys without a matching field are skipped
            }
        }

        // Set last so it overrides any layout block id taken from the JSON.
        field.setLayoutBlockId(mLayoutBlockId);

        return field;
    }


    @Override
    protected ContentValues getContentValuesFromObject(BaseLayoutField lf) {
        ContentValues contentVals = new ContentValues();

        contentVals.put(Columns.LABEL.key, lf.getLabel());
        contentVals.put(Columns.TYPE.key, lf.getType());
        contentVals.put(Columns.NAME.key, lf.getName());
        contentVals.put(Columns.LAYOUT_BLOCK.key, lf.getLayoutBlockId());
        contentVals.put(Columns.DESCRIPTION.key, lf.getDescription());
        contentVals.put(Columns.REQUEST_BLOCK.key, lf.getRequestBlock());

        Gson gson = new Gson();
        // The content must serialize to a JSON object. A null content or one that is not map-like
        // makes getAsJsonObject throw, and no values are returned.
        JsonObject content = gson.toJsonTree(lf.getContent()).getAsJsonObject();
        contentVals.put(Columns.CONTENT.key, content.toString());

        // A negative id leaves the key out, so the insert carries no explicit key.
        if (lf.getLayoutFieldId() >= 0) {
            contentVals.put(PRIMARY_KEY, lf.getLayoutFieldId());
        }

        return contentVals;
    }

    @Override
    protected BaseLayoutField getObjectFromCursor(Cursor c) {
        BaseLayoutField lf = new BaseLayoutField();

        lf.setLayoutFieldId(c.getInt(c.getColumnIndex(PRIMARY_KEY)));
        lf.setLayoutBlockId(c.getInt(c.getColumnIndex(Columns.LAYOUT_BLOCK.key)));
        lf.setLabel(c.getString(c.getColumnIndex(Columns.LABEL.key)));
        lf.setName(c.getString(c.getColumnIndex(Columns.NAME.key)));
        lf.setType(c.getString(c.getColumnIndex(Columns.TYPE.key)));
        lf.setDescription(c.getString(c.getColumnIndex(Columns.DESCRIPTION.key)));
        lf.setRequestBlock(c.getString(c.getColumnIndex(Columns.REQUEST_BLOCK.key)));

        String jsonContent = c.getString(c.getColumnIndex(Columns.CONTENT.key));
        JsonParser parser = new JsonParser();
        // The column must hold a JSON object string, the form getContentValuesFromObject writes.
        // The map is rebuilt with the same JsonConverter used on input.
        JsonObject jObj = parser.parse(jsonContent).getAsJsonObject();
        lf.setContent(JsonConverter.toMap(jObj));

        return lf;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getPrimaryKeyName() {
        return PRIMARY_KEY;
    }

    /**
     * Returns all layout fields by the layout block ID instantiated from the constructor.
     */
    public List<BaseLayoutField> getAllLayoutFieldsByLayoutBlockId() {
        ArrayList<BaseLayoutField> fields = new ArrayList<>();
        // Filters by the block id given to the constructor; the fields come back in no requested
        // order.
        Cursor c = mDatabase.query(TABLE_NAME, null, Columns.LAYOUT_BLOCK.key + "=?",
                new String[]{String.valueOf(mLayoutBlockId)}, null, null, null);

        while (c.moveToNext()) {
            BaseLayoutField lf = getObjectFromCursor(c);
            fields.add(lf);
        }

        c.close();
        return fields;
    }

}
