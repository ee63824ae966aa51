/*
 * Decides which header layout a ticket shows right now by layering state-specific compilations
 * over the template's global one. getActiveComilation takes the template header, or a built-in
 * fallback when the template's header is missing or empty. It then merges in the valid, warn,
 * future and invalid compilations, in that order, for each state the ticket reports. Each merge
 * takes a slot from the specific compilation unless that slot is an inheritance marker, so later
 * states override earlier ones. The header view and the pager both use the merger, the pager to
 * color its page indicator.
 */
package de.rendavia.mticket.ticket;

import android.content.Context;

import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.rendavia.mticket.model.ticket.TicketHeaderContentAnalogClock;
import de.rendavia.mticket.model.ticket.TicketHeaderContentColor;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentInheritance;
import de.rendavia.mticket.model.ticket.TicketHeaderContentText;
import de.rentero.mobile.android.mvv.R;

public class TicketHeaderCompilationMerger {
	
	private Context mContext;
	private BaseTicket mTicket;
	private BaseTicketTemplate mTemplate;
	
	public TicketHeaderCompilationMerger(Context context, BaseTicket ticket, BaseTicketTemplate template) {
		mContext = context;
		mTicket = ticket;
		mTemplate = template;
	}
	
	public TicketHeaderCompilation getActiveComilation(){
		
		TicketHeader header = getTicketHeader();
		
		TicketHeaderCompilation result = header.getGlobalCompilation();
		
		// States are checked independently, so a ticket that is both current and in its warn
		// window gets the valid slots first and the warn slots on top; the invalid compilation,
		// merged last, takes precedence wherever it does not inherit.
		if(mTicket.isCurrent(mContext)){
			result = mergeCompilation(result, header.getValidCompilation());
		}
		
		if(mTicket.isWarn(mContext, header.getWarnTime())){
			result = mergeCompilation(result, header.getWarnCompilation());
		}
		
		if(mTicket.isFuture(mContext)){
			result = mergeCompilation(result, header.getFutureCompilation());
		}
		
		if(mTicket.isExpired(mContext)){
			result = mergeCompilation(result, header.getInvalidCompilation());
		}
		
		return result;
		
	}
	
	/**
	 * Builds a new compilation slot by slot: a TicketHeaderContentInheritance in specific keeps
	 * the general value, and anything else, null included, replaces it. When specific is null,
	 * general is returned unchanged, and when general is null the result is an empty compilation.
	 */
	private TicketHeaderCompilation mergeCompilation(TicketHeaderCompilation general, TicketHeaderCompilation specific){
		
		TicketHeaderCompilation result = new TicketHeaderCompilation();
		
		if(general != null && specific != null){
		
			if(!(specific.getBackground() instanceof TicketHeaderContentInheritance)) {
				result.setBackground(specific.getBackground());
			} else {
				result.setBackground(general.getBackground());
			}
			
			if(!(specific.getLeft() instanceof TicketHeaderContentInheritance)) {
				result.setLeft(specific.getLeft());
			} else {
				result.setLeft(general.getLeft());
			}
			
			if(!(specific.getTop() instanceof TicketHeaderContentInheritance)) {
				result.setTop(specific.getTop());
			} else {
				result.setTop(general.getTop());
			}
			
			if(!(specific.getBottom() instanceof TicketHeaderContentInheritance)) {
				result.setBottom(specific.getBottom());
			} else {
				result.setBottom(general.getBottom());
			}
			
			if(!(specific.getRight() instanceof TicketHeaderContentInheritance)) {
				result.setRight(specific.getRight());
			} else {
				result.setRight(general.getRight());
			}
		} else if(general != null) {
			result = general;
		}
		
		return result;
		
	}
	
	private TicketHeader getTicketHeader(){
		TicketHeader header;
		// A missing or empty template header falls back to a generated one, so the header areas
		// still get content.
		if(mTemplate.getHeader() == null || mTemplate.getHeader().isEmpty()){
			
			header = getFallbackTicketHeader();
			
		} else {
			header = mTemplate.getHeader(); 
		}
		
		return header;
	}

	/**
	 * Default header: black background, the ticket title in bold at size 19 and its description in
	 * italic at size 16, both in the theme's navigation text color, a white analog clock on the
	 * right and the template's "logo" image on the left when it exists.
	 */
	private TicketHeader getFallbackTicketHeader(){
		
		TicketHeader result = new TicketHeader();
		
		TicketHeaderCompilation global = new TicketHeaderCompilation();
		
		TicketHeaderContentColor gl_background = new TicketHeaderContentColor();
		gl_background.setColor(getColorString(android.R.color.black));
		global.setBackground(gl_background);
		
		TicketHeaderContentText gl_top = new TicketHeaderContentText();
		gl_top.setText(mTicket.getTitle());
		gl_top.setColor(EosViewUtils.convertColorToString(EosViewUtils.getThemeColor(mContext, R.attr.rentero_navigation_text)));
		gl_top.setSize(19);
		gl_top.setBold(true);
		global.setTop(gl_top);
		
		TicketHeaderContentText gl_bottom = new TicketHeaderContentText();
		gl_bottom.setText(mTicket.getDescription());
		gl_bottom.setColor(EosViewUtils.convertColorToString(EosViewUtils.getThemeColor(mContext, R.attr.rentero_navigation_text)));
		gl_bottom.setSize(16);
		gl_bottom.setBold(false);
		gl_bottom.setItalic(true);
		global.setBottom(gl_bottom);
		
		TicketHeaderContentAnalogClock gl_right = new TicketHeaderContentAnalogClock();
		gl_right.setColor("#FFFFFF");
		global.setRight(gl_right);
		
		if(mTemplate.getImages().containsKey("logo")){
			TicketHeaderContentImage gl_left = new TicketHeaderContentImage();
			gl_left.setKey("logo");
			global.setLeft(gl_left);
		}
		
		result.setGlobalCompilation(global);
		
		// The warn state turns the clock red; how its unset slots merge depends on what a new
		// TicketHeaderCompilation holds by default.
		TicketHeaderCompilation warn = new TicketHeaderCompilation();
		TicketHeaderContentAnalogClock warn_right = new TicketHeaderContentAnalogClock();
		warn_right.setColor("#FF0000");
		warn.setRight(warn_right);
		result.setWarnCompilation(warn);
		
		TicketHeaderCompilation future = new TicketHeaderCompilation();
		// A null slot is not an inheritance marker, so merging this compilation sets the right
		// slot of the result to null for a future ticket.
		future.setRight(null);
		result.setFutureCompilation(future);
		
		return result;
		
	}
	
	/**
	 * Resolves a color resource and formats it as the string form that the content classes store.
	 */
	private String getColorString(int res_id) {
		return EosViewUtils.convertColorToString(mContext.getResources().getColor(res_id));
	}

}
