/*
 * Binds the map curtain, MapView, sliding panel and detail container of a ClubMapFragment by their
 * ids, and nulls the same four fields again. inject casts each view to the field's type through
 * the ButterKnife finder; reset writes null to the fields inject assigns.
 */
package de.syvino.ui.club;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.google.android.gms.maps.MapView;

import de.syvino.R;
import de.syvino.ui.widget.SlidingUpPanelLayout;

public class ClubMapFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ClubMapFragment target, Object source) {
    View view;
    // findRequiredView takes the field description so that an error for a missing view names the
    // field.
    view = finder.findRequiredView(source, R.id.mapCurtain, "field 'mMapCurtain'");
    target.mMapCurtain = view;
    target.mMapView = (MapView) finder.findRequiredView(source, R.id.map, "field 'mMapView'");
    target.mSlidingPanel = (SlidingUpPanelLayout) finder.findRequiredView(source, R.id.slidingPanel, "field 'mSlidingPanel'");
    target.mClubDetailContainer = (FrameLayout) finder.findRequiredView(source, R.id.clubDetailFragment, "field 'mClubDetailContainer'");
  }

  /**
   * Clears exactly the four fields that inject assigns, so the fragment keeps no reference to
   * those views.
   */
  public static void reset(ClubMapFragment target) {
    target.mMapCurtain = null;
    target.mMapView = null;
    target.mSlidingPanel = null;
    target.mClubDetailContainer = null;
  }
}
