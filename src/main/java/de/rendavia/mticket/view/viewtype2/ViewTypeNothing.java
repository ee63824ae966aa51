package de.rendavia.mticket.view.viewtype2;

import android.view.LayoutInflater;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fieldtype.FieldType;

/**
 * Field type without a view, value, error display or request content.
 */
public class ViewTypeNothing extends ViewType {

	public ViewTypeNothing(LayoutFieldView layoutFieldView, FieldType fieldType) {
		super(layoutFieldView, fieldType);
	}

	@Override
	protected void setDefaultValueInView(String value) {
		// View does not display values
	}

	@Override
	protected void setDefaultValueInModel(String value) {
		// Model does not store values
	}

	@Override
	protected ViewTypeViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField model) {
		return null;
	}

	@Override
	public JsonObject getJsonValue(JsonObject requestBlock, boolean ignoreError) {
		// The request block passes through unchanged.
		return requestBlock;
	}

	@Override
	public String getValue() {
		// Always "", never null.
		return "";
	}

	@Override
	public void setError(String remoteError) {
		//Nothing: The Errors simply are not shown
	}

	@Override
	public void setValue(String msg) {
		//Nothing: No Values are stored in this ViewType:
	}

	@Override
	protected void onViewClick(ViewTypeViewHolder v) {
		// not required
	}

	@Override
	public void onUpdateValueInView(ViewTypeViewHolder holder, String updatedValue, int state) {
        // Not applicable
	}

}
