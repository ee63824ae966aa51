package de.rendavia.mticket.view;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.model.product.BaseFavorite;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The summary of a product configuration: the product's name and the shown values of its fields in
 * form order, keyed by their labels. A value is a text or, for the fields of a sub product, a map of
 * the same kind.
 */
public class SummaryResult implements Parcelable {

    private static final Gson GSON = new Gson();

    private final String productName;
    private final LinkedHashMap<String, Object> values;

    public SummaryResult(String productName, LinkedHashMap<String, Object> values) {
        this.productName = productName;
        this.values = values != null ? values : new LinkedHashMap<String, Object>();
    }

    /** The summary stored with a favorite; without one, an empty summary. */
    public static SummaryResult fromBaseFavorite(BaseFavorite favorite) {
        String json = favorite.getFavoriteJsonFieldSummary();
        return new SummaryResult(null, json == null ? null : parseValues(json));
    }

    private static LinkedHashMap<String, Object> parseValues(String json) {
        return GSON.fromJson(json, new TypeToken<LinkedHashMap<String, Object>>() {
        }.getType());
    }

    public String getProductName() {
        return productName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public JsonObject toJsonObject() {
        return GSON.toJsonTree(values).getAsJsonObject();
    }

    /** The values as "label: value" lines, nested summaries in place. */
    public String getSummaryString() {
        StringBuilder sb = new StringBuilder();
        appendLines(sb, values);
        return sb.toString();
    }

    private static void appendLines(StringBuilder sb, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue() instanceof Map) {
                appendLines(sb, (Map<?, ?>) entry.getValue());
            } else {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(entry.getKey()).append(": ").append(entry.getValue());
            }
        }
    }

    @Override
    public String toString() {
        return getSummaryString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(productName);
        out.writeString(toJsonObject().toString());
    }

    public static final Parcelable.Creator<SummaryResult> CREATOR = new Parcelable.Creator<SummaryResult>() {
        public SummaryResult createFromParcel(Parcel in) {
            return new SummaryResult(in.readString(), parseValues(in.readString()));
        }

        public SummaryResult[] newArray(int size) {
            return new SummaryResult[size];
        }
    };
}
