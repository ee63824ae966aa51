/*
 * Switches the purchases screen between two contents according to the session: a start screen with
 * login and backend-change buttons when logged out, or one shared pull-to-refresh ticket list
 * behind the current, future and expired tabs when logged in. All three tabs return the same
 * content view. A tab change only refills the adapter's backing list from one of three ticket
 * lists loaded from the database. Ticket sync results arrive through the service result receiver.
 * Each result reloads the lists and refreshes the visible tab, and a result that is not an error
 * may chain a ticket download. Sync and error states drive both the list's refresh indicator and
 * the navigation progress bar.
 */
package de.rendavia.mticket.showpurchases;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.common.Session;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.helper.BackendChangeTask;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.ServiceResultReceiver;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.mticket.view.NavigationViewController;
import de.rendavia.mticket.view.pulltorefresh.PullToRefreshBase;
import de.rendavia.mticket.view.pulltorefresh.PullToRefreshListView;
import de.rendavia.ticketkauf.backend.Backend;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rentero.mobile.android.mvv.R;

import java.util.Calendar;
import java.util.LinkedList;

/**
 * Manages the tab widget and shows the content depending on
 * current login state. <br>
 * <br>
 * <form><b>Login Status:</b> <br>
 * <ul>
 * <li>LoggedIn = true: <br>
 * tabs with the ticket lists are shown</li>
 * <li>LoggedIn = false (Not logged in): <br>
 * the start screen with buy and login buttons is shown</li>
 * </ul></form>
 *
 */
public class TabManager implements TabHost.OnTabChangeListener,
	    AdapterView.OnItemClickListener,
	    PullToRefreshBase.OnRefreshListener,
	    ServiceResultReceiver.Receiver {
	    
	    // contains tab content
	    private View mTabContent;

	    // wrapper fragment
	    private final ShowPurchaseFragment mFragment;

	    /**
	     * Host activity, taken from the fragment at construction. Its application context is used
	     * for the session, sync and database calls.
	     */
	    private final RenteroActivity mActivity;

	    private NavigationViewController mNavigationController;

	    private EosFragmentManager mFragmentManager;

	    private final TabHost mTabHost;

	    private ListFooterController mListFooter;

	    private TicketListAdapter mTicketAdapter;

	    /**
	     * The per-tab lists are replaced with fresh lists from the database on every result. The
	     * visible list only ever holds a copy of one of them.
	     */
	    private LinkedList<BaseTicket> mCurrentTickets = null;

	    private LinkedList<BaseTicket> mExpiredTickets = null;

	    private LinkedList<BaseTicket> mFutureTickets = null;

	    /**
	     * Backing list handed to the adapter. It is cleared and refilled in place rather than
	     * replaced, so the adapter keeps seeing the same instance until prepareTabScreen builds a
	     * new adapter.
	     */
	    private LinkedList<BaseTicket> mTabTickets = null;

	    /**
	     * Receiver passed to the sync and download services. It is replaced on each manual
	     * refresh, so only the newest instance reports to this manager.
	     */
	    private ServiceResultReceiver mResultReceiver;

	    /**
	     * A new error dialog is only created when none is showing, so repeated errors don't stack
	     * dialogs.
	     */
	    private CustomErrorDialog mDialog;

	    /**
	     * Falls back to a new receiver bound to a Handler on the calling thread when none is
	     * passed. Either way the receiver is pointed at this manager, so results reach
	     * onReceiveResult. The three ticket lists start empty so later clears and copies have
	     * instances, and start() then builds the content for the current session.
	     */
	    public TabManager(ShowPurchaseFragment fragment, TabHost tabHost, ServiceResultReceiver resultReceiver, String tab) {
	        mFragment = fragment;
	        mActivity = (RenteroActivity) mFragment.getActivity();
	        mTabHost = tabHost;
	        mNavigationController = mActivity.getNavigationController();
	        mFragmentManager = mActivity.getEosFragmentManager();
	        mResultReceiver = resultReceiver;
	        if (mResultReceiver == null) {
	            mResultReceiver = new ServiceResultReceiver(new Handler(), this);
	        }
	        mResultReceiver.setReceiver(this);
	        mTabHost.setOnTabChangedListener(this);
	        mListFooter = new ListFooterController(mActivity);
	        mCurrentTickets = new LinkedList<BaseTicket>();
	        mExpiredTickets = new LinkedList<BaseTicket>();
	        mFutureTickets = new LinkedList<BaseTicket>();
	        start(tab);
	    }

	    /**
	     * Content is rebuilt only when it no longer matches the login state. The tab screen is
	     * built only if the content is not yet the ticket list, and the start screen only if there
	     * is no content or it is still the ticket list. On the logged-in path the first sync is
	     * started here only when no sync is already running, and the requested tab is selected.
	     */
	    public void start(String tab) {
	        if (Session.isUserLoggedIn(mActivity.getApplicationContext())) {
	            if (!(mTabContent instanceof PullToRefreshListView)) {
	                prepareTabScreen();
	            }

	            if (ServiceUtils.isFirstTicketSync(mActivity.getApplicationContext())
	                    && false == TicketSyncService.isRunning(mActivity.getApplicationContext())) {
	                onRefresh();
	            }

	            ((PullToRefreshListView) mTabContent).setLastUpdated(getUpdatedAtString());
	            mTabHost.setCurrentTabByTag(tab);
	            // Loads the tickets already stored in the database into the tabs at once, instead
	            // of waiting for a sync result to arrive.
	            onReceiveResult(0, null);
	            showRefreshStatus();
	        } else {
	            if (mTabContent == null || mTabContent instanceof PullToRefreshListView) {
	                prepareStartScreen();
	                // Logging out leaves no tickets behind: the per-tab lists and the adapter's
	                // list are emptied and any adapter from the earlier tab screen is notified.
	                clearAllLocalTicketInstances();
	                if (mTabTickets != null) {
	                    mTabTickets.clear();
	                }
	                notifyAdapterDataChanged();
	            }
	        }
	    }

	    /**
	     * Shows the right progressbar, depending on current refresh status.
	     */
	    public void showRefreshStatus() {
	        // Casts the content to the ticket list, so this must only run once the tab screen is
	        // built. During the first sync the list's own pull-to-refresh indicator is shown and
	        // the navigation bar stays off. Later syncs use the navigation progress bar instead.
	        // With no sync running, both are cleared and the last-updated text is refreshed.
	        if (TicketSyncService.isRunning(mActivity.getApplicationContext())) {
	            if (ServiceUtils.isFirstTicketSync(mActivity.getApplicationContext())) {
	                mNavigationController.triggerProgressBar(false);
	                ((PullToRefreshListView) mTabContent).triggerOnRefreshManually();
	            } else {
	                mNavigationController.triggerProgressBar(true);
	            }
	        } else {
	            ((PullToRefreshListView) mTabContent).onRefreshComplete(getUpdatedAtString());
	            mNavigationController.triggerProgressBar(false);
	        }
	    }

	    /**
	     * Shows tabs and data.
	     */
	    private void prepareTabScreen() {
	        mTabHost.setCurrentTab(0);
	        mTabHost.clearAllTabs();
	        // The listener is detached while tabs are re-added, so the addTab calls cannot run
	        // onTabChanged before the list view exists. It is set again at the end.
	        mTabHost.setOnTabChangedListener(null);
	        // init lists with new instances
	        mExpiredTickets = new LinkedList<BaseTicket>();
	        mCurrentTickets = new LinkedList<BaseTicket>();
	        mFutureTickets = new LinkedList<BaseTicket>();
	        mTabTickets = new LinkedList<BaseTicket>();
	        // The adapter is built on mTabTickets itself, so setCurrentTicketData changes what the
	        // list shows by editing that list in place.
	        mTicketAdapter = new TicketListAdapter(mActivity, R.layout.fragment_show_purchases_ticket_row, mTabTickets);
	        // One list view serves all three tabs. Its footers are an empty spacer view and the
	        // non-selectable info footer, which setCurrentTicketData later replaces.
	        mTabContent = new PullToRefreshListView(mActivity);
	        mTabContent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        ((PullToRefreshListView) mTabContent).getAdapterView()
	                .setBackgroundColor(
	                        EosViewUtils.getThemeColor(mActivity, R.attr.rentero_bg_color));
	        ((PullToRefreshListView) mTabContent).getAdapterView().setDivider(mActivity.getResources().getDrawable(R.drawable.png_divider));
	        ((PullToRefreshListView) mTabContent).getAdapterView().setDividerHeight(EosViewUtils.convertPixToDip(2f, mActivity));
	        ((PullToRefreshListView) mTabContent).setOnRefreshListener(this);
	        ((PullToRefreshListView) mTabContent).setLastUpdated(getUpdatedAtString());
	        ((PullToRefreshListView) mTabContent).getAdapterView().addFooterView(new View(mActivity));
	        ((PullToRefreshListView) mTabContent).getAdapterView().addFooterView(mListFooter.getView(), null, false);
	        ((PullToRefreshListView) mTabContent).getAdapterView().setAdapter(mTicketAdapter);
	        ((PullToRefreshListView) mTabContent).getAdapterView().setOnItemClickListener(this);
	        // Here the tabs are enabled, unlike on the start screen.
	        addTab(mActivity.getString(R.string.tab_name_current), R.attr.rentero_tab_button_background_left, true);
	        addTab(mActivity.getString(R.string.tab_name_future), R.attr.rentero_tab_button_background_center, true);
	        addTab(mActivity.getString(R.string.tab_name_expired), R.attr.rentero_tab_button_background_right, true);

	        mTabHost.setOnTabChangedListener(this);
	    }

	    /**
	     * Prepares the start screen (without data)
	     */
	    @SuppressWarnings("deprecation")
		private void prepareStartScreen() {
	        // The tab host and its widget are disabled, and the tabs added at the end are disabled
	        // too. The tabs are only shown; their content is the start screen layout.
	        mTabHost.setCurrentTab(0);
	        mTabHost.clearAllTabs();
	        mTabHost.setEnabled(false);
	        mTabHost.getTabWidget().setEnabled(false);

	        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        mTabContent = inflater.inflate(R.layout.fragment_show_purchases_login, null);
	        LinearLayout layout = (LinearLayout) mTabContent.findViewById(R.id.rentero_start_screen_layout);

	        // Kaufen Button
	        Button buyBtn = (Button) layout.findViewById(R.id.rentero_start_buy_button);
	        buyBtn.getBackground().setColorFilter(
	                EosViewUtils.getThemeColor(mActivity, R.attr.rentero_start_screen_button_buy_filter), PorterDuff.Mode.MULTIPLY);

	        // registrieren Button
	        Button loginBtn = (Button) layout.findViewById(R.id.rentero_start_login_button);
	        loginBtn.getBackground().setColorFilter(
	                EosViewUtils.getThemeColor(mActivity, R.attr.rentero_start_screen_button_register_filter), PorterDuff.Mode.MULTIPLY);
	        loginBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // Opens the login fragment through the activity's fragment manager under the
	                // login key.
	                mFragmentManager.performFragmentTransaction(LoginFragment.newInstance(), null, true, EosFragmentManager.KEY_LOGIN);
	            }
	        });
	        // backend choice button
	        Button backendBtn = (Button) layout.findViewById(R.id.rentero_start_change_backend_button);
	        // The backend chooser is only offered when at least two backends are configured.
	        if (BackendManager.getBackendCount() < 2) {
	            backendBtn.setVisibility(View.GONE);
	        } else {
	            backendBtn.getBackground().setColorFilter(
	                    EosViewUtils.getThemeColor(mActivity, R.attr.rentero_start_screen_button_change_backend_filter), PorterDuff.Mode.MULTIPLY);
	            backendBtn.setVisibility(View.VISIBLE);

	            backendBtn.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {

	                    BackendManager.getChooseBackendDialog(mActivity,
	                            mActivity.getString(R.string.dialog_backend_choice), true, new DialogInterface.OnClickListener() {

	                                @Override
	                                public void onClick(DialogInterface dialog, int which) {
	                                    // The chosen index maps into BackendManager.getBackends().
	                                    // Picking the already active backend only closes the
	                                    // chooser. Any other backend asks for confirmation before
	                                    // BackendChangeTask runs.
	                                    final Backend backend = BackendManager.getBackends().get(which);
	                                    if (!backend.equals(BackendManager.getActiveBackend())) {

	                                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	                                        builder.setTitle(R.string.info_struct_backend);
	                                        builder.setMessage(R.string.dialog_backend_change_confirm);
	                                        // Not cancelable, so the confirmation closes only
	                                        // through one of its two buttons.
	                                        builder.setCancelable(false);
	                                        builder.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {

	                                            @Override
	                                            public void onClick(DialogInterface dialog, int id) {
	                                                new BackendChangeTask(mActivity).execute(backend);
	                                                dialog.dismiss();
	                                            }
	                                        });
	                                        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
	                                            public void onClick(DialogInterface dialog, int id) {
	                                                dialog.dismiss();
	                                            }
	                                        });
	                                        AlertDialog alert = builder.create();
	                                        alert.show();
	                                    }
	                                    // The chooser is closed in both cases, including when the
	                                    // confirmation dialog was just opened on top of it.
	                                    dialog.dismiss();
	                                }
	                            }).show();

	                }
	            });
	        }

	        // add tabs
	        addTab(mActivity.getString(R.string.tab_name_current), R.attr.rentero_tab_button_background_left, false);
	        addTab(mActivity.getString(R.string.tab_name_future), R.attr.rentero_tab_button_background_center, false);
	        addTab(mActivity.getString(R.string.tab_name_expired), R.attr.rentero_tab_button_background_right, false);
	    }

	    /**
	     * Triggers a data refresh
	     */
	    public void notifyAdapterDataChanged() {
	        // Does nothing until the tab screen has built an adapter. When the visible list is
	        // empty, the footer is sized to the content's current width and height so the
	        // empty-list message fills the area.
	        if (mTicketAdapter != null) {
	            mTicketAdapter.notifyDataSetChanged();
	            if (mTabTickets != null && mTabTickets.size() == 0) {
	                mListFooter.getView().setLayoutParams(new AbsListView.LayoutParams(mTabContent.getWidth(), mTabContent.getHeight()));
	            }
	        }
	    }

	    /**
	     * Returns the updated at string
	     * <p>
	     * Example:<br>
	     * Last Updated: 12.12.2012 17:56<br>
	     * <br>
	     * If no time is found Never Updated is returned<br>
	     *
	     * @return
	     */
	    public String getUpdatedAtString() {
	        Calendar updateTime = Calendar.getInstance();
	        // A stored sync time of zero or less counts as never synced.
	        long time = ServiceUtils.getLastTicketSyncDate(mActivity.getApplicationContext());
	        String result;
	        if (time > 0) {
	            updateTime.setTimeInMillis(time);
	            result = mActivity.getResources().getString(R.string.last_updated_at);
	            // The same Calendar is passed four times because each %t conversion consumes one
	            // argument. This gives day.month.four-digit-year followed by %tR, the 24-hour time
	            // as hours:minutes.
	            result = result + " " + String.format("%td.%tm.%tY %tR", updateTime, updateTime, updateTime, updateTime);
	        } else {
	            result = mActivity.getResources().getString(R.string.never_updated);
	        }
	        return result;
	    }

	    /**
	     * Removes all elements from the local ticket lists.
	     */
	    private void clearAllLocalTicketInstances() {
	        // Lists are cleared in place; null or already empty lists are skipped.
	        if (mCurrentTickets != null && mCurrentTickets.size() > 0) {
	            mCurrentTickets.clear();
	        }
	        if (mExpiredTickets != null && mExpiredTickets.size() > 0) {
	            mExpiredTickets.clear();
	        }
	        if (mFutureTickets != null && mFutureTickets.size() > 0) {
	            mFutureTickets.clear();
	        }
	    }

	    /**
	     * Adds a new tab to super tab.
	     *
	     * @param label
	     */
	    private void addTab(String label, int attrId, boolean enabled) {
	        // The label doubles as the tab tag, which setCurrentTicketData later compares against
	        // the tab name strings.
	        TabHost.TabSpec spec = mTabHost.newTabSpec(label);
	        View tabIndicator = null;
	        LayoutInflater inflater = LayoutInflater.from(mActivity);
	        // Inflated with the tab widget as parent only for layout params, not attached; TabHost
	        // attaches it through addTab.
	        tabIndicator = (RelativeLayout) inflater.inflate(R.layout.fragment_show_purchases_tab_indicator, mTabHost.getTabWidget(), false);
	        @SuppressWarnings("deprecation")
	        Drawable background = EosViewUtils.getThemeDrawable(mActivity, attrId);
	        tabIndicator.setBackgroundDrawable(background);

	        int color = EosViewUtils.getThemeColor(mActivity, R.attr.rentero_tab_button_filter);
	        // The theme filter colour is multiplied onto the themed background drawable.
	        tabIndicator.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

	        // Disabled indicators are used for the start screen tabs.
	        tabIndicator.setEnabled(enabled);

	        TextView title = (TextView) tabIndicator.findViewById(R.id.rentero_tab_title);
	        title.setText(label);

	        spec.setIndicator(tabIndicator);
	        // Every tab returns the shared mTabContent, so switching tabs never swaps views; only
	        // the list data changes.
	        spec.setContent(new TabHost.TabContentFactory() {
	            @Override
	            public View createTabContent(String tag) {
	                return mTabContent;
	            }
	        });
	        mTabHost.addTab(spec);
	    }

	    @Override
	    public void onTabChanged(String tabId) {
	        // Only the logged-in ticket list has data to swap; on the start screen tab changes are
	        // ignored.
	        if (mTabContent instanceof PullToRefreshListView) {
	            setCurrentTicketData(tabId);
	            notifyAdapterDataChanged();
	        }
	    }

	    public View getTabContent() {
	        // Returns whichever view start() last installed: the ticket list or the start screen.
	        return mTabContent;
	    }

	    /**
	     * Sets the current ticket data for the currently chosen tab.<br>
	     * <br>
	     *
	     * @param tabTag
	     */
	    private void setCurrentTicketData(String tabTag) {
	        // Skipped while no tabs exist. The tag is matched against the three tab name strings;
	        // an unknown tag leaves the visible list empty.
	        if (mTabHost.getTabWidget().getTabCount() != 0) {
	            mTabTickets.clear();
	            if (tabTag.equals(mActivity.getResources().getString(R.string.tab_name_expired))) {
	                mTabTickets.addAll(mExpiredTickets);
	            } else if (tabTag.equals(mActivity.getResources().getString(R.string.tab_name_current))) {
	                mTabTickets.addAll(mCurrentTickets);
	            } else if (tabTag.equals(mActivity.getResources().getString(R.string.tab_name_future))) {
	                mTabTickets.addAll(mFutureTickets);
	            }
	            // Any exception from removing the old footer is ignored, and a new footer
	            // controller is then built for the selected tab.
	            try {
	                ((PullToRefreshListView) mTabContent).getAdapterView().removeFooterView(mListFooter.getView());
	            } catch (Exception e) {
	                // nop
	            }
	            mListFooter = new ListFooterController(mActivity);
	            // An empty tab gets the empty-list footer; otherwise the footer is given the
	            // ticket count and the tag.
	            if (mTabTickets.size() == 0) {
	                mListFooter.setTicketListEmptyFooter(tabTag);
	            } else {
	                mListFooter.setTicketListDefaultFooter(mTabTickets.size(), tabTag);
	            }
	            ((PullToRefreshListView) mTabContent).getAdapterView().addFooterView(mListFooter.getView(), null, false);
	        }
	    }

	    @Override
	    public void onRefresh() {
	        // need to reset anonymous inner instance. otherwise
	        // previous instances will be receive events fired by new syncservice
	        mResultReceiver = new ServiceResultReceiver(new Handler(), this);
	        // Starts the sync only if the user is logged in, with results going to the receiver
	        // just created.
	        TicketSyncService.startIfUserIsLoggedIn(mActivity.getApplicationContext(), mResultReceiver);
	    }

	    @Override
	    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	        // Items come from the view's own adapter, because a ListView with footers wraps the
	        // adapter. Footer rows therefore fail the instanceof check. Only tickets with a
	        // template open in the ticket activity, by purchase id. A ticket the activity cannot
	        // find is only logged.
	        Object item = adapterView.getAdapter().getItem(position);
	        if (item instanceof BaseTicket) {
	            if (((BaseTicket) item).hasTemplate()) {
	                BaseTicket t = (BaseTicket) item;
	                try {
	                    RenteroTicketActivity.showTicket(mActivity, t.getPurchaseId());
	                } catch (RenteroTicketActivity.TicketNotFoundException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	    }

	    @Override
	    public void onReceiveResult(int resultCode, Bundle resultData) {
	        // Ignored unless the ticket list is the current content. Refresh indicators are
	        // cleared here only if the fragment is visible and no sync is still running.
	        if (mTabContent instanceof PullToRefreshListView) {
	            if (mFragment != null && mFragment.isVisible()) {
	                if (false == TicketSyncService.isRunning(mActivity.getApplicationContext())) {
	                    ((PullToRefreshListView) mTabContent).onRefreshComplete(getUpdatedAtString());
	                    mNavigationController.triggerProgressBar(false);
	                }
	            }
	            // Every result reloads all three lists from the database through a TicketPeer and
	            // closes the provider afterwards. onTabChanged then copies the visible tab's list
	            // into the adapter.
	            clearAllLocalTicketInstances();
	            DatabaseProvider dbProvider = DatabaseProvider.getInstance(mActivity.getApplicationContext());
	            TicketPeer peer = new TicketPeer(mActivity.getApplicationContext(), dbProvider);
	            mCurrentTickets = peer.getCurrentTickets();
	            mExpiredTickets = peer.getExpiredTickets();
	            mFutureTickets = peer.getFutureTickets();
	            dbProvider.close();

	            onTabChanged(mTabHost.getCurrentTabTag());
	            // On an error result the indicators are cleared and the download service is
	            // stopped. The HTTP code comes from the "response_code" extra, or is -1 when that
	            // extra is absent.
	            if (resultCode == BaseHttpService.ServiceResult.ERROR.key) {
	                if (mActivity.getApplicationContext() != null) {
	                    ((PullToRefreshListView) mTabContent).onRefreshComplete(getUpdatedAtString());
	                    mNavigationController.triggerProgressBar(false);
	                    TicketDownloadService.stop(mActivity.getApplicationContext());
	                    int responseCode;
	                    if (resultData.containsKey("response_code")) {
	                        responseCode = resultData.getInt("response_code");
	                    } else {
	                        responseCode = -1;
	                    }
	                    // A 401 while a session exists logs the user out and asks the activity for
	                    // authentication. Any other error shows at most one error dialog at a
	                    // time.
	                    if (responseCode == 401 && Session.isUserLoggedIn(mActivity)) {
	                        Session.logout(mActivity);
	                        if (mActivity instanceof RenteroActivity) {
	                            mActivity.onUserAuthentificationRequired();
	                        }
	                    } else {
	                        if (mDialog == null || !mDialog.isShowing()) {
	                            try {
	                                mDialog = new CustomErrorDialog(mActivity, new HttpResponseStatus(responseCode));
	                                mDialog.show();
	                            } catch (Exception e) {
	                                e.printStackTrace();
	                            }
	                        }
	                    }
	                }
	            } else {
	                // Otherwise the ticket download is chained. With a null bundle this happens
	                // only when no sync is running. With a bundle it happens only when its
	                // service_name names a service other than TicketDownloadService, so the
	                // download's own results never restart it.
	                if ((resultData == null && TicketSyncService.isRunning(mActivity) == false)
	                        || (resultData != null && resultData.containsKey("service_name")
	                                && !resultData.get("service_name").equals(TicketDownloadService.TAG))) {

	                    TicketDownloadService.startIfUserIsLoggedIn(mActivity.getApplicationContext(), mResultReceiver);
	                }
	            }
	        }
	    }
	}
