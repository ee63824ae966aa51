package de.rendavia.ticketkauf.requestbody;

import com.google.gson.Gson;

/**
 * The EosRequestBody class is used as a basis for request body objects (e.g. PaymentMethodAddRequestBody).
 */
public abstract class EosRequestBody {

    /**
     * Instantiates a new EOS request body object.
     */
    public EosRequestBody () {

    }

    /**
     * Converts the request body instance into a String in JSON format and returns it.
     *
     * @return The request body instance in JSON format
     */
    public String toJson () {
        Gson gson = new Gson();
        // Passing getClass() makes Gson serialise the fields of the runtime subclass, not only
        // those of this abstract type.
        return gson.toJson(this, this.getClass());
    }

}
