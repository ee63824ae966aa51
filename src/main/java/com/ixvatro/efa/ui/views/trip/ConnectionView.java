/*
 * Shows one Connection as origin and destination names, places and type icons, with optional via
 * stops and a favorite star. init inflates a layout and finds each child by resource name, so any
 * id a layout lacks leaves its field null and refreshView skips that part. setConnection stores
 * the connection and fills the children right away. A touch in the star's strip of a
 * FavoriteConnection is passed to the ToggleFavoriteListener instead of the normal handling. Via
 * rows appear only if the AppConfig flag was set when init ran.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;

import java.util.List;

public class ConnectionView extends FrameLayout {
    private TextView originName, originPlace, destinationName, destinationPlace;
    private ImageView originIcon, destinationIcon;
    private ImageView star;
    private LinearLayout viaGroup;

    private Bitmap filledFavoriteImage;
    private Bitmap emptyFavoriteImage;

    private Connection connection = null;
    private ToggleFavoriteListener toggleFavoriteListener = null;
    /**
     * Each inflated via row takes the current count as its id, and the count keeps growing across
     * refreshes without being reset.
     */
    int viaViewCount = 0;

    public ConnectionView(Context context) {
        super(context);
        init(R.layout.connection_view);
    }


    /**
     * A custom layout may leave out any of the looked-up ids; the matching parts are simply not
     * shown.
     */
    public ConnectionView(Context context, int layoutID) {
        super(context);
        init(layoutID);
    }

    public ConnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.connection_view);
    }

    public ConnectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.connection_view);
    }

    public Connection getConnection() {
        return this.connection;
    }

    /**
     * Existing children are removed first, so calling init again replaces the content.
     * getIdentifier returns 0 for a missing name, which is why each lookup is guarded by resID >
     * 0.
     */
    public void init(int layoutID) {
    	this.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root means the layout root's own layout params are not applied.
        View v = inflater.inflate(layoutID, null);
        this.addView(v);
        int resID = this.getResources().getIdentifier("origin_name", "id", this.getContext().getPackageName());
        if (resID > 0) {
            this.originName = (TextView) this.findViewById(resID);
        }
        resID = this.getResources().getIdentifier("origin_place", "id", this.getContext().getPackageName());
        if (resID > 0) {
            this.originPlace = (TextView) this.findViewById(resID);
        }
        resID = this.getResources().getIdentifier("origin_type_icon", "id", this.getContext().getPackageName());
        if (resID > 0) {
            this.originIcon = (ImageView) this.findViewById(resID);
        }
        resID = this.getResources().getIdentifier("destination_name", "id", this.getContext().getPackageName());
        if (resID > 0) {
            this.destinationName = (TextView) this.findViewById(resID);
        }
        resID = this.getResources().getIdentifier("destination_place", "id", this.getContext().getPackageName());
        if (resID > 0) {
            this.destinationPlace = (TextView) this.findViewById(resID);
        }
        resID = this.getResources().getIdentifier("destination_type_icon", "id", this.getContext().getPackageName());
        if (resID > 0) {
            this.destinationIcon = (ImageView) this.findViewById(resID);
        }
        resID = this.getResources().getIdentifier("connection_star", "id", this.getContext().getPackageName());
        if (resID > 0) {
            this.star = (ImageView) this.findViewById(resID);
        }
        // If the flag is off, viaGroup stays null and refreshView shows no vias.
        if(AppConfig.getInstance().Routing_Show_Vias_In_History){
            resID = this.getResources().getIdentifier("via_group", "id", this.getContext().getPackageName());
            if (resID > 0) {
                this.viaGroup = (LinearLayout) this.findViewById(resID);
            }
        }
        // Both star images are loaded by name. The filled one's width also sets the touch strip in
        // onTouchEvent.
        this.emptyFavoriteImage = ImageHelper.getBitmap(this.getContext(), "textbox_fav_off");
        this.filledFavoriteImage = ImageHelper.getBitmap(this.getContext(), "textbox_fav_on");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit strip is the left edge as wide as the filled star in RTL. Otherwise it is the
        // right edge, the image width plus 30 px: a width of 400 and an image of 40 give x > 330.
        if (this.connection instanceof FavoriteConnection) {
            FavoriteConnection fav = (FavoriteConnection)this.connection;
            if ((AppConfig.getInstance().Layout_RTL && event.getX() < this.filledFavoriteImage.getWidth())
                    || !AppConfig.getInstance().Layout_RTL && event.getX() > this.getWidth() - this.filledFavoriteImage.getWidth() - 30) {
                // Events in the strip other than ACTION_DOWN are consumed so they do not reach the
                // normal handling.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                if (this.toggleFavoriteListener != null) {
                    // The listener gets the pinned state from before the toggle. postInvalidate
                    // only redraws; the star bitmap is chosen in refreshView, which runs on
                    // setConnection.
                    this.toggleFavoriteListener.onStateToggled(this, fav.isPinned());
                    this.postInvalidate();
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * With a null connection nothing changes, so the previous content stays visible.
     */
    private void refreshView() {
        if (this.connection != null) {
            Bitmap image;
            if (this.originName != null) {
                // A current-position endpoint shows a localized label instead of its stored name.
                if (this.connection.getOrigin().getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
                    this.originName.setText(I18n.get("CurrentLocation"));
                } else {
                    this.originName.setText(this.connection.getOrigin().getName());
                }
            }
            if (this.originPlace != null) {
                // The place line is hidden when it is null, empty, or the same as the name.
                if (this.connection.getOrigin().getPlaceName() == null || this.connection.getOrigin().getPlaceName().length() == 0
                        || this.connection.getOrigin().getPlaceName().equals(this.connection.getOrigin().getName())) {
                    this.originPlace.setVisibility(GONE);
                } else {
                    this.originPlace.setVisibility(VISIBLE);
                    this.originPlace.setText(this.connection.getOrigin().getPlaceName());
                }
            }
            if (this.originIcon != null) {
                // The icon bitmap is looked up by using the endpoint's type string as the image
                // name.
                image = ImageHelper.getBitmap(this.getContext(), this.connection.getOrigin().getType());
                this.originIcon.setImageBitmap(image);
            }
            if (this.destinationName != null) {
                if (this.connection.getDestination().getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
                    this.destinationName.setText(I18n.get("CurrentLocation"));
                } else {
                    this.destinationName.setText(this.connection.getDestination().getName());
                }
            }
            if (this.destinationPlace != null) {
                if (this.connection.getDestination().getPlaceName() == null || this.connection.getDestination().getPlaceName().length() == 0
                        || this.connection.getDestination().getPlaceName().equals(this.connection.getDestination().getName())) {
                    this.destinationPlace.setVisibility(GONE);
                } else {
                    this.destinationPlace.setVisibility(VISIBLE);
                    this.destinationPlace.setText(this.connection.getDestination().getPlaceName());
                }
            }
            if (this.destinationIcon != null) {
                image = ImageHelper.getBitmap(this.getContext(), this.connection.getDestination().getType());
                this.destinationIcon.setImageBitmap(image);
            }
            // The star is shown only for a FavoriteConnection: filled when pinned, empty
            // otherwise.
            if (this.star != null) {
                if (this.connection instanceof FavoriteConnection) {
                    this.star.setVisibility(VISIBLE);
                    FavoriteConnection fav = (FavoriteConnection)this.connection;
                    if (fav.isPinned()) {
                        this.star.setImageBitmap(this.filledFavoriteImage);
                    } else {
                        this.star.setImageBitmap(this.emptyFavoriteImage);
                    }
                } else {
                    this.star.setVisibility(GONE);
                }
            }
            if(this.viaGroup != null){
                // Old rows are cleared first so repeated setConnection calls do not stack rows; a
                // null or empty via list leaves the group empty.
                viaGroup.removeAllViews();
                List<Odv> viaList = this.connection.getVias();
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
                if(viaList!=null && viaList.size()>0){
                    for(Odv via : viaList){
                        View v = inflater.inflate(R.layout.history_activity_list_item, null);
                        TextView name = (TextView)v.findViewById(R.id.via_name);
                        name.setText(via.getName());
                        TextView place = (TextView)v.findViewById(R.id.via_place);
                        place.setText(via.getPlaceName());
                        v.setId(viaViewCount);
                        viaViewCount++;
                        viaGroup.addView(v);
                    }
                }
            }
        }
    }

    public void setConnection(Connection conn) {
        this.connection = conn;
        this.refreshView();
    }

    public void setToggleFavoriteListener(ToggleFavoriteListener toggleFavoriteListener) {
        this.toggleFavoriteListener = toggleFavoriteListener;
    }

    /**
     * The currentState passed to onStateToggled is the pinned state before the user's tap.
     */
    public interface ToggleFavoriteListener {
        public void onLongPressed(ConnectionView view);
        public void onStateToggled(ConnectionView view, boolean currentState);
    }
}
