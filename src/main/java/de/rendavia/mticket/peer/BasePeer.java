/*
 * Base for peers that turn a JSON element into a model object and store it in one step. Gson calls
 * deserialize, which wraps the subclass's deserializeObject and the inherited save in one database
 * transaction.
 */
package de.rendavia.mticket.peer;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SQLitePeer;

import java.lang.reflect.Type;

abstract public class BasePeer<T> extends SQLitePeer<T> implements JsonDeserializer<T> {
    protected Gson gson = new Gson();

    public BasePeer(Context c, DatabaseProvider dbProvider){
        super(c, dbProvider);
    }

    @Override
    public T deserialize(JsonElement jsonElement, Type type,
                         JsonDeserializationContext context) throws JsonParseException {
        // Parsing and saving share one transaction, which is marked successful only when both
        // finish without an exception.
        mDatabase.beginTransaction();
        T obj = null;
        try{
            obj = deserializeObject(jsonElement);
            save(obj);
            mDatabase.setTransactionSuccessful();
        }catch(Exception e){
            LogCat.e(getClass().getSimpleName(), "Exception on deserialize: "+e.getMessage());
        }finally{
            mDatabase.endTransaction();
        }

        return obj;
    }

    protected abstract T deserializeObject(JsonElement jsonElement);
}
