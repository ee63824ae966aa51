/*
 * Shows and drives the local storage state of one cycle path: save, saving with a percentage,
 * delete, deleting, error and save-later. setCyclePath supplies the app that both attach and
 * detach use, so it must be called before the view is attached. On attach the button registers
 * with the app as a download listener and takes its state from the returned map of running
 * downloads, or else from the path's stored status via initState. Download, removal and storage
 * callbacks change the display only through setState, and clicked() acts on whatever state was
 * last applied.
 */
package com.ixvatro.cycleCommon.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Toast;

import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.ui.dialogs.CyclePathSaveDialog;
import com.ixvatro.cycleCommon.util.storage.CyclePathDownloader;
import com.ixvatro.cycleCommon.util.storage.CyclePathRemover;
import com.ixvatro.cycleCommon.util.storage.CyclePathSaver;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.Map;

import org.acra.ErrorReporter;

public class DownloadButton extends Button implements CyclePathDownloader.CyclePathDownloadListener, IGenericProgressListener
{
	/**
	 * Written only inside the runnable posted by setState, so it changes after the posted update
	 * runs, not when setState is called.
	 */
	private int currentState = STATE_SAVE;
	public static final int STATE_SAVE = 0;
	public static final int STATE_SAVING = 1;
	public static final int STATE_DELETE = 2;
	public static final int STATE_DELETING = 3;
	public static final int STATE_ERROR = 4;
	public static final int STATE_SAVE_LATER = 5;
	private CycleCommonApp app;
	private boolean active;	
	private CyclePath cyclePath = null;
	/**
	 * Volatile because the storage listener writes it and clicked() reads it, so each side sees
	 * the latest value.
	 */
	private volatile boolean storagePresent = true;
	/**
	 * Percentage from 0 to 100 shown in the saving label; download and removal callbacks set it,
	 * and STATE_SAVE and STATE_DELETE reset it to 0.
	 */
	int progress = 0;
	Dialog dialog = null;
	
	
	public DownloadButton(Context context)
	{
		super(context);
		init();
	}
	
	/**
	 * @param context the Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public DownloadButton(Context context, AttributeSet attrs)
	{
		 super(context, attrs);
		 init();
	}
	
	public DownloadButton(Context context, AttributeSet attrs, int defStyle)
	{
		 super(context, attrs, defStyle);
		 init();
	}
	
	/**
	 * Clicks in STATE_SAVING, STATE_DELETING and STATE_SAVE_LATER match no branch and do nothing.
	 */
	public void clicked()
	{
		// Tapping in the error state explains it while storage is missing; otherwise the download is retried.
		if(currentState == STATE_ERROR && !storagePresent)
		{
			Toast.makeText(getContext(), R.string.no_sd_card_present, Toast.LENGTH_LONG).show();
		}
		else if(currentState == STATE_ERROR)
		{
			app.resumeDownload(cyclePath);
		}
		else if(currentState == STATE_DELETE)
		{
			// Moving to deleting first disables the button while the remover runs; onFinished
			// returns to STATE_SAVE whether or not removal succeeded.
			setState(STATE_DELETING);
			final CyclePathRemover cpr = new CyclePathRemover(app.getDBHelper(), new IGenericProgressListener()
			{
				
				@Override
				public void onStarted()
				{
					
				}
				
				@Override
				public void onProgress(long progress, long total)
				{
					// Float division avoids integer truncation: 30 of 120 gives 0.25 * 100 = 25.
					DownloadButton.this.progress = (int) ((  ((float) progress)/total) * 100 );
					
				}
				
				@Override
				public void onFinished(boolean successful, String error)
				{
					setState(STATE_SAVE);					
				}
			}, app.getApplicationContext());
			cpr.execute(cyclePath);
		}
		else if(currentState == STATE_SAVE)
		{
			//prevent multiple clicks by disabling the button
			setEnabled(false);
			
			// The preference defaults to true, so the confirmation dialog shows unless it was
			// turned off.
			boolean showDialog = ProfileManager.getInstance().getMyPreferences().getBoolean("dialog_save_cycle_path", true);
			if(showDialog)
			{
				// The button stays disabled until this dialog is dismissed.
				CyclePathSaveDialog dialog = new CyclePathSaveDialog(getContext(), app, new DialogInterface.OnDismissListener()
				{
					
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// re-enable the button
						setEnabled(true);						
					}
				});
				dialog.show(cyclePath);
			}
			else
			{
				//directly start the download
				final CyclePathSaver cps = new CyclePathSaver(app, true);
				cps.execute(cyclePath);
			}
			
		}		
		
	}
	
	
	
	private void init()
	{
		setSingleLine(true);
	}
	
	
	/**
	 * Posting lets callbacks on any thread call this; each run first clears the compound
	 * drawables, so the error icon stays only for STATE_ERROR, and STATE_ERROR keeps whatever text
	 * was shown before.
	 */
	protected void setState(final int state)
	{
		post(new Runnable()
		{
			
			@Override
			public void run()
			{
				currentState = state;
				DownloadButton.this.setCompoundDrawablesWithIntrinsicBounds(0, 0,0,0);
				if(state == STATE_SAVE)
				{
					progress = 0;	
					DownloadButton.this.setEnabled(true);
					DownloadButton.this.setText(R.string.save);
				}
				else if(state == STATE_SAVING)
				{
					DownloadButton.this.setEnabled(false);
					// With progress 25 the label becomes the save string followed by " (25%)".
					DownloadButton.this.setText(getContext().getString(R.string.save) + " (" + progress + "%)");
				}
				else if(state == STATE_DELETE)
				{
					progress = 0;
					DownloadButton.this.setEnabled(true);
					DownloadButton.this.setText(R.string.delete);
				}
				else if(state == STATE_DELETING)
				{
					DownloadButton.this.setEnabled(false);
					DownloadButton.this.setText(R.string.deleting);
					Toast.makeText(getContext(), R.string.deleting, Toast.LENGTH_LONG).show();
				}
				else if(state == STATE_ERROR)
				{
					DownloadButton.this.setEnabled(true);
					DownloadButton.this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.error_notify, 0, 0, 0);
				}
				else if(state == STATE_SAVE_LATER)
				{
					DownloadButton.this.setEnabled(false);
					DownloadButton.this.setText(R.string.save_later_enabled);
				}
			}
		});
		
	}
	
	
	/**
	 * @param cp null is allowed to cleanup
	 */
	public void setCyclePath(CycleCommonApp app, CyclePath cp)
	{
		this.app = app;
		cyclePath=cp;
		if(cp==null)
		{
			active = false;						
			MDVLogger.v("DownloadButton", "removing me as downloadlistener.");
			ExternalStorageManager.getInstance().removeExternalStorageStateListener(sdCardStateListener);
		}
		else
		{		
			ExternalStorageManager.getInstance().addExternalStorageStateListener(sdCardStateListener);		

		}		
	}
	
	/**
	 * Save-later is checked before the stored status, so such a path shows STATE_SAVE_LATER
	 * whatever is stored; a null path is only reported, and an unmatched stored value leaves the
	 * state unchanged.
	 */
	protected void initState()
	{
		if(cyclePath == null)
		{
			ErrorReporter.getInstance().handleException(new IllegalStateException("init state without a valid cyclePath!"));
		}
		else if(cyclePath.isSaveLater())
		{
			setState(STATE_SAVE_LATER);
		}		
		else if(cyclePath.getLocallyStored() == CyclePath.LOCALLY_STORED_ENTIRELY)
		{
			setState(STATE_DELETE);			
		}
		else if(cyclePath.getLocallyStored() == CyclePath.LOCALLY_STORED_PARTIAL)
		{
			setState(STATE_SAVING);
		}
		else if(cyclePath.getLocallyStored() == CyclePath.LOCALLY_STORED_NO)
		{
			setState(STATE_SAVE);
		}		
	}
	
	ExternalStorageManager.ExternalStorageStateListener sdCardStateListener = new ExternalStorageManager.ExternalStorageStateListener()	
	{		
		@Override
		public void onExternalStorageStatePresent(boolean present)
		{
			// Set before posting, so clicked() sees the storage state without waiting for the UI
			// update.
			storagePresent = present;
			if(present)
			{ 			
				post(new Runnable()
				{
					@Override
					public void run()
					{
						DownloadButton.this.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);					
						DownloadButton.this.initState();
					}
				});
				
				MDVLogger.v("DownloadButton", "adding me as downloadlistener.");								
				active = true;				
			}
			else
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						DownloadButton.this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.error_notify, 0, 0, 0);
						// initState and setState both post runnables, which run in order, so
						// STATE_ERROR is applied last and wins over the state initState picks.
						DownloadButton.this.initState();
						DownloadButton.this.setState(STATE_ERROR);									
					}
				});					
			}		
		}		
	};
	
	@Override
	public void onDownloadStarted(CyclePath cp)
	{
		// Matches by equals here, while the progress and error callbacks compare ids.
		if(cp.equals(cyclePath))
		{
			if(cyclePath.isSaveLater())
			{
				setState(STATE_SAVE_LATER);				
			}
			else
			{
				setState(STATE_SAVING);															
			}
		}	
	}
	
	@Override
	public void onDownloadFinished(CyclePath cp)
	{
		if(cp.equals(cyclePath))
		{
			setState(STATE_DELETE);										
		}	
	}
	
	@Override
	public void onDownloadProgress(CyclePath cp, long progress, long total)
	{
		// Progress is ignored until the storage listener has reported storage present.
		if(active)
		{
			if(cp.getId() == cyclePath.getId())
			{
				
				this.progress = (int) ((  ((float) progress)/total) * 100 );				
				setState(STATE_SAVING);
			}
		}
		
	}
	
	@Override
	public void onDownloadError(CyclePath cp, int returnCode)
	{
		// The null check covers events that arrive after setCyclePath(null) cleared the path.
		if(cyclePath != null && cp.getId() == cyclePath.getId())
		{
			setState(STATE_ERROR);
		}		
	}

	
	@Override
	public void onDownloadCancelled(CyclePath cyclePath)
	{
		
		
	}

	@Override
	public void onDownloadPaused(CyclePath cyclePath)
	{
		
		
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		// Unregistering stops a detached button from receiving download events.
		app.removeDownloadListener(this);				
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		Map<CyclePath, DownloadState> downloads = app.addDownloadListener(this);

		// If this path is downloading and not marked save-later, progress resumes from the running
		// download: 50 of 200 gives 25%.
		if(cyclePath != null && downloads.containsKey(cyclePath) && !cyclePath.isSaveLater())
		{
			DownloadState state = downloads.get(cyclePath);				
			progress = (int) ((  ((float) state.getProgress())/state.getTotal()) * 100 );
			setState(STATE_SAVING);
		}
		else if(cyclePath != null)
		{
			initState();
		}		
	}

	/**
	 * The button's own progress callbacks follow a removal; the deleting label shows no
	 * percentage, so progress is stored but not displayed.
	 */
	@Override
	public void onProgress(long progress, long total)
	
	{
		setState(STATE_DELETING);
		
		this.progress = (int) ((  ((float) progress)/total) * 100 );		
	}

	@Override
	public void onStarted()
	{		
		
	}
	
	@Override
	public void onFinished(boolean successful, String error)
	{
		setState(STATE_SAVE);
	}

}
