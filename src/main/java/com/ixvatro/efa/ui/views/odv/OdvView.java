/*
 * Builds its child views once and rebinds them on each setOdv, so a list adapter can reuse one row
 * for different places.
 */
package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.FavoriteOdv;

/**
 * One place in a list: the icon of its type, its name and, below, its place (or the favourite's
 * own name above the place's full name). A header row shows its name only, in bold.
 */
public class OdvView extends LinearLayout {

	private final ImageView icon;
	private final TextView name;
	private final TextView place;
	private Odv odv;

	public OdvView(Context context) {
		this(context, null);
	}

	public OdvView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Padding and icon size are given in dp and converted to pixels for the screen density.
		int pad = UIHelper.convertDpToPixel(6, context);
		setPadding(pad, pad, pad, pad);
		icon = new ImageView(context);
		int size = UIHelper.convertDpToPixel(32, context);
		LayoutParams iconParams = new LayoutParams(size, size);
		iconParams.rightMargin = pad;
		addView(icon, iconParams);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		name = new TextView(context);
		name.setTextSize(16);
		place = new TextView(context);
		place.setTextSize(13);
		texts.addView(name);
		texts.addView(place);
		// Width 0 with weight 1 lets the texts take whatever width the icon and its margin leave.
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public Odv getOdv() {
		return odv;
	}

	public void setOdv(Odv odv) {
		this.odv = odv;
		boolean header = Odv.TYPE_HEADER.equals(odv.getType());
		// The place's own icon comes first. Otherwise a normal row gets its type's bitmap and a
		// header gets none.
		Bitmap bitmap = odv.getIcon() != null ? odv.getIcon() : header ? null : ImageHelper.getBitmap(getContext(), odv.getType());
		icon.setImageBitmap(bitmap);
		// A normal row without an icon stays INVISIBLE, so its 32 dp slot keeps names aligned with
		// other rows; a header gives up the slot with GONE.
		icon.setVisibility(bitmap != null ? VISIBLE : header ? GONE : INVISIBLE);
		name.setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);
		String second;
		// Only a favourite with a non-empty alias shows the alias, and it then shows the full name
		// below instead of the place name.
		if (odv instanceof FavoriteOdv && ((FavoriteOdv) odv).getAlias() != null && ((FavoriteOdv) odv).getAlias().length() > 0) {
			name.setText(((FavoriteOdv) odv).getAlias());
			second = odv.getFullName();
		} else {
			name.setText(odv.getName());
			second = odv.getPlaceName();
		}
		place.setText(second);
		// The second line is hidden when it is empty and on every header row.
		place.setVisibility(second != null && second.length() > 0 && !header ? VISIBLE : GONE);
	}
}
