/*
 * Carries the layout blocks of a customer-data response and lets Android pass it between
 * components as a Parcelable. The constructors copy a given list, rebuild one from a Parcel, or
 * start empty. writeToParcel and the Parcel constructor must keep the same layout: a count, then
 * each block in order.
 */
package de.rendavia.ticketkauf.customerdata;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.ArrayList;
import java.util.List;

public class CustomerDataGetResponse implements Parcelable {

	private List<BaseLayoutBlock> layout_blocks;

	public CustomerDataGetResponse(List<BaseLayoutBlock> layoutBlocks) {
		layout_blocks = new ArrayList<>();
		if (layoutBlocks != null) {
			layout_blocks.addAll(layoutBlocks);
		}
	}

	public CustomerDataGetResponse() {
		// The cast picks the list constructor, since a bare null would also match the Parcel one;
		// a null list leaves the blocks empty.
		this((List<BaseLayoutBlock>) null);
	}

	CustomerDataGetResponse(Parcel in) {
		int size = in.readInt();
		layout_blocks = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			layout_blocks.add(BaseLayoutBlock.CREATOR.createFromParcel(in));
		}
	}

	public List<BaseLayoutBlock> getLayoutBlocks() {
		return layout_blocks;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(layout_blocks.size());
		for (BaseLayoutBlock layoutBlock : layout_blocks) {
			layoutBlock.writeToParcel(dest, flags);
		}
	}

	public static final Creator<CustomerDataGetResponse> CREATOR = new Creator<CustomerDataGetResponse>() {

		@Override
		public CustomerDataGetResponse createFromParcel(Parcel source) {
			return new CustomerDataGetResponse(source);
		}

		@Override
		public CustomerDataGetResponse[] newArray(int size) {
			return new CustomerDataGetResponse[size];
		}
	};
}
