package de.rendavia.mticket.view.viewtype2;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rentero.mobile.android.mvv.R;

/**
 * This abstract class can be used to show ViewType custom ViewHolders in a dialog.
 *
 */
public abstract class ViewTypeCustomAlertDialog extends ViewTypeAlertDialog {
	private TextContainerViewHolder mCreatedDialogView;
	private LinearLayout mDialogView;
	private TextView mDialogError;
	private TextView mDialogDesc;
	
	public ViewTypeCustomAlertDialog(LayoutFieldView v, FieldType fieldType) {
		super(v, fieldType);
	}
	
	/**
	 * What a subclass supplies for the dialog body: a view holding text that can take focus and
	 * put its cursor at the end.
	 */
	public interface TextContainerViewHolder{
		void setText(String value);
		String getText();
		void setCursorToEnd();
		View getView();
	}

	@Override
    public AlertDialog getDialog() {
        return (AlertDialog) super.getDialog();
    }
	

	/**
	 * Built on the first call and then reused. Order: the wrapper, then the subclass view appended
	 * to it, then the error view. The description is filled and shown only when it is not blank.
	 */
	public View getDialogView() {
		if (mDialogView == null) {
			mDialogView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog_view_wrapper, getFieldView(), false);
			//must be saved
			mCreatedDialogView = createDialogView(getInflater());
			mDialogView.addView(mCreatedDialogView.getView());
			mDialogError = (TextView) mDialogView.findViewById(R.id.dialog_error);
			
			// A description of only whitespace is treated as absent.
			String desc = getFieldType().getModel().getDescription();
			if (desc != null && !"".equals(desc.trim())){
				mDialogDesc = (TextView) mDialogView.findViewById(R.id.dialog_desc);
				mDialogDesc.setText(desc);
				mDialogDesc.setVisibility(View.VISIBLE);
			}
			
		}
		return mDialogView;
	}
	
	@Override
	public void showDialog() {
		super.showDialog();
		// mCreatedDialogView must exist by now, or the calls below fail. Only a value that differs
		// from the content default is put into the text view.
		if (getValue() != null && !getValue().equals(getDefaultValueFromContent())) {
			mCreatedDialogView.setText(getValue());
		}
		//focus the dialog view and move the cursor to the end once the dialog is shown

        EosViewUtils.setKeyboardFocus(mCreatedDialogView.getView());

        // new Handler() binds to the calling thread's Looper, so showDialog has to run on a thread
        // that has one. A zero delay still defers the cursor move until after this method returns.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCreatedDialogView.setCursorToEnd();
            }
        }, 0);
    }


	
	/**
	 * setView builds the dialog view if it does not exist yet. Both buttons report to this field.
	 */
	@Override
    public AlertDialog createDialog(AlertDialog.Builder b) {
    	b.setView(getDialogView());
    	setPositiveButton(b);
    	setNegativeButton(b);
        return b.create();
    }


    protected void setNegativeButton(AlertDialog.Builder localBuilder) {
        localBuilder.setNegativeButton(R.string.dialog_cancel, this);
    }

    protected void setPositiveButton(AlertDialog.Builder builder) {
        builder.setPositiveButton(R.string.dialog_set, this);
    }
    
    /** Creates the dialog view first, if getDialogView() has not been called before */
    public TextContainerViewHolder getCreatedDialogView() {
    	if(mCreatedDialogView == null) getDialogView();
		return mCreatedDialogView;
	}

    /**
     * Also shows the error inside the dialog view, if getDialogView() has been called before.
     *
     * @param message
     */
    @Override
    public void setLocalValidationError(String message){
        if(mDialogError != null){
            mDialogError.setText(message);
            mDialogError.setVisibility(View.VISIBLE);
        }
        super.setLocalValidationError(message);
    }

    /**
     * Also hides the error inside the dialog view, if getDialogView() has been called before.
     */
    @Override
    public void resetError(){
        if(mDialogError != null) {
            mDialogError.setText(null);
            mDialogError.setVisibility(View.GONE);
        }
        super.resetError();
    }


    /**
     * Creates the view holder that is shown inside the dialog.
     * @param inflater
     * @return
     */
    public abstract TextContainerViewHolder createDialogView(LayoutInflater inflater);
}
