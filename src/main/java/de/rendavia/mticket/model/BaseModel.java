/*
 * toString emits the runtime subclass's non-transient fields as Gson JSON.
 */
package de.rendavia.mticket.model;

import com.google.gson.Gson;

public class BaseModel {

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this, this.getClass());
    }
}
