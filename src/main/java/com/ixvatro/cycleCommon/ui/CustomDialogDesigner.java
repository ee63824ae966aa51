package com.ixvatro.cycleCommon.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's dialog (layout custom_dialog): title and subtitle, message with an optional progress
 * indicator, then a content view, a list of items, an additional view, and a row of buttons. Tapped
 * list items and buttons go to their DialogInterface.OnClickListener with the dialog; they close
 * it themselves. Only the close button closes the dialog on its own. Built by the Builder.
 */
public class CustomDialogDesigner extends Dialog {

	private final List<TextView> listItems = new ArrayList<TextView>();

	private CustomDialogDesigner(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Replaces the icon of a list item.
	 * 
	 * @param position index of the item in the order it was added
	 * @param iconResId drawable, 0 for none
	 */
	public void updateListItem(int position, int iconResId) {
		listItems.get(position).setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
	}

	public static class Builder {

		private final Context context;
		private String title = null;
		private String subTitle = null;
		private String message = null;
		private boolean showProgress = false;
		private View contentView = null;
		private View additionalContentView = null;
		private final List<TextView> items = new ArrayList<TextView>();
		private final List<Boolean> itemSeparators = new ArrayList<Boolean>();
		private final List<Boolean> itemClickable = new ArrayList<Boolean>();
		private DialogInterface.OnClickListener itemListener = null;
		private String positiveText = null;
		private int positiveIcon = 0;
		private DialogInterface.OnClickListener positiveListener = null;
		private String negativeText = null;
		private DialogInterface.OnClickListener negativeListener = null;
		private String closeText = null;
		private DialogInterface.OnClickListener closeListener = null;

		public Builder(Context context) {
			this.context = context;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setTitle(int titleResId) {
			setTitle(context.getString(titleResId));
		}

		public void setSubTitle(String subTitle) {
			this.subTitle = subTitle;
		}

		public void setSubTitle(int subTitleResId) {
			setSubTitle(context.getString(subTitleResId));
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setMessage(int messageResId) {
			setMessage(context.getString(messageResId));
		}

		/**
		 * Shows an indeterminate progress indicator beside the message.
		 */
		public void setShowProgress(boolean showProgress) {
			this.showProgress = showProgress;
		}

		/**
		 * The main content, below the message.
		 */
		public void setContentView(View view) {
			this.contentView = view;
		}

		/**
		 * A view below the list items.
		 */
		public void setAdditionalContentView(View view) {
			this.additionalContentView = view;
		}

		public void addListItem(TextView item, boolean showSeparator) {
			addListItem(item, 0, showSeparator, true);
		}

		/**
		 * @param iconResId drawable at the item's left, 0 for none
		 * @param showSeparator whether a line follows the item
		 * @param clickable whether a tap goes to the list listener
		 */
		public void addListItem(TextView item, int iconResId, boolean showSeparator, boolean clickable) {
			if (iconResId != 0)
				item.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
			items.add(item);
			itemSeparators.add(showSeparator);
			itemClickable.add(clickable);
		}

		/**
		 * Hears taps on the list items; which is the item's index.
		 */
		public void setOnClickListener(DialogInterface.OnClickListener listener) {
			this.itemListener = listener;
		}

		public void setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
			setPositiveButton(textResId, 0, listener);
		}

		/**
		 * @param iconResId drawable at the button's left, 0 for none
		 */
		public void setPositiveButton(int textResId, int iconResId, DialogInterface.OnClickListener listener) {
			this.positiveText = context.getString(textResId);
			this.positiveIcon = iconResId;
			this.positiveListener = listener;
		}

		public void setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
			this.negativeText = context.getString(textResId);
			this.negativeListener = listener;
		}

		/**
		 * Adds a button that closes the dialog, after telling the close button listener; a content
		 * view's own dialog_close_button takes the text instead.
		 */
		public void setCloseButtonText(int textResId) {
			this.closeText = context.getString(textResId);
		}

		public void setOnCloseButtonListener(DialogInterface.OnClickListener listener) {
			this.closeListener = listener;
		}

		public CustomDialogDesigner create() {
			final CustomDialogDesigner dialog = new CustomDialogDesigner(context);
			View root = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);

			TextView titleView = (TextView) root.findViewById(R.id.title);
			if (title != null)
				titleView.setText(title);
			else
				titleView.setVisibility(View.GONE);
			LinearLayout rootLayout = (LinearLayout) root;
			if (subTitle != null) {
				TextView subTitleView = new TextView(context);
				subTitleView.setText(subTitle);
				int margin = (int) context.getResources().getDimension(R.dimen.container_margin);
				subTitleView.setPadding(margin, margin, margin, 0);
				rootLayout.addView(subTitleView, rootLayout.indexOfChild(titleView) + 1);
			}

			TextView messageView = (TextView) root.findViewById(R.id.message);
			if (message != null)
				messageView.setText(message);
			else if (!showProgress)
				messageView.setVisibility(View.GONE);

			LinearLayout content = (LinearLayout) root.findViewById(R.id.custom_dialog_content);
			if (showProgress)
				content.addView(new ProgressBar(context), new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			if (contentView != null)
				content.addView(contentView);
			for (int i = 0; i < items.size(); i++) {
				final int position = i;
				TextView item = items.get(i);
				int padding = (int) context.getResources().getDimension(R.dimen.container_margin);
				item.setPadding(padding, padding, padding, padding);
				if (itemClickable.get(i)) {
					item.setBackgroundResource(R.drawable.list_item_background);
					item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (itemListener != null)
								itemListener.onClick(dialog, position);
						}
					});
				}
				content.addView(item);
				dialog.listItems.add(item);
				if (itemSeparators.get(i)) {
					View separator = new View(context);
					separator.setBackgroundResource(R.color.divider);
					content.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				}
			}
			if (additionalContentView != null)
				content.addView(additionalContentView);

			LinearLayout buttons = (LinearLayout) root.findViewById(R.id.custom_dialog_buttons);
			if (negativeText != null)
				addButton(buttons, dialog, negativeText, 0, DialogInterface.BUTTON_NEGATIVE, negativeListener, false);
			if (positiveText != null)
				addButton(buttons, dialog, positiveText, positiveIcon, DialogInterface.BUTTON_POSITIVE, positiveListener, false);
			// A content view with its own close button keeps that one (its caller sets its listener).
			View ownCloseButton = contentView == null ? null : contentView.findViewById(R.id.dialog_close_button);
			if (closeText != null && ownCloseButton instanceof Button)
				((Button) ownCloseButton).setText(closeText);
			else if (closeText != null)
				addButton(buttons, dialog, closeText, 0, DialogInterface.BUTTON_NEUTRAL, closeListener, true);
			if (buttons.getChildCount() == 0)
				buttons.setVisibility(View.GONE);

			dialog.setContentView(root);
			return dialog;
		}

		private void addButton(LinearLayout buttons, final CustomDialogDesigner dialog, String text, int iconResId,
				final int which, final DialogInterface.OnClickListener listener, final boolean closes) {
			Button button = new Button(context);
			button.setText(text);
			button.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onClick(dialog, which);
					if (closes)
						dialog.dismiss();
				}
			});
			buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
