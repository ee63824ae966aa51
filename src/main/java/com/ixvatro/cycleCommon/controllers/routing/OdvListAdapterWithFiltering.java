/*
 * Supplies autocomplete suggestions for a location text field. The lazily built Filter answers an
 * empty query at once with the current position plus recently used entries when a provider is set.
 * For other text it schedules a stop-finder request to start 700 ms later, sets a 5000 ms cancel
 * timer and returns an empty array immediately. When the request answers, results are sorted, an
 * optional best match is moved to the front, and publishResults is run through a post to the
 * parent view. Aborts and the timeout show a warning icon instead. The static bestmatch field
 * links the comparator to the response handler.
 */
package com.ixvatro.cycleCommon.controllers.routing;

import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Filter;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.ui.views.odv.IRecentOdvsProvider;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public class OdvListAdapterWithFiltering extends OdvListAdapter {

    private static final String LOG_TAG = "OdvListAdapterWithFiltering";
    private Filter myFilter;
    /**
     * When true, the next performFiltering call resets it and returns null results; publishResults
     * then invalidates the list, so exactly one filtering pass does no lookup.
     */
    private boolean ignoreNextTextChange = false;
    /**
     * By default suggestions are sorted by descending match quality; the constructor swaps in
     * category ordering for two configured sort modes.
     */
    Comparator<Odv> comparator = new MatchQualityComparator();
	private final AutoCompleteTextViewWithIcon parent;
	private final IRecentOdvsProvider recentOdvsProvider;
	/**
	 * Static, so it is shared by every adapter instance. It is reset before each sort and set only
	 * by OdvComparator.compare, so under MatchQualityComparator it stays null and no entry is
	 * moved.
	 */
	static Odv bestmatch = null;
	
	
    public OdvListAdapterWithFiltering(Context context, AutoCompleteTextViewWithIcon parent, IRecentOdvsProvider recentOdvsProvider) {
		super(context);
		this.parent = parent;
		this.recentOdvsProvider = recentOdvsProvider;
		if(AppConfig.getInstance().OdvSuggest_SortedBy.equals("BEST_FIRST_THEN_CATEGORIES") || AppConfig.getInstance().OdvSuggest_SortedBy.equals("VVS_STYLE"))
			comparator = new OdvComparator();
	}


	@Override
    public Filter getFilter() {
        if (this.myFilter != null)
            return this.myFilter;
        // Built once and reused; the no-argument Handlers bind to the Looper of the thread that
        // first calls getFilter.
        this.myFilter = new Filter() {
            // The single outstanding stop-finder request; response callbacks compare against it so
            // that results of replaced requests are dropped.
            private StopFinderRequest sfr;
            Handler stopFinderHandler = new Handler();
            Handler fireStopFinderHandler = new Handler();

            // Starts whatever request sfr holds when the delay expires; if sfr was cleared in the
            // meantime, nothing starts.
            Runnable fireStopFinderRunnable = new Runnable() {
            	
				@Override
                public void run() {
                    if (sfr != null) {
                        sfr.start();
                        }
                }
            };
            
                		


            // Timeout path: it cancels a pending start, abandons the request and shows the generic
            // server-error description rather than the request's own error.
            Runnable stopFinderCancelRunnable = new Runnable() {
                @Override
                public void run() {
                    fireStopFinderHandler.removeCallbacks(fireStopFinderRunnable);
                    if (sfr != null ) {
                        sfr.setHttpListener(null);
                        sfr.abort();
                        sfr = null;
                    }
                    OdvListAdapterWithFiltering.this.parent.post(new Runnable() {
                        @Override
                        public void run() {
                            String msg = I18n.get("Error_Http5xx.Description");

                            try {
                                OdvListAdapterWithFiltering.this.parent.hideWaitingIcon();
                                OdvListAdapterWithFiltering.this.parent.showWarningIcon(msg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            };

            
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Gives the text placed into the field when a suggestion is picked; non-Odv values
                // fall back to toString.
                return ((resultValue instanceof Odv) ? ((Odv) resultValue).getFullName() : resultValue.toString());
            }

            
            // Replaces any earlier request and returns an empty array at once; the real
            // suggestions arrive later through the posted publishResults call. The results list is
            // filled by the response handler.
            protected Odv[] fireStopInfoRequest(final CharSequence constraint) {
             
                final ArrayList<Odv> result = new ArrayList<Odv>();

                if (this.sfr != null) {
                    this.sfr.abort();
                    this.sfr = null;
                }
                this.sfr = new StopFinderRequest(constraint.toString(), new IHttpListener() {

					@Override
					public void onContentUpdate(HttpRequest request) {

					}

					@Override
					public void onResponseReceived(HttpRequest request) {
						// Identity check: a response from a request that has since been replaced
						// leaves the UI untouched.
						if (request.equals(sfr) && request == sfr) {
							stopFinderHandler
									.removeCallbacks(stopFinderCancelRunnable);
							fireStopFinderHandler
									.removeCallbacks(fireStopFinderRunnable);

							if (request instanceof StopFinderRequest) {
								StopFinderRequest sfr = (StopFinderRequest) request;
								ArrayList<Odv> odvs = sfr.getPossibleMatches();
								// Cleared so that the comparator picks the best match of this
								// response only. Ties keep the first entry seen with the highest
								// quality.
								OdvListAdapterWithFiltering.bestmatch = null;
								Collections.sort(odvs, OdvListAdapterWithFiltering.this.comparator);
								// Moves the highest-quality entry to the front regardless of
								// category. For example, a stop of quality 90 that category order
								// placed behind a loc entry of quality 50 becomes first.
								if (OdvListAdapterWithFiltering.bestmatch != null
										&& odvs.size() > 0) {
									odvs.remove(OdvListAdapterWithFiltering.bestmatch);
									odvs.add(0, OdvListAdapterWithFiltering.bestmatch);
								}
								result.addAll(odvs);
								OdvListAdapterWithFiltering.this.parent
										.post(new Runnable() {

											@Override
											public void run() {
												
												Filter.FilterResults fr = new Filter.FilterResults();
												// LinkedHashSet removes entries equal to an earlier
												// one while keeping first-occurrence order.
												if(AppConfig.getInstance().OdvSuggest_SortedBy.equals("VVS_STYLE")){
													LinkedHashSet<Odv> hs = new LinkedHashSet<Odv>();
													hs.addAll(result);
													result.clear();
													result.addAll(hs);
												}
													
												// Built on the parent's thread and passed straight
												// to publishResults, bypassing the Filter's own
												// delivery of performFiltering's result.
												fr.values = result
														.toArray(new Odv[0]);
												fr.count = result.size();
												OdvListAdapterWithFiltering.this.parent
														.hideWaitingIcon();
												publishResults(
														constraint, fr);
											}
										});

							}
						}
					}

					@Override
					public void onAborted(final HttpRequest request) {

						// Unlike the response handler, this check uses equals only, with no
						// identity test.
						if (request.equals(sfr)) {
							stopFinderHandler
									.removeCallbacks(stopFinderCancelRunnable);
							fireStopFinderHandler
									.removeCallbacks(fireStopFinderRunnable);
							OdvListAdapterWithFiltering.this.parent
									.post(new Runnable() {
										

										@Override
										public void run() {
											MDVHttpRequestError error = request
													.getError(request
															.getReturnCode());
											String msg = error.getHeader()
													+ "\n"
													+ error.getDescription();
											try {
												OdvListAdapterWithFiltering.this.parent
														.hideWaitingIcon();
												OdvListAdapterWithFiltering.this.parent
														.showWarningIcon(msg);
											} catch (Exception e) {
												e.printStackTrace();
											}

										}
									});
							MDVLogger
									.d(OdvListAdapterWithFiltering.LOG_TAG,
											"Stopfinderrequest aborted "
													+ request
															.getReturnCode());
						}
					}
				});
                // Limits the stop finder to one retry.
                this.sfr.setMaxRetries(1);

                this.fireStopFinderHandler.postDelayed(this.fireStopFinderRunnable, 700); // wait
                                                                                          // for
                                                                                          // autoComplete
                                                                                          // to
                                                                                          // stabilize
                this.stopFinderHandler.postDelayed(this.stopFinderCancelRunnable, 5000);
                // performFiltering therefore reports a count of 0 for text queries, and
                // publishResults invalidates the list until the posted result arrives.
                return new Odv[0];
            }
            

            // Android runs this on the Filter's worker thread, which is why all view changes are
            // posted to the parent.
            @Override
            protected Filter.FilterResults performFiltering(final CharSequence constraint) {
            	
                
            	FilterResults results;
                if (!OdvListAdapterWithFiltering.this.ignoreNextTextChange) {
                    MDVLogger.d(OdvListAdapterWithFiltering.LOG_TAG, "performing filtering: " + constraint);

                    // Drops the timeout of the previous request; fireStopInfoRequest schedules a
                    // new one for text queries.
                    this.stopFinderHandler.removeCallbacks(this.stopFinderCancelRunnable);

                    FilterResults r = new Filter.FilterResults();
                    // A null constraint yields results with count 0.
                    if (constraint != null) {
                    	 OdvListAdapterWithFiltering.this.parent.post(new Runnable() {					
        					
        					@Override
        					public void run() {
        						 try {
                                    OdvListAdapterWithFiltering.this.parent.showWaitingIcon();
                                    // The drop-down is dismissed only for non-empty text; for
                                    // empty text it stays open for the recent entries.
                                    if (constraint != null && constraint.length() > 0)
                                    	
                                    	OdvListAdapterWithFiltering.this.parent.dismissDropDown();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
        						
        					} //end run void
        				}); // end post runnable
                        Odv[] data;
                        // An empty field cancels both the pending start and any running lookup, so
                        // late results cannot overwrite the recent-entries list.
                        if (constraint.toString().equals("")) {
                        	this.fireStopFinderHandler.removeCallbacks(this.fireStopFinderRunnable);
                        	if (this.sfr != null) {
                        		this.sfr.setHttpListener(null);
                        		this.sfr.abort();
                        		this.sfr = null;
                        	}
                        	// Without a provider the empty query returns results with count 0.
                        	if(recentOdvsProvider == null)
                            return r;
                           ArrayList<Odv> recentlyUsed = recentOdvsProvider.getLastOdvs();
                            Odv currentPosition = new Odv();
                            currentPosition.setCoords(0.0, 0.0);
                            currentPosition.setIcon(ImageHelper.getBitmap(getContext(),"current_position"));
                            currentPosition.setName(getContext().getString(R.string.current_position));
                            currentPosition.setType(Odv.TYPE_ODV_CURRENT_POSITION);
                            recentlyUsed.add(0, currentPosition);
                            // The header is inserted only when at least one recent entry exists.
                            // For example, two recent entries give [current position, header, r1,
                            // r2].
                            if (recentlyUsed.size() > 1){
                            	Odv odv = new Odv();
                                odv.setName(getContext().getString(R.string.recently_used_odvs));
                                odv.setPlaceName(null);
                                odv.setType(Odv.TYPE_HEADER);
                                odv.setIcon(null);
                                recentlyUsed.add(1, odv);
                            }
                            data = new Odv[recentlyUsed.size()];
                            recentlyUsed.toArray(data);
                        } else {
                            // request for odvs
                            data = fireStopInfoRequest(constraint);
                        }

                        
                        r.values = data;
                        r.count = data.length;
                        
                        
                    } 
                    results = r;
                }
                else {
                    OdvListAdapterWithFiltering.this.ignoreNextTextChange = false;
                    results = null;
                }
                return results;
            }

            @Override
            protected void publishResults(final CharSequence constraint, Filter.FilterResults results) {
            	
            	
            		// Only a non-empty result replaces the contents; an empty or null result
            		// invalidates the list instead.
            		if(results != null && results.count > 0) {
					OdvListAdapterWithFiltering.this.notifyDataSetChanged();
					OdvListAdapterWithFiltering.this.clear();

						for(Odv o : (Odv[])results.values) {
							OdvListAdapterWithFiltering.this.addUnfiltered(o);
						}
						try {
							OdvListAdapterWithFiltering.this.parent
									.showDropDown();
							// An empty query fires no request, so the waiting icon shown in
							// performFiltering is hidden here.
							if (constraint != null && constraint.toString()
									.length() == 0) {
								OdvListAdapterWithFiltering.this.parent
										.hideWaitingIcon();
								OdvListAdapterWithFiltering.this.parent
										.showDropDown();
							}
						} catch (WindowManager.BadTokenException e) {
							e.printStackTrace();
						}
					} else {
							OdvListAdapterWithFiltering.this.notifyDataSetInvalidated();
						}
                            
                }
            };
            return this.myFilter;
        }

    
    	public void setIgnoreNextTextChange(boolean ignoreNextTextChange) {
        this.ignoreNextTextChange = ignoreNextTextChange;
    }
	 /**
	  * Orders by the index of the type in categories: loc, stop, POI, then street, with unknown
	  * types last via Integer.MAX_VALUE. For example, a POI (2) sorts before a street (3). Ties
	  * are broken by name, or in VVS_STYLE by descending match quality. Each call also updates
	  * bestmatch to the highest-quality entry seen.
	  */
	 class OdvComparator implements Comparator<Odv>{
		 Integer left;
		 Integer right;
		 List<String> categories = new ArrayList<String>();
		 	public OdvComparator(){
		 		categories.add("loc");
		 		categories.add(Odv.TYPE_ODV_STOP);
		 		categories.add(Odv.TYPE_ODV_POI);
		 		categories.add(Odv.TYPE_ODV_STREET);
		 	}

			@Override
			public int compare(Odv lhs, Odv rhs) {
				Integer leftQuality;
				Integer rightQuality;
				String leftComparingName;
				String rightComparingName;
				 
				 if(bestmatch == null)
					bestmatch = lhs;
				 if(lhs.getMatchQuality() > bestmatch.getMatchQuality())
					bestmatch = lhs;
				 if(rhs.getMatchQuality() > bestmatch.getMatchQuality())
					bestmatch = rhs;
				 left = categories.indexOf(lhs.getType());
				 right = categories.indexOf(rhs.getType());
				 if(left == -1)
					 left = Integer.MAX_VALUE;
				 if(right == -1)
					 right = Integer.MAX_VALUE;
				 int i = (left.compareTo(right));
				 
				 if(i == 0)
					 if (AppConfig.getInstance().OdvSuggest_SortedBy
								.equals("VVS_STYLE")) {
						 leftQuality = lhs.getMatchQuality();
						 rightQuality = rhs.getMatchQuality();
						 leftComparingName = lhs.getFullNameWithPattern(
								"<place> <name>", "");
						 rightComparingName = rhs.getFullNameWithPattern(
								"<place> <name>", "");
						 // Only when both qualities are 0 is the place-and-name text compared
						 // alphabetically. If just one is 0, the quality comparison puts the
						 // non-zero entry first.
						 if ((leftQuality == 0) && (rightQuality == 0)) {
							 i = leftComparingName.compareTo(rightComparingName);
						 } else {
							 i = rightQuality.compareTo(leftQuality);
						 }
					 } else {
						 i = lhs.getName().compareTo(rhs.getName());
					 }
				 return i;
			}
			 
			 
		 }	
	 /**
	  * Sorts by descending match quality only and never sets bestmatch.
	  */
	 class MatchQualityComparator implements Comparator<Odv>{
		 	
	
			
			@Override
			public int compare(Odv lhs, Odv rhs) {
				
				return Integer.valueOf(rhs.getMatchQuality()).compareTo(Integer.valueOf(lhs.getMatchQuality()));
			}
			 
			 
		 }
	
}
