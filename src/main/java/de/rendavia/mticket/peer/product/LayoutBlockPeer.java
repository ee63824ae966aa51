/*
 * Loads and stores the layout blocks of one product; each block holds a headline, a hint text and
 * a list of layout fields. Reading a block also queries its fields through a LayoutFieldPeer keyed
 * by the block id. Deserializing a block from JSON first writes a placeholder row, so Gson can
 * give the nested fields the block's id while it builds them.
 */
package de.rendavia.mticket.peer.product;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.peer.BasePeer;

import java.util.ArrayList;
import java.util.List;

public class LayoutBlockPeer extends BasePeer<BaseLayoutBlock> {

    public static final String TABLE_NAME = "layout_block";
    public static final String PRIMARY_KEY = "layout_block_id";
    /**
     * Product that every block of this peer belongs to. It is set on deserialized blocks and used
     * as the filter in getAllLayoutBlocksByProductId.
     */
    protected int mProductId;

    public enum Columns {

        HEADLINE("headline"),
        HINT_TEXT("hint_text"),
        PRODUCT("product");

        public String key;

        Columns(String key) {
            this.key = key;
        }
    }


    public LayoutBlockPeer(Context c, DatabaseProvider dbProvider, int productId) {
        super(c, dbProvider);
        mProductId = productId;
    }

    @Override
    protected BaseLayoutBlock deserializeObject(JsonElement jsonElement) {
        // save an empty block first to get the block id for the nested fields
        BaseLayoutBlock layoutblock = new BaseLayoutBlock();
        layoutblock.setProductId(mProductId);
        // save returns the id as a String. The placeholder row holds only the product until a
        // later save of the returned block, which now carries this id.
        int blockId = Integer.parseInt(save(layoutblock));

        LayoutFieldPeer lfController = new LayoutFieldPeer(mContext, mDatabaseProvider, blockId);

        // build gson with the field deserializer
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Every nested BaseLayoutField is handed to lfController, which was built with blockId.
        gsonBuilder.registerTypeAdapter(BaseLayoutField.class, lfController);
        // Replaces this peer's shared gson field, so the adapter from the latest call remains for
        // any later use of gson.
        gson = gsonBuilder.create();

        // deserialize
        BaseLayoutBlock filledBlock = gson.fromJson(jsonElement, BaseLayoutBlock.class);
        // Overwrites whatever the JSON held, so the block always points at this product and at the
        // placeholder row.
        filledBlock.setProductId(mProductId);
        filledBlock.setLayoutBlockId(blockId);
        filledBlock.updateBlockReferenceInFields();
        return filledBlock;
    }

    @Override
    protected ContentValues getContentValuesFromObject(BaseLayoutBlock lb) {
        ContentValues contentVals = new ContentValues();

        contentVals.put(Columns.HEADLINE.key, lb.getHeadline());
        contentVals.put(Columns.HINT_TEXT.key, lb.getHintText());
        contentVals.put(Columns.PRODUCT.key, lb.getProductId());

        if (lb.getLayoutBlockId() >= 0) {
            contentVals.put(PRIMARY_KEY, lb.getLayoutBlockId());
        }

        return contentVals;
    }

    @Override
    protected BaseLayoutBlock getObjectFromCursor(Cursor c) {
        BaseLayoutBlock lb = new BaseLayoutBlock();
        lb.setLayoutBlockId(c.getInt(c.getColumnIndex(PRIMARY_KEY)));
        lb.setHeadline(c.getString(c.getColumnIndex(Columns.HEADLINE.key)));
        lb.setHintText(c.getString(c.getColumnIndex(Columns.HINT_TEXT.key)));
        lb.setProductId(c.getInt(c.getColumnIndex(Columns.PRODUCT.key)));

        //retrieve the LayoutField for this LayoutBlock
        LayoutFieldPeer lfAdap = new LayoutFieldPeer(mContext, mDatabaseProvider, lb.getLayoutBlockId());
        lb.setFields(lfAdap.getAllLayoutFieldsByLayoutBlockId());
        lb.updateBlockReferenceInFields();

        return lb;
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
     * Get all Layoutblocks by the assigned product ID
     */
    public List<BaseLayoutBlock> getAllLayoutBlocksByProductId() {
        ArrayList<BaseLayoutBlock> blocks = new ArrayList<>();
        // Filters by the product id given to the constructor, not by an argument.
        Cursor c = mDatabase.query(TABLE_NAME, null, Columns.PRODUCT.key + " = ?",
                new String[]{String.valueOf(mProductId)}, null, null, null);

        while (c.moveToNext()) {
            BaseLayoutBlock lb = getObjectFromCursor(c);
            blocks.add(lb);
        }

        c.close();
        return blocks;
    }

}
