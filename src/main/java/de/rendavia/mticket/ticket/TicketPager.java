/*
 * Shows the ticket's pages in a ViewPager with a circle page indicator, over an optional Base64
 * background image taken from the template. configure must run after construction. It builds a
 * merger for the header state, applies the background, installs a TicketPagerAdapter and shows the
 * indicator only when there are at least two pages. The indicator's fill color comes from the
 * active header background, so both use the same header state.
 */
package de.rendavia.mticket.ticket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.rendavia.mticket.model.ticket.TicketHeaderContentColor;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient;
import de.rendavia.mticket.view.pageindicator.RenteroCirclePageIndicator;
import de.rendavia.ticketkauf.helper.Base64;
import de.rentero.mobile.android.mvv.R;

import java.io.ByteArrayInputStream;

public class TicketPager extends RelativeLayout {
	
	/**
	 * Used only to read the active header background for the indicator color.
	 */
	private TicketHeaderCompilationMerger mCompilationMerger;
	
	private ViewPager mPager;
	private RenteroCirclePageIndicator mPageIndicator;
	
	
	public TicketPager(Context context){
		super(context);
		setup();
	}
	
	public TicketPager(Context context, AttributeSet attrs){
		super(context, attrs);
		setup();
	}
	
	
	/**
	 * Inflates the layout into this view and keeps the pager and indicator, which configure relies
	 * on.
	 */
	private void setup() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.rentero_ticket_pager, this, true);
        
        mPager = (ViewPager) findViewById(R.id.rentero_ticket_view_pager);
        mPageIndicator = (RenteroCirclePageIndicator) findViewById(R.id.rentero_ticket_page_indicator);
	}
	
	public void configure(BaseTicket ticket, BaseTicketTemplate template){
		
		mCompilationMerger = new TicketHeaderCompilationMerger(getContext(), ticket, template);

		setBackground(template);
		
		mPager.setAdapter(new TicketPagerAdapter(getContext(), ticket, template));
		
		// With zero or one page the indicator is hidden, so it never shows a lone dot.
		if(mPager.getAdapter() != null && mPager.getAdapter().getCount() > 1){
			setPagerIndicatorFillColor(template);
			mPageIndicator.setViewPager(mPager);
		} else {
			mPageIndicator.setVisibility(View.GONE);
		}
		
	}
	
	@SuppressLint("NewApi")
	public void setBackground(BaseTicketTemplate template){
		
		// Without a background image the pager keeps its current background.
		if(template.getBackgroundImage() != null){
			
			try{
				
				ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decode(template.getBackgroundImage()));
				Bitmap bmp = BitmapFactory.decodeStream(inputStream);
	            
				BitmapDrawable background = new BitmapDrawable(getResources(), bmp);
				
				// decodeStream returns null for bytes that do not form an image, and then the
				// background is left unchanged.
				if(bmp != null){
					mPager.setBackgroundDrawable(background);
				}
				
			} catch(Exception e) {
				// an undecodable image leaves the default background in place
			}
        
		}
		
	}
	
	/**
	 * Starts from black; a solid color background supplies its color and a gradient its first
	 * color, while any other background type, such as an image, keeps black.
	 */
	public void setPagerIndicatorFillColor(BaseTicketTemplate template){
		int color = Color.BLACK;
		
		
		if(mCompilationMerger.getActiveComilation().getBackground() instanceof TicketHeaderContentColor){
			
			
			TicketHeaderContentColor con_color = (TicketHeaderContentColor) mCompilationMerger.getActiveComilation().getBackground();
			color = EosViewUtils.parseColor(con_color.getColor()); 
			
		}   
        
		if(mCompilationMerger.getActiveComilation().getBackground() instanceof TicketHeaderContentGradient){
			TicketHeaderContentGradient con_gradient = (TicketHeaderContentGradient) mCompilationMerger.getActiveComilation().getBackground();
			color = EosViewUtils.parseColor((String) con_gradient.getColors().get(0));
		}
		
		mPageIndicator.setFillColor(color);
		
	}
	

}
