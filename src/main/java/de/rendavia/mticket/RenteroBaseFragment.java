/*
 * Provides the base fragment that hosts the library's screens inside the container
 * R.id.rentero_fragment_container. During onCreate it installs an uncaught-exception handler and
 * initialises RenteroLibrary with the activity. It then restores whether a first child fragment
 * was already added, requests the progress window feature, registers itself on the service helper
 * for errors, authentication, confirmation and purchase results, and builds the fragment manager
 * wrapper and navigation controller that subclasses use. Child fragments are shown through
 * performFragmentTransaction, which adds the first one and replaces later ones. removeFragments
 * and forwardToFragment unwind the back stack down to that first fragment.
 */
package de.rendavia.mticket;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import de.rendavia.mticket.view.NavigationViewController;
import de.rendavia.ticketkauf.exceptionhandler.eosDirectHTTPExceptionHandler;
import de.rendavia.ticketkauf.exceptionhandler.eosExceptionHandlerComposite;
import de.rendavia.ticketkauf.helper.EosInterfaces;
import de.rendavia.ticketkauf.service.RenteroMobileServiceConnectionHelper;
import de.rentero.mobile.android.mvv.R;

/**
 * Base class for all fragments to be used with {@link RenteroLibrary}. Extend it
 * instead of {@link Fragment}.
 * <p>
 * Handles errors, implements exception handler to catch uncaught exceptions
 * and implements some convenience methods like fragment transactions with
 * arguments.
 * 
 */
public abstract class RenteroBaseFragment extends Fragment implements
		EosInterfaces.OnProductValidityInfoAvailableListener,
		EosInterfaces.OnUserAuthentificationRequiredListener,
		EosInterfaces.OnUserAuthentificationConfirmationRequiredListener,
		EosInterfaces.OnProductPurchaseInfoAvailableListener, EosInterfaces.OnErrorOccuredListener {

	protected RenteroMobileServiceConnectionHelper mServiceHelper;

	/**
	 * Stays false until the first performFragmentTransaction adds a fragment. onSaveInstanceState
	 * persists it, so a recreated instance replaces instead of adding a second fragment on top of
	 * the restored one.
	 */
	private boolean initialFragmentAlreadyAdded = false;

	protected EosFragmentManager mFragmentManager;

	protected NavigationViewController mNavigationController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is installed before anything else in onCreate, so an uncaught exception
		// thrown later in this method already reaches it.
		setExceptionHandler();
		// make sure RenteroLibrary has a valid context
		RenteroLibrary.init(getActivity());

		// The key exists only if onSaveInstanceState ran for an earlier instance; on a fresh start
		// the flag keeps its default of false.
		if (savedInstanceState != null
				&& savedInstanceState
						.containsKey("initialFragmentAlreadyAdded")) {
			// recreating activity; a fragment was already added and must not be
			// added again.
			initialFragmentAlreadyAdded = savedInstanceState
					.getBoolean("initialFragmentAlreadyAdded");
		}

		// request the progress window feature, must be called before content is added
		getActivity().getWindow().requestFeature(Window.FEATURE_PROGRESS);

		// The helper receives this fragment as its callback for the four listener types set below,
		// so service results are delivered back to these methods.
		mServiceHelper = RenteroMobileServiceConnectionHelper
				.getInstance(getActivity());
		mServiceHelper.setOnErrorOccuredListener(this);
		mServiceHelper.setOnUserAuthentificationRequiredListener(this);
		mServiceHelper
				.setOnUserAuthentificationConfirmationRequiredListener(this);
		mServiceHelper.setOnProductPurchaseInfoAvailableListener(this);

		// The wrapper is bound to the same container id that performFragmentTransaction uses, so
		// both place fragments in one view.
		mFragmentManager = new EosFragmentManager(getActivity(),
				getFragmentManager(), R.id.rentero_fragment_container);

		mNavigationController = new NavigationViewController(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null root the inflated layout is returned unattached, and the framework attaches
		// it to the container itself.
		return LayoutInflater.from(getActivity()).inflate(
				R.layout.rentero_activity, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the flag under the same key that onCreate reads back on recreation.
		outState.putBoolean(
				"initialFragmentAlreadyAdded",
				initialFragmentAlreadyAdded);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Attach custom exception handler for uncaught exceptions.
	 */
	private void setExceptionHandler() {
		eosExceptionHandlerComposite exceptionHandlerComposite = new eosExceptionHandlerComposite();
		exceptionHandlerComposite.addExceptionListener(new eosDirectHTTPExceptionHandler(getActivity()));
		// Replaces the process-wide default handler used by threads without their own handler;
		// each onCreate installs a fresh composite containing only the HTTP exception handler.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandlerComposite);
	}

	/**
	 * The first call adds the fragment without a back stack entry, so it becomes the root that
	 * removeFragments returns to. Later calls replace it and push an entry named by tag if
	 * addToBackStack is set. For example, call one with tag A adds A and sets the flag, then call
	 * two with tag B and true replaces A with B and records entry B.
	 */
	public void performFragmentTransaction(Fragment fragment, Bundle args,
			boolean addToBackStack, String tag) {
		FragmentTransaction fragmentTransaction = this.getFragmentManager()
				.beginTransaction();

		fragment.setArguments(args);
		if (initialFragmentAlreadyAdded) {
			fragmentTransaction.replace(R.id.rentero_fragment_container, fragment, tag);
			if (addToBackStack) {
				fragmentTransaction.addToBackStack(tag);
			}
		} else {
			fragmentTransaction.add(R.id.rentero_fragment_container, fragment, tag);
			initialFragmentAlreadyAdded = true;
		}

		fragmentTransaction.commit();
	}

	public void removeFragments() {
		FragmentManager fragmentManager = this.getFragmentManager();
		// With no entries there is nothing above the root to remove. Otherwise popping entry 0
		// inclusively removes every back stack entry and leaves the root fragment shown.
		if (fragmentManager.getBackStackEntryCount() > 0) {
			int rootFragment = fragmentManager.getBackStackEntryAt(0)
					.getId();
			fragmentManager.popBackStack(rootFragment,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	public void forwardToFragment(Fragment fragment, Bundle args,
			boolean addToBackStack, String tag) {
		// The pop is issued before the new transaction is committed, so the new fragment replaces
		// the root rather than stacking above the old entries.
		removeFragments();
		performFragmentTransaction(fragment, args, addToBackStack, tag);
	}

	public EosFragmentManager getEosFragmentManager() {
		return mFragmentManager;
	}

}
