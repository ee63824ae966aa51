/*
 * Turns a JSON element into a BaseLayoutBlock by handing it to a private Gson whose
 * BaseLayoutField values go through BaseLayoutFieldDeserializer. It then calls setSelfInFields on
 * the parsed block. deserialize only forwards to deserializeBlock, and neither uses the type or
 * context arguments.
 */
package de.rendavia.ticketkauf.productlist.view;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;

import java.lang.reflect.Type;

/**
 * Deserializer for BaseLayoutBlock objects.
 */
public class BaseLayoutBlockDeserializer implements JsonDeserializer<BaseLayoutBlock> {

    /**
     * A separate Gson is used instead of the passed context, so parsing the block does not call
     * this deserializer again for the same block.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(BaseLayoutField.class, new BaseLayoutFieldDeserializer()).create();

    @Override
    public BaseLayoutBlock deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        return deserializeBlock(json, typeOfT, jsonDeserializationContext);
    }

    public BaseLayoutBlock deserializeBlock(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        BaseLayoutBlock block = this.gson.fromJson(json, BaseLayoutBlock.class);
        // This step must come after fromJson, once the block's fields exist.
        block.setSelfInFields();
        return block;
    }
}
