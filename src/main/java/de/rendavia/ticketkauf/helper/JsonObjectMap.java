/*
 * Wraps a Gson JsonObject as a live Map<String, Object>. Writes convert Java values through
 * toJsonElement and store them in the wrapped object, and reads convert back through
 * fromJsonElement. A nested object is returned as a new JsonObjectMap over the same nested
 * JsonObject, so changes to it reach the parent. Arrays come back as new ArrayLists whose edits
 * are not written back. entrySet, keySet and values build new collections from the current members
 * on each call.
 */
package de.rendavia.ticketkauf.helper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents a JsonObject as a Map<String , Object>. You can then update the underlying JsonObject with
 * map-like methods and evaluate the present structure with invocations from Set and List. No manual cast required,
 * except for Object -> String, -> Boolean, -> Number; that are quite straight.
 */
public class JsonObjectMap implements Map<String, Object>
{
    /**
     * Snapshot set of JsonEntry wrappers. Adding to it or removing from it does not change the
     * JsonObject, but setValue on an entry is passed to the underlying Gson entry.
     */
    public static class JsonEntrySet extends HashSet<Map.Entry<String, Object>>
    {
        private static final long serialVersionUID = 3320734207899273327L;

        public JsonEntrySet(Collection<Entry<String, JsonElement>> entrySet)
        {
            super();
            fillEntries(entrySet);
        }

        public void fillEntries(Collection<Entry<String, JsonElement>> entrySet)
        {
            this.clear();
            for (Entry<String, JsonElement> elem : entrySet)
            {
                add(new JsonEntry(elem));
            }
        }
    }

    static class JsonEntry implements Map.Entry<String, Object>
    {
        private final Entry<String, JsonElement> entry;

        public JsonEntry(Entry<String, JsonElement> entry)
        {
            this.entry = entry;
        }

        public String rawKey()
        {
            return entry.getKey();
        }

        @Override
        public String getKey()
        {
            return rawKey();
        }

        @Override
        public Object getValue()
        {
            return fromJsonElement(entry.getValue());
        }

        @Override
        public Object setValue(Object object)
        {
            // Returns whatever the wrapped Gson entry returns, which is a JsonElement, not a
            // converted value.
            return entry.setValue(toJsonElement(object));
        }

    }

    private JsonObject jsonObject;

    @Override
    public Object put(String key, Object value)
    {
        return putValue(key, value);
    }

    public JsonObjectMap(JsonObject obj)
    {
        jsonObject = obj;
    }

    @Override
    public boolean containsKey(Object key)
    {
        // A null key throws NullPointerException from toString. Any other key is matched by its
        // string form.
        return jsonObject.has(key.toString());
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet()
    {
        return new JsonEntrySet(jsonObject.entrySet());
    }

    @Override
    public boolean containsValue(Object value)
    {
        for (Entry<String, Object> entry : entrySet())
        {
            // Compares converted values, so a JSON number 5 matches Integer 5 but not Long 5L.
            if (entry.getValue() == null ? value == null : entry.getValue().equals(value))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear()
    {
        // keySet returns a separate HashSet, so removing members from the JsonObject does not
        // disturb this loop.
        for (String key : keySet())
        {
            jsonObject.remove(key);
        }
    }

    @Override
    public Object get(Object key)
    {
        // containsKey guards the lookup because fromJsonElement needs a non-null element. An
        // absent key and a JSON null both give null.
        return containsKey(key) ? fromJsonElement(jsonObject.get(key.toString())) : null;
    }

    @Override
    public boolean isEmpty()
    {
        return size() == 0;
    }

    @Override
    public Set<String> keySet()
    {
        HashSet<String> set = new HashSet<String>();
        for (Entry<String, Object> entry : entrySet())
        {
            set.add(entry.getKey());
        }
        return set;
    }

    public Object putValue(String key, Object value)
    {
        // JsonObject.add replaces any existing member with that key. A value toJsonElement cannot
        // convert gives null, which Gson stores as JSON null.
        jsonObject.add(key, toJsonElement(value));
        // Returns the argument itself, so put also hands back the new value.
        return value;
    }

    @Override
    public void putAll(Map map)
    {
        for (Entry<? extends String, ? extends Object> entry : ((Map<? extends String, ? extends Object>) map).entrySet())
        {
            putValue(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Object remove(Object key)
    {
        // Returns the removed JsonElement unconverted, or null when the key was absent.
        return jsonObject.remove(key.toString());
    }

    @Override
    public int size()
    {
        return jsonObject.entrySet().size();
    }

    @Override
    public Collection<Object> values()
    {
        LinkedList<Object> list = new LinkedList<Object>();
        for (Entry<String, Object> entry : entrySet())
        {
            list.add(entry.getValue());
        }
        return list;
    }

    private static final JsonElement toJsonElement(Object json)
    {
        JsonElement elem = null;
        // Numbers, Booleans, Characters and Strings become primitives. Lists become arrays, and
        // Maps become objects named by each key's toString, with elements converted recursively.
        // null and any other type yield null.
        if (json instanceof Number)
        {
            elem = new JsonPrimitive((Number) json);
        }
        else if (json instanceof Boolean)
        {
            elem = new JsonPrimitive((Boolean) json);
        }
        else if (json instanceof Character)
        {
            elem = new JsonPrimitive((Character) json);
        }
        else if (json instanceof String)
        {
            elem = new JsonPrimitive((String) json);
        }
        else if (json instanceof List)
        {
            JsonArray jsonArr = new JsonArray();
            for (Object o : ((List<?>) json))
            {
                jsonArr.add(toJsonElement(o));
            }
            elem = jsonArr;
        }
        else if (json instanceof Map)
        {
            JsonObject jsonObj = new JsonObject();
            Map<?, ?> objMap = (Map<?, ?>) json;
            for (Entry<?, ?> entry : objMap.entrySet())
            {
                jsonObj.add(entry.getKey().toString(), toJsonElement(entry.getValue()));
            }
            elem = jsonObj;
        }
        return elem;
    }

    private static final Object fromJsonElement(JsonElement elem)
    {
        Object o = null;
        // A Java null would throw here. Callers pass only elements taken from an existing member
        // or array.
        if (elem.isJsonNull())
        {
            o = null;
        }
        else if (elem.isJsonPrimitive())
        {
            JsonPrimitive prim = elem.getAsJsonPrimitive();
            if (prim.isBoolean())
            {
                o = prim.getAsBoolean();
            }
            else if (prim.isString())
            {
                o = prim.getAsString();
            }
            else if (prim.isNumber())
            {
                o = JsonConverter.toNumber(prim);
            }
        }
        else if (elem.isJsonObject())
        {
            // Wraps rather than copies, so writes through the returned map change this nested JSON
            // object.
            o = new JsonObjectMap(elem.getAsJsonObject());
        }
        else if (elem.isJsonArray())
        {
            // Arrays are copied into a new list, so changing the list leaves the JSON array
            // unchanged.
            List<Object> list = new ArrayList<Object>();
            for (JsonElement jsonElem : elem.getAsJsonArray())
            {
                list.add(fromJsonElement(jsonElem));
            }
            o = list;
        }
        return o;
    }

    @Override
    public String toString()
    {
        return jsonObject.toString();
    }
}
