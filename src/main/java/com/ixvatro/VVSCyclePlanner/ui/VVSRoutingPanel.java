/*
 * Keeps an ordered list of route points (origin first, destination last, stops between) in a
 * drag-sortable list and copies each edit into the routing controller, the routing history and the
 * hosting activity's main control list. initUI builds the points from odvList or the activity's
 * main control list, wires the buttons, then posts setPointEntries so that each row's text box is
 * bound to the controller as origin, destination or via after layout. Reordering, removing and
 * adding points all end in refreshList, which rebuilds the adapter, clears the controller's via
 * views and binds the rows again. A minute-tick receiver keeps the shown time current until the
 * user picks a date.
 */
package com.ixvatro.VVSCyclePlanner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.VVSCyclePlanner.R;
import com.ixvatro.VVSCyclePlanner.Utils;
import com.ixvatro.VVSCyclePlanner.VVSTabbedRoutingActivity;
import com.ixvatro.VVSCyclePlanner.controllers.PointListAdapter;
import com.ixvatro.VVSCyclePlanner.controllers.TransportationPoint;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.cycleCommon.controllers.routing.OdvListAdapterWithFiltering;
import com.ixvatro.cycleCommon.controllers.routing.ViaStop;
import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;
import com.ixvatro.cycleCommon.ui.RoutingPanel;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Each constructor casts its Context to VVSTabbedRoutingActivity, so building the panel in any
 * other context throws ClassCastException. The TextBoxListener interface delivers row text edits
 * to onTextChanged once setPointEntries has registered this panel on each box.
 */
public class VVSRoutingPanel extends RoutingPanel implements AutoCompleteTextViewWithIcon.TextBoxListener {

    /**
     * The add-point button adds a point only while the list holds fewer than this many, so that
     * button can grow the list to 10 points at most.
     */
    private final int MAX_LENGTH = 10;

    /**
     * Static, so every panel instance shares it. The add button resets it to two entries of 107
     * when the list reaches three points and appends one more 107 for each later point.
     */
    public static ArrayList<Integer> motSelections = new ArrayList<Integer>();

      private TextView dateTimeInput;
      /**
       * Set by userSelectedDate() and cleared by userSelectedNow() and the new-trip button; the
       * tick receiver reads it to decide whether to unregister itself.
       */
      boolean userSelectedDate = false;
     TimerTickReceiver timerTickReceiver = new TimerTickReceiver();
     private TextView addPointButton;
     /**
      * Index 0 is the origin, the last index is the destination, and index i in between matches
      * list row i and controller via index i - 1.
      */
     public ArrayList<TransportationPoint> transportationPoints;
     private PointListAdapter adapter;
     VVSTabbedRoutingActivity routingActivity;
     private DragSortListView routingPointsListView;
     /**
      * When this is non-null before initUI runs, it is used in place of the activity's main
      * control list as the source of points.
      */
     public List<Odv> odvList;
     private VVSRoutingPanel routPanel;
     /**
      * Removes index 0 until the list is empty. Each removal shifts the rest down, so index 0 is
      * always present while the loop runs.
      */
     protected void cleanViaPoints() {
         while (routingController.getViaTextViews().size() > 0) {
             routingController.removeVia(0);
         }
     }
    /**
     * Moves the dragged point, rebuilding its TransportationPoint from its Odv alone. It then sets
     * the new first and last points as origin and destination in both the controller and the
     * history, and rewrites the activity's control list index by index. Example: dragging row 2 to
     * row 0 in [A, B, C] gives [C, A, B], with origin C and destination B.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                Odv item = transportationPoints.remove(from).odvPoint;
                transportationPoints.add(to, new TransportationPoint(item));

                // A drop sets the divider to -25 dp, while a drag sets it to -22 dp.
                routingPointsListView.setDividerHeight(dpToPx(-25));
                getRoutingController().setOrigin(transportationPoints.get(0).odvPoint);
                getRoutingController().setDestination(transportationPoints.get(transportationPoints.size()-1).odvPoint);
                getRoutingController().getRoutingHistory().setOrigin(transportationPoints.get(0).odvPoint);
                getRoutingController().getRoutingHistory().setDestination(transportationPoints.get(transportationPoints.size() - 1).odvPoint);
                for(int i = 0; i < transportationPoints.size(); i++){
                    routingActivity.addPointToMainControlList(i, transportationPoints.get(i).odvPoint);
                }
                refreshList();
            }
        }
    };

    private DragSortListView.DragListener onDrag = new DragSortListView.DragListener() {
        @Override

        public void drag(int from, int to) {

            // Takes focus away from any row text box before the rows start to move.
            clearFocus();

            routingPointsListView.setDividerHeight(dpToPx(-22));

         }
    };

    public VVSRoutingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        routingActivity = (VVSTabbedRoutingActivity) context;

    }

    public VVSRoutingPanel(Context context) {
        super(context);
        routingActivity = (VVSTabbedRoutingActivity) context;

    }

    public VVSRoutingPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        routingActivity = (VVSTabbedRoutingActivity) context;

    }

    /**
     * Scales by the screen's horizontal physical density (xdpi) rather than the logical density.
     * Example: with xdpi 240 the factor is 1.5, so -25 gives -37.5, which Math.round turns into
     * -37.
     */
    public int dpToPx(int dp){

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));

        return px;

    }

    /**
     * Every call creates a fresh adapter over the same list. The delegate is set on the new
     * adapter, because the old one and its delegate are dropped.
     */
    protected void refreshList() {
        adapter = new PointListAdapter(VVSRoutingPanel.this.getContext(), 0, transportationPoints, VVSRoutingPanel.this);
        routingPointsListView.setAdapter(adapter);
        adapter.setDelegate(removeDelegate);
        getRoutingController().init();

        // Clears the controller's via text views, so that setPointEntries can create them again
        // for the new rows.
        cleanViaPoints();

        // The rows of the new adapter exist only after the list lays them out. Posting the call
        // defers the binding until those child views are there.
        routingPointsListView.post(new Runnable() {
              @Override
               public void run() {
                setPointEntries();
              }
        });

    }

    /**
     * Callbacks from PointListAdapter rows. Each one edits transportationPoints at a row index and
     * passes the change on to the controller and the activity.
     */
    private PointListAdapter.PointListAdapterDelegate removeDelegate = new PointListAdapter.PointListAdapterDelegate() {
        @Override
        public void removeItem(int position) {
            clearFocus();
            VVSRoutingPanel.this.requestFocus();
            // The list size before removal tells whether the removed row was the last one.
            // Example: in [A, B, C, D], removing row 3 makes C the destination, and removing row 0
            // makes B the origin. The list must still hold a point after the removal, because
            // get(0) follows.
            int preListSize = transportationPoints.size();
            transportationPoints.remove(position);
            if (position == 0) {
                routingController.setOrigin(transportationPoints.get(0).odvPoint);
            }
            if (position == preListSize - 1) {
                routingController.setDestination(transportationPoints.get(transportationPoints.size() - 1).odvPoint);
            }
            // The visibility is toggled here, not set. Dropping back to two points toggles the
            // mode buttons, which are shown while only origin and destination are listed.
            if (transportationPoints.size() == 2) {
                toggleMotButtonsVisibility();
            }
            refreshList();
            Utils.setListViewHeightBasedOnChildren(routingPointsListView);

            // The controller and history index vias without the origin, hence position - 1.
            // Example: removing row 2 of four removes via 1.
            if (routingController.getViaStops().size() > 0 && position != 0 && position != preListSize - 1) {

                routingController.removeVia(position - 1);
            }
            if(position > 0 && position < preListSize - 1){
                routingController.getRoutingHistory().removeViaStop(position - 1);
            }
            routingActivity.removePointFromControlList(position);

            routingActivity.turnToEmptyMap = true;

        }
        @Override
        public void setOriginFromAdapter(View v, Odv odv, int index){

            // Only the history origin is used here; the passed odv is ignored. The adapter is
            // detached and attached again so the box refreshes its suggestions.
            Odv origin = routingController.getRoutingHistory().getOrigin();
            AutoCompleteTextViewWithIcon originInput = (AutoCompleteTextViewWithIcon) v;
            if (origin != null) {
                transportationPoints.set(index, new TransportationPoint(origin));
                OdvListAdapterWithFiltering adapter = (OdvListAdapterWithFiltering) originInput.getAdapter();

                // Casting null selects the setAdapter overload typed for
                // OdvListAdapterWithFiltering.
                originInput.setAdapter((OdvListAdapterWithFiltering) null);
                originInput.setAdapter(adapter);
            }
        }

        @Override
        public void setDestinationFromAdapter(View v, Odv odv) {
            // The text is set while no adapter is attached, so AutoCompleteTextView does not start
            // filtering or show its dropdown for this programmatic text.
            Odv dest = routingController.getRoutingHistory().getDestination();
            AutoCompleteTextViewWithIcon destInput = (AutoCompleteTextViewWithIcon) v;
            if (dest != null) {
                OdvListAdapterWithFiltering adapter = (OdvListAdapterWithFiltering) destInput.getAdapter();

                destInput.setAdapter((OdvListAdapterWithFiltering) null);
                destInput.setText(dest.getFullName());
                destInput.setAdapter(adapter);
            }
        }

        @Override
        public void setMot(int position, int motValue, Odv odvPoint) {

            // Records the travel mode used to reach this point and the point it comes from. The
            // activity then receives a new ArrayList that holds the same TransportationPoint
            // objects.
            transportationPoints.get(position).comingFromMot = motValue;
            transportationPoints.get(position).comingFrom = odvPoint;
            routingActivity.transportationPoints = new ArrayList<>(transportationPoints);
        }
    };

    private LinearLayout settingsButton;

    private Button itOnly, ptOnly;

     @Override
     public void initUI() {

         routPanel = this;

        // This stays null when the activity has no saved mode list. The code below then falls back
        // to 107 for each middle leg.
        ArrayList<Integer> motList = null;
        if(routingActivity.transportationMots != null){
            motList = routingActivity.transportationMots;
         }
        // Points are appended below, so a list that already exists keeps its earlier entries.
        if(transportationPoints == null) {
            transportationPoints = new ArrayList<TransportationPoint>();
        }

        List<ViaStop> vias = getRoutingController().getRoutingHistory().getVias();
        List<Odv> controlList;
        if(odvList!=null) {
            controlList = odvList;
        } else {
            controlList = routingActivity.mainScreen.mainControlList;
            // With exactly two control points, one of which has a negative X coordinate, all
            // history vias are dropped. Each via is removed from both the history and the local
            // list returned by getVias.
            if(controlList.size()==2 && (controlList.get(0).getCoordX()<0||controlList.get(1).getCoordX()<0)){
                while(vias.size()>0){
                    getRoutingController().getRoutingHistory().removeViaStop(0);
                    vias.remove(0);
                }
            }
        }

        // With fewer than two control points, the origin is a new Odv with an empty name.
        if(controlList.size()>1) {
            transportationPoints.add(new TransportationPoint(controlList.get(0)));
        }   else {
            Odv originOdv = new Odv();
            originOdv.setName("");
            transportationPoints.add(new TransportationPoint(originOdv));
        }

        // When controlList is the activity's mainControlList, this block changes it too. The list
        // is first trimmed to its two ends by removing index 1 size - 2 times, then each history
        // via is inserted from index 1 onward. Example: [O, X, D] with vias V1, V2 becomes [O, D],
        // then [O, V1, V2, D].
        if (vias.size() > 0) {
            int size = routingActivity.mainScreen.mainControlList.size() - 2;
            int count;
            for(count=0;count<size;count++) {
                routingActivity.removePointFromControlList(1);
            }
            count = 1;
            while(vias.size()>0) {
                routingActivity.mainScreen.mainControlList.add(count, vias.get(0).stop);
                getRoutingController().getRoutingHistory().removeViaStop(0);
                vias.remove(0);
                count++;
            }
        }

        // Row 1 arrives from the origin with the controller's origin mode. Rows 2 to size - 2 take
        // motList[i - 1] when that entry exists, and 107 otherwise. Example: with [O, V1, V2, D],
        // V2 gets motList[1] when motList has at least two entries.
        if (controlList.size() > 2) {
            transportationPoints.add(new TransportationPoint(controlList.get(1), transportationPoints.get(0).odvPoint, routingController.getOriginMot()));

            for (int i = 2; i < controlList.size() - 1; i++) {
                int mot = 107;
                if (motList != null && motList.size() > i-1){
                    mot = motList.get(i-1);
                }
                transportationPoints.add(new TransportationPoint(controlList.get(i),  controlList.get(i - 1), mot));
            }
        }

        if(controlList.size() > 1) {
            // The destination gets a mode only when motList has exactly one entry per leg, that is
            // size - 1. Example: four points need three modes, and the last one is used.
            if (motList != null && motList.size() == controlList.size() - 1){
                int mot = motList.get(motList.size()-1);
                transportationPoints.add(new TransportationPoint(controlList.get(controlList.size() - 1),  controlList.get(controlList.size() - 2), mot));
            } else {
                 transportationPoints.add(new TransportationPoint(controlList.get(controlList.size() - 1)));
            }
        } else {
            Odv destiOdv = new Odv();
            destiOdv.setName("");
            transportationPoints.add(new TransportationPoint(destiOdv));
        }


        adapter = new PointListAdapter(getContext(), 0, transportationPoints, this);
        adapter.setDelegate(removeDelegate);

        routingPointsListView = (DragSortListView) findViewById(R.id.routing_points_listview);
         routingPointsListView.setScrollContainer(true);
        routingPointsListView.setAdapter(adapter);

        // Removing by gesture is off and sorting is on. The controller serves as both the
        // float-view manager and the touch listener, so touches on the list can start drags.
        DragSortController controller = new DragSortController(routingPointsListView);

        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
         controller.setDragInitMode(0);
        controller.setBackgroundColor(0);
        routingPointsListView.setFloatViewManager(controller);
        routingPointsListView.setOnTouchListener(controller);

        routingPointsListView.setDragEnabled(true);
        routingPointsListView.setDragListener(onDrag);
        routingPointsListView.setDropListener(onDrop);

        // Lets the text boxes inside the rows take focus while the list itself is neither
        // clickable nor focusable.
        routingPointsListView.setItemsCanFocus(true);
        routingPointsListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        routingPointsListView.setClickable(false);
        routingPointsListView.setFocusable(false);

         routingPointsListView.setScrollContainer(false);

         // Sizes the list to the total height of its rows.
         Utils.setListViewHeightBasedOnChildren(routingPointsListView);

         routingPointsListView.post(new Runnable() {
             @Override
             public void run() {
               setPointEntries();
            }
         });


        Button newRouteButton = (Button) findViewById(R.id.routing_activity_new_trip);
        newRouteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // Resets the trip to two empty points and shows the mode buttons again. It also
                // returns the time display to now and starts the tick receiver again, with any
                // registration exception caught.
                routingActivity.mainScreen.comingActivity = routingActivity.mainScreen.oneMapActivity;
                routingActivity.cleanControlList();
                transportationPoints.clear();
                transportationPoints.add(new TransportationPoint(new Odv()));
                transportationPoints.add(new TransportationPoint(new Odv()));
                refreshList();

                itOnly.setVisibility(View.VISIBLE);
                ptOnly.setVisibility(View.VISIBLE);
                itOnly.setClickable(true);
                ptOnly.setClickable(true);

                Utils.setListViewHeightBasedOnChildren(routingPointsListView);

                long timestamp = Calendar.getInstance().getTimeInMillis();
                updateTimeDate(timestamp, false);
                userSelectedDate = false;

                try {
                    getContext().registerReceiver(timerTickReceiver,
                            new IntentFilter(Intent.ACTION_TIME_TICK));
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }

        });


        addPointButton = (TextView) findViewById(R.id.routing_activity_add_point);
        addPointButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                clearFocus();

                // A new empty point is also appended to the activity's control list. With three
                // points, motSelections becomes two entries, one per leg; each later point adds
                // one more. Example: a fifth point leaves four entries.
                if(transportationPoints.size()<MAX_LENGTH) {
                    adapter = null;
                    Odv newOdv = new Odv();
                    newOdv.setName("");
                    transportationPoints.add(new TransportationPoint(newOdv));
                    routingActivity.addPointToMainControlList(newOdv);

                    if(transportationPoints.size() == 3) {

                        motSelections.clear();
                        motSelections.add(107);
                        motSelections.add(107);
                    } else {
                        motSelections.add(107);
                    }

                    Utils.setListViewHeightBasedOnChildren(routingPointsListView);

                    // Once there are more than two points, the mode buttons are hidden and
                    // disabled.
                    itOnly.setVisibility(View.INVISIBLE);
                    ptOnly.setVisibility(View.INVISIBLE);
                    itOnly.setClickable(false);
                    ptOnly.setClickable(false);

                    refreshList();
                }

            }
        });

        dateTimeInput = (TextView) findViewById(R.id.routing_activity_datetime_input);
        dateTimeInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // listener comes from the base RoutingPanel. This handler and the calculate
                // handler below both hand their clicks to it.
                listener.onDateTimeViewClicked(v);

            }
        });

        final Button calculateButton = (Button) findViewById(R.id.routing_activity_calculate);
        calculateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("KA","Button is clicked!");

                listener.onCalculateButtonClicked(v);
            }
        });

        settingsButton = (LinearLayout) findViewById(R.id.routing_activity_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                routingActivity.openSettings(transportationPoints);
            }
        });

        // Each button's tag holds a Boolean selection state. The click handlers unbox these tags,
        // so they rely on the restore block below having set them.
        itOnly = (Button) findViewById(R.id.routing_activity_bike_selection);
        ptOnly = (Button) findViewById(R.id.routing_activity_carry_bike_selection);

        itOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a toggle would leave both buttons off, the other one is switched on, so at
                // least one stays selected. The preference writes run in order, and the last one
                // wins. Example: only itOnly on gives "0", only ptOnly on gives "1", and both on
                // give "0", then "1", then "".
                boolean state = (Boolean) itOnly.getTag();
                itOnly.setTag(!state);
                if (!(Boolean) itOnly.getTag() && !(Boolean) ptOnly.getTag()) {
                    ptOnly.setTag(true);
                }
                if (!(Boolean) itOnly.getTag()) {
                    itOnly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_triptype_cycle, 0, 0, 0);
                } else {
                    ProfileManager.getInstance().setStatePreference("TripRequestPool.ExcludedBatch", "0");
                    itOnly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bike_selection_layers, 0, 0, 0);
                }
                if (!(Boolean) ptOnly.getTag()) {
                    ptOnly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_triptype_takebikealong, 0, 0, 0);
                } else {
                    ProfileManager.getInstance().setStatePreference("TripRequestPool.ExcludedBatch", "1");
                    ptOnly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.carrybike_selection_layers, 0, 0, 0);
                }
                if ((Boolean) itOnly.getTag() && (Boolean) ptOnly.getTag()) {
                    ProfileManager.getInstance().setStatePreference("TripRequestPool.ExcludedBatch", "");
                }
            }
        });
        ptOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the itOnly handler with the roles swapped. The same write order decides
                // the stored value.
                boolean state = (Boolean) ptOnly.getTag();
                ptOnly.setTag(!state);
                if (!(Boolean) ptOnly.getTag() && !(Boolean) itOnly.getTag()) {
                    itOnly.setTag(true);
                }
                if (!(Boolean) itOnly.getTag()) {
                    itOnly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_triptype_cycle, 0, 0, 0);
                } else {
                    ProfileManager.getInstance().setStatePreference("TripRequestPool.ExcludedBatch", "0");
                    itOnly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bike_selection_layers, 0, 0, 0);
                }
                if (!(Boolean) ptOnly.getTag()) {
                    ptOnly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_triptype_takebikealong, 0, 0, 0);
                } else {
                    ProfileManager.getInstance().setStatePreference("TripRequestPool.ExcludedBatch", "1");
                    ptOnly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.carrybike_selection_layers, 0, 0, 0);
                }
                if ((Boolean) itOnly.getTag() && (Boolean) ptOnly.getTag()) {
                    ProfileManager.getInstance().setStatePreference("TripRequestPool.ExcludedBatch", "");
                }
            }

        });

        // Restores the button states from the stored preference, and a missing value is treated as
        // "". The states are "" for both, "0" for itOnly alone and "1" for ptOnly alone, which
        // matches what the click handlers write.
        String excludedBatch = ProfileManager.getInstance().getStatePreference("TripRequestPool.ExcludedBatch");
        if (excludedBatch == null)
            excludedBatch = "";
        if (excludedBatch.equals("")) {
            itOnly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bike_selection_layers, 0, 0, 0);
            itOnly.setTag(true);
            ptOnly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.carrybike_selection_layers, 0, 0, 0);
            ptOnly.setTag(true);
        }
        else if (excludedBatch.equals("0")) {
            itOnly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bike_selection_layers, 0, 0, 0);
            itOnly.setTag(true);
            ptOnly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_triptype_takebikealong, 0, 0, 0);
            ptOnly.setTag(false);
        }
        else if (excludedBatch.equals("1")) {
            itOnly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_triptype_cycle, 0, 0, 0);
            itOnly.setTag(false);
            ptOnly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.carrybike_selection_layers, 0, 0, 0);
            ptOnly.setTag(true);
        }



        final Button history = (Button) findViewById(R.id.routing_activity_history);

        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Moves focus to the panel first. Each click installs a new focus listener on the
                // button before calling the history listener directly.
                routPanel.requestFocus();

                history.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            listener.onRoutingHistoryClicked();
                        }
                    }
                });

                listener.onRoutingHistoryClicked();

            }


        });

        fillPanel();

        // When more than two points were loaded, the mode buttons are hidden.
        if (transportationPoints.size() > 2) {
            itOnly.setVisibility(View.INVISIBLE);
            ptOnly.setVisibility(View.INVISIBLE);
            itOnly.setClickable(false);
            ptOnly.setClickable(false);
        }

    }

    /**
     * The child index is used as the point index, which holds because the list is sized to show
     * every row. The text box is the second child of each row's list_row_layout.
     */
    private void setPointEntries(){
        final ArrayList<AutoCompleteTextViewWithIcon> pointList = new ArrayList<AutoCompleteTextViewWithIcon>();
        final int childCount = routingPointsListView.getChildCount();
        for(int i=0; i < routingPointsListView.getChildCount(); i++) {

                if( routingPointsListView.getChildAt(i) !=null ) {

                    final AutoCompleteTextViewWithIcon entryPointView = (AutoCompleteTextViewWithIcon)
                            ((RelativeLayout)routingPointsListView.getChildAt(i)
                                    .findViewById(R.id.list_row_layout)).getChildAt(1);

                    entryPointView.setListener(this);

                    if(entryPointView != null) {

                         pointList.add(entryPointView);
                         final int position = i;

                        // The first row is bound as the origin and the last child as the
                        // destination, with the controller initialised after each. Middle rows
                        // become via text views, tagged with their index as a string, which
                        // onTextChanged parses back.
                        if(i==0){
                            routingController.setOriginInput(entryPointView);
                            routingController.init();
                            entryPointView.setTag("origin");
                        } else if(i==childCount-1){
                            routingController.setDestinationInput(entryPointView);
                            routingController.init();
                            entryPointView.setTag("destination");
                        } else if (transportationPoints.get(i).odvPoint != null) {
                            getRoutingController().initViaTextView(entryPointView, transportationPoints.get(i).odvPoint, transportationPoints.get(i).odvPoint.getMajorMot(), 0L);
                            entryPointView.setTag(i+"");
                        }

                        entryPointView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // A box becomes unfocusable when another box gains focus. Clicking
                                // it makes it focusable again, gives it focus and forces the soft
                                // keyboard open.
                                if(!entryPointView.isFocusable() && !entryPointView.isFocusableInTouchMode()) {
                                    entryPointView.setFocusable(true);
                                    entryPointView.setFocusableInTouchMode(true);

                                    entryPointView.requestFocus();

                                    InputMethodManager imm = (InputMethodManager) routingActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.toggleSoftInputFromWindow(entryPointView.getApplicationWindowToken(),
                                            InputMethodManager.SHOW_FORCED, 0);
                                }

                            }
                        });

                        entryPointView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                // On focus loss, the controller's current value is copied into the
                                // point and the activity list at this row. The origin and
                                // destination come from the controller, and a via comes from
                                // controller via stop position - 1. Empty text then writes a blank
                                // Odv at the same index, replacing what was just stored.
                                if (!hasFocus) {

                                    if (position == 0) {
                                        transportationPoints.set(position, new TransportationPoint(routingController.getOrigin()));
                                        routingActivity.addPointToMainControlList(0, routingController.getOrigin());
                                        if ("".equals(entryPointView.getText().toString())) {
                                            routingActivity.addPointToMainControlList(0, new Odv());
                                        }
                                    } else if (position == childCount - 1) {
                                        if (position < transportationPoints.size()) {
                                            transportationPoints.set(position, new TransportationPoint(routingController.getDestination()));
                                            routingActivity.addPointToMainControlList(position, routingController.getDestination());
                                        } else if (transportationPoints.size() == 2) {
                                            routingController.setDestination(transportationPoints.get(position - 1).odvPoint);
                                        }
                                        if ("".equals(entryPointView.getText().toString())) {
                                            routingActivity.addPointToMainControlList(position, new Odv());
                                        }
                                    } else if (position > 0 && position < transportationPoints.size() - 1) {
                                        if (routingController.getViaStops().size() > position - 1) {
                                            transportationPoints.set(position, new TransportationPoint(routingController.getViaStops().get(position - 1)));
                                            routingActivity.addPointToMainControlList(position, routingController.getViaStops().get(position - 1));
                                        }
                                        if ("".equals(entryPointView.getText().toString())) {
                                            routingActivity.addPointToMainControlList(position, new Odv());
                                        }
                                    }

                                    entryPointView.setClearButtonVisibility(false);

                                    entryPointView.invalidate();

                                } else {

                                    // only one entry stays focusable while another one is edited
                                    if (position != 0) {
                                        for (AutoCompleteTextViewWithIcon view : pointList) {
                                            if (view != entryPointView) {
                                                view.setFocusable(false);
                                                view.setFocusableInTouchMode(false);
                                            }
                                        }
                                    }

                                    entryPointView.setClearButtonVisibility(true);
                                }
                            }
                        });
                    }
            }
        }
    }

    @Override
    public void onCalculateButtonClicked(View view) {

        // If focus moves from a row text box to the panel here, that box's focus-loss handler
        // stores its point before the base calculate logic runs.
        routPanel.requestFocus();
        super.onCalculateButtonClicked(view);

    }

    @Override
    public void setOrigin(Odv origin) {
        // A non-null origin is mirrored into index 0 of the activity's control list before the
        // base class handles it.
        if(origin != null) {
            routingActivity.addPointToMainControlList(0, origin);
        }

        super.setOrigin(origin);
    }

    @Override
    public void setDestination(Odv destination) {
        // A non-null destination replaces the last entry of the activity's control list.
        if(destination != null) {
            routingActivity.addPointToMainControlList(routingActivity.mainScreen.mainControlList.size() - 1, destination);
        }

        super.setDestination(destination);
    }

    @Override
    public void setVias(List<Odv> list) {
        // Inserts the vias at index 1 onward, ahead of the existing entries. Example: [O, D] with
        // [V1, V2] becomes [O, V1, V2, D]. The base implementation is not called.
        List<Odv> mainList = routingActivity.mainScreen.mainControlList;
        for(int i=0;i<list.size();i++) {
            mainList.add(i+1, list.get(i));
        }
    }

    @Override
    public void updateTimeDate(Long milliseconds, boolean isArrival) {
        // Turns the millisecond time into a Date through Calendar and formats it with
        // DateTimeHelper, passing along the arrival flag.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliseconds);
        SpannableString dateTime = new SpannableString(DateTimeHelper.getDepartureArrivalDateTime(cal.getTime(),
                isArrival));
        dateTime.setSpan(null, 0, dateTime.length(),
                SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        dateTimeInput.setText(dateTime);
    }

    @Override
    protected void fillPanel() {
        super.fillPanel();

        // A timestamp of -1 from the history is replaced by the current time.
        long timestamp = routingController.getRoutingHistory().getTimestamp();

        if(timestamp == -1) {
            timestamp = Calendar.getInstance().getTimeInMillis();
         }

        boolean isArrival = routingController.getRoutingHistory().isArrival();
        updateTimeDate(timestamp, isArrival);

        // Starts the minute ticks that keep the shown time current. Exceptions are printed, not
        // thrown.
        try {
             getContext().registerReceiver(timerTickReceiver,
                    new IntentFilter(Intent.ACTION_TIME_TICK));
        } catch (Exception e) {


            e.printStackTrace();
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is wrapped.
        try {
            getContext().unregisterReceiver(timerTickReceiver);
        } catch (Exception e) {


            e.printStackTrace();
        }

    }

    @Override
    public void userSelectedDate() {
        super.userSelectedDate();

        // Once the user fixes a date, the flag is set and the tick updates stop.
        userSelectedDate = true;

        try {
            getContext().unregisterReceiver(timerTickReceiver);
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    @Override
    public void userSelectedNow() {
        super.userSelectedNow();

        // Returning to now clears the flag and starts the tick updates again.
        userSelectedDate = false;

        try {
            getContext().registerReceiver(timerTickReceiver,
                    new IntentFilter(Intent.ACTION_TIME_TICK));
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * ACTION_TIME_TICK is broadcast once a minute. Each tick redraws the time with the current
     * clock and the history's arrival flag.
     */
    class TimerTickReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(userSelectedDate) {
                try {
                     getContext().unregisterReceiver(timerTickReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


            updateTimeDate(Calendar.getInstance().getTimeInMillis(), routingController.getRoutingHistory().isArrival());
        }
    }

    public void setAndRefreshList(ArrayList<TransportationPoint> pointList) {
        // Adopts the caller's list without copying it. The list must not be empty, because its
        // first and last points become the controller's origin and destination.
        transportationPoints = null;
        transportationPoints = pointList;

        routingController.setOrigin(transportationPoints.get(0).odvPoint);
        routingController.setDestination(transportationPoints.get(pointList.size() - 1).odvPoint);

        // Rebuilds the adapter and clears the via views like refreshList, but it does not post
        // setPointEntries.
        adapter = new PointListAdapter(VVSRoutingPanel.this.getContext(), 0, transportationPoints, VVSRoutingPanel.this);
        routingPointsListView.setAdapter(adapter);

        adapter.setDelegate(removeDelegate);
        getRoutingController().init();
        cleanViaPoints();

        Utils.setListViewHeightBasedOnChildren(routingPointsListView);

        if (transportationPoints.size() > 2) {
            itOnly.setVisibility(View.INVISIBLE);
            ptOnly.setVisibility(View.INVISIBLE);
            itOnly.setClickable(false);
            ptOnly.setClickable(false);
        }
    }


    /**
     * Flips both mode buttons together between visible and clickable, and invisible and not
     * clickable, based only on itOnly's current visibility.
     */
    private void toggleMotButtonsVisibility() {
        if (itOnly.getVisibility() == View.VISIBLE) {
            itOnly.setVisibility(View.INVISIBLE);
            ptOnly.setVisibility(View.INVISIBLE);

            itOnly.setClickable(false);
            ptOnly.setClickable(false);
        } else {
            itOnly.setVisibility(View.VISIBLE);
            ptOnly.setVisibility(View.VISIBLE);

            itOnly.setClickable(true);
            ptOnly.setClickable(true);
        }
    }

    @Override
    public void onTextChanged(AutoCompleteTextView source, String newContent) {

        // The tag is set by setPointEntries. Clearing a via box whose tag is "2" calls
        // removeViaStopData(1, true), since via indexes skip the origin.
        String type = (String) source.getTag();

        if(!("origin".equals(type) || "destination".equals(type)) && type !=null && !"".equals(type) ) {
             if("".equals(newContent)) {
                 routingController.removeViaStopData(Integer.valueOf(type)-1,true);
            }
         }
        // Clearing any box sets the activity's turnToEmptyMap flag, but only when the main
        // screen's comingActivity is a VVSTabbedRoutingActivity.
        if("".equals(newContent) && routingActivity.mainScreen.comingActivity instanceof VVSTabbedRoutingActivity) {
            routingActivity.turnToEmptyMap = true;
         }
     }







}
