/*
 * Shows one club's details inside a sliding-up panel and starts a route-duration request for it.
 * onViewCreated binds the views, then the host calls setClub, which resets the scroll view, wires
 * the click handlers and fills the labels. setClub must come after onViewCreated, because those
 * steps use the bound views without null checks. The duration answer arrives through the
 * RequestListener callbacks, and the options menu captured in onCreateOptionsMenu is later toggled
 * by onExpanded and onCollapsed.
 */
package de.syvino.ui.club;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import butterknife.ButterKnife;

import com.selrolin.fontify.TextView;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.squareup.picasso.Picasso;

import de.syvino.R;
import de.syvino.aux.ThumborHelper;
import de.syvino.aux.Tools;
import de.syvino.data.dao.WSDao;
import de.syvino.data.model.Club;
import de.syvino.ui.navigation.BaseActivity;
import de.syvino.ui.widget.ObservableScrollView;
import de.syvino.ui.widget.SlidingUpPanelLayout;

import java.util.List;

/**
 * Registers itself as the listener for the duration request, so the RequestListener callbacks
 * below receive its answer.
 */
public class ClubDetailFragment extends Fragment implements RequestManager.RequestListener {
    private static final String TAG = ClubDetailFragment.class.getSimpleName();
    public static final String SCREEN_NAME = "Club Detail Screen";

    /**
     * Optional host; every use is null-checked. It must be set before onViewCreated for the panel
     * drag setup to happen.
     */
    private ClubFragmentHost mClubFragmentHost;

    /**
     * All view fields below are filled only by getViewsFromParent and stay null until
     * onViewCreated has run.
     */
    TextView mTitle;

    TextView mSubTitle;

    RatingBar mRatingBarOverall;

    ImageView mClubImage;

    ImageView mClubIcon;

    View mClubIconDivider;

    View mClubScrollShadow;

    TextView mClubType;

    TextView mClubHandycap;

    TextView mClubPrice;

    TextView mClubRating;

    TextView mClubSince;

    TextView mClubSlope;

    TextView mClubGuests;

    TextView mClubPar;

    TextView mClubSpecials;

    TextView mClubPhone;

    TextView mClubBooking;

    TextView mClubDescription;

    ObservableScrollView mScrollView;

    TextView mRouteDuration;

    FrameLayout mContainerRoute;

    FrameLayout mContainerDescription;

    LinearLayout mContainerHeader;

    FrameLayout mContainerRating;

    Picasso mPicasso;

    private Club mClub;

    /**
     * Captured in onCreateOptionsMenu; onExpanded and onCollapsed dereference it, so they must not
     * run before the menu exists.
     */
    private Menu mMenu;

    /**
     * The most recent duration request; onRequestFinished compares incoming requests against it
     * with equals.
     */
    private Request mDurationRequest;

    public static ClubDetailFragment newInstance() {
        return new ClubDetailFragment();
    }

    public void setClubFragmentHost(ClubFragmentHost clubFragmentHost) {
        this.mClubFragmentHost = clubFragmentHost;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and mMenu stays null.
        setHasOptionsMenu(true);

        mPicasso = Tools.getPicasso(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_club_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding must come first, since the host setup below passes mContainerHeader to the
        // panel.
        getViewsFromParent(view);

        if (mClubFragmentHost != null) {
            // The header becomes the panel's drag handle, so only drags on it move the panel.
            mClubFragmentHost.getSlidingUpPanelLayout().setDragView(mContainerHeader);
            mClubFragmentHost.getSlidingUpPanelLayout().setShadowDrawable(getResources().getDrawable(R.drawable.above_shadow));
        }
    }

    /**
     * A missing id leaves its field null; setText and the rating-bar step tolerate that, but the
     * other fields are used without checks.
     */
    private void getViewsFromParent(View view) {
        mTitle = ButterKnife.findById(view, R.id.title);
        mSubTitle = ButterKnife.findById(view, R.id.subTitle);
        mRatingBarOverall = ButterKnife.findById(view, R.id.ratingBarOverall);
        mClubImage = ButterKnife.findById(view, R.id.clubImage);
        mClubIcon = ButterKnife.findById(view, R.id.club_icon);
        mClubIconDivider = ButterKnife.findById(view, R.id.club_icon_divider);
        mClubScrollShadow = ButterKnife.findById(view, R.id.shadow_shrollview);

        mClubType = ButterKnife.findById(view, R.id.clubType);
        mClubHandycap = ButterKnife.findById(view, R.id.clubHandycap);
        mClubPrice = ButterKnife.findById(view, R.id.clubPrice);
        mClubRating = ButterKnife.findById(view, R.id.clubRating);
        mClubSince = ButterKnife.findById(view, R.id.clubSince);
        mClubSlope = ButterKnife.findById(view, R.id.clubSlope);
        mClubGuests = ButterKnife.findById(view, R.id.clubGuests);
        mClubPar = ButterKnife.findById(view, R.id.clubPar);
        mClubSpecials = ButterKnife.findById(view, R.id.clubSpecials);
        mClubPhone = ButterKnife.findById(view, R.id.clubPhone);
        mClubBooking = ButterKnife.findById(view, R.id.clubBooking);
        mClubDescription = ButterKnife.findById(view, R.id.clubDescription);
        mScrollView = ButterKnife.findById(view, R.id.scrollView);
        mRouteDuration = ButterKnife.findById(view, R.id.routeDuration);
        mContainerRoute = ButterKnife.findById(view, R.id.container_route);
        mContainerDescription = ButterKnife.findById(view, R.id.container_description);
        mContainerHeader = ButterKnife.findById(view, R.id.container_header);
        mContainerRating = ButterKnife.findById(view, R.id.container_rating);
    }

    /**
     * club must not be null, because setupClickListener reads its phone and website directly;
     * setupViews runs last and also starts the duration request.
     */
    public void setClub(Club club) {
        this.mClub = club;
        this.setupScrollview();
        this.setupClickListener();
        this.setupViews();
    }

    private void setupScrollview() {
        // Resets the scroll position when a new club is shown. The listener is replaced on each
        // call, not stacked.
        mScrollView.scrollTo(0, 0);
        mScrollView.setOnScrollChangedListener(new ObservableScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                // The shadow appears only while scrolled, e.g. y = 12 shows it and a return to y =
                // 0 hides it.
                if (y == 0) {
                    mClubScrollShadow.setVisibility(View.INVISIBLE);
                } else {
                    mClubScrollShadow.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void setupClickListener() {
        mContainerRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClubFragmentHost != null) {
                    mClubFragmentHost.startNavigationToClub(mClub);
                }
            }
        });

        // The phone label is green and clickable only when a dialer can handle the number;
        // otherwise it is black and any listener set for an earlier club stays attached.
        if (hasPhoneFeature()) {
            mClubPhone.setTextColor(getResources().getColor(R.color.primary_green));
            mClubPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dial();
                }
            });
        } else {
            mClubPhone.setTextColor(Color.BLACK);
        }

        // The booking label shows getBooking text, but a click opens getWebsite; getWebsite must
        // not return null.
        if (!mClub.getWebsite().isEmpty()) {
            mClubBooking.setTextColor(getResources().getColor(R.color.primary_green));
            mClubBooking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mClub.getWebsite().isEmpty()) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mClub.getWebsite()));
                        startActivity(i);
                    }
                }
            });
        } else {
            mClubBooking.setTextColor(Color.BLACK);
        }

        // The host activity must be a BaseActivity for this cast; the callback only updates the
        // rating bar and leaves mClub unchanged.
        mContainerRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClub != null) {
                    ((BaseActivity)getActivity()).itemRatingPopup(mClub, new BaseActivity.OnRatingChangedListener() {
                        @Override
                        public void onRatingChanged(Club club, double rating) {
                            mRatingBarOverall.setRating((float) rating);
                        }
                    });
                }
            }
        });
    }

    /**
     * Rechecks hasPhoneFeature, because the options menu path can reach this without the label
     * check.
     */
    private void dial() {
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mClub.getPhone()));
        if (hasPhoneFeature()) {
            startActivity(dialIntent);
        }
    }

    /**
     * True only when the phone is non-empty and at least one activity resolves ACTION_DIAL for its
     * tel: URI. An empty phone returns false without querying the PackageManager; getPhone must
     * not return null.
     */
    private boolean hasPhoneFeature() {

        boolean bRetVal = false;
        if(!mClub.getPhone().isEmpty()){
            Intent dialIntent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mClub.getPhone()));
            List<ResolveInfo> callAppsList = getActivity().getPackageManager().queryIntentActivities(dialIntent, 0);
            if(callAppsList.size()>0)
                bRetVal = true;
        }

        return bRetVal;
    }

    /**
     * Empty or null fields show "N/A" through setText. Logo, image and description toggle
     * visibility, and the duration request runs last.
     */
    private void setupViews() {
        if (mClub != null) {
            setText(mTitle, mClub.getTitle(), "N/A");
            setText(mSubTitle, mClub.getAddress(), "N/A");
            setText(mClubType, mClub.getCourse(), "N/A");
            setText(mClubHandycap, mClub.getQualification(), "N/A");
            setText(mClubPrice, mClub.getGreenfee(), "N/A");
            setText(mClubRating, mClub.getCr(), "N/A");
            setText(mClubSince, mClub.getEstablished(), "N/A");
            setText(mClubSlope, mClub.getSlope(), "N/A");
            setText(mClubGuests, mClub.getGuest(), "N/A");
            setText(mClubPar, mClub.getPar(), "N/A");
            setText(mClubSpecials, mClub.getSpecial(), "N/A");
            setText(mClubPhone, mClub.getPhone(), "N/A");
            setText(mClubBooking, mClub.getBooking(), "N/A");

            // The divider is shown or hidden together with the icon, so no divider appears without
            // a logo.
            if (mClub.getLogo() != null) {
                mClubIconDivider.setVisibility(View.VISIBLE);
                mClubIcon.setVisibility(View.VISIBLE);
                mPicasso.load(mClub.getLogo()).into(mClubIcon);
            } else {
                mClubIconDivider.setVisibility(View.GONE);
                mClubIcon.setVisibility(View.GONE);
            }

            // A null URL skips the load, so the image from the previously shown club stays
            // visible.
            if (mClub.getImageUrl() != null) {
                ThumborHelper.getImage(mPicasso, mClubImage, mClub.getImageUrl());
            }

            // TextUtils.isEmpty treats null and "" alike, so both hide the whole description
            // container.
            if (TextUtils.isEmpty(mClub.getDescription()) ) {
                mContainerDescription.setVisibility(View.GONE);
            } else {
                mContainerDescription.setVisibility(View.VISIBLE);
                setText(mClubDescription, mClub.getDescription(), "");
            }

            if (mRatingBarOverall != null)
                mRatingBarOverall.setRating(mClub.getRating());

            // The route duration is requested only when both a host and a last known location
            // exist. The result arrives in onRequestFinished; until then the label stays empty.
            mRouteDuration.setText("");
            // Reset before a possible new request, so an answer still pending for the previous
            // club fails the equals check even when no new request is made.
            mDurationRequest = null;
            if(mClubFragmentHost != null) {
                Location lastKnownLocation = mClubFragmentHost.getLastKnownLocation();
                if (lastKnownLocation != null) {
                    double sourceLatitude = lastKnownLocation.getLatitude();
                    double sourceLongitude = lastKnownLocation.getLongitude();
                    double destinationLatitude = mClub.getLatitude();
                    double destinationLongitude = mClub.getLongitude();
                    // Source is the device's last known position and destination the club's; this
                    // fragment receives the answer.
                    mDurationRequest = WSDao.getDuration(sourceLatitude, sourceLongitude, destinationLatitude, destinationLongitude, getActivity(), this);
                }
            }
        }
    }

    /**
     * Falls back to def for a null or empty text, e.g. a null greenfee shows "N/A"; a null view is
     * skipped.
     */
    private void setText(TextView view, String text, String def) {
        if (view != null) {
            String result = TextUtils.isEmpty(text) ? def : text;
            view.setText(result);
        }
    }

    /**
     * The menu must contain action_search, action_filter and action_call. The call item shows only
     * when hasPhoneFeature is true, and mClub must already be set.
     */
    public void onExpanded() {
        mMenu.findItem(R.id.action_search).setVisible(false);
        mMenu.findItem(R.id.action_filter).setVisible(false);
        mMenu.findItem(R.id.action_call).setVisible(hasPhoneFeature());
    }

    /**
     * Restores the list actions and always hides the call item, whatever the phone state.
     */
    public void onCollapsed() {
        mMenu.findItem(R.id.action_search).setVisible(true);
        mMenu.findItem(R.id.action_filter).setVisible(true);
        mMenu.findItem(R.id.action_call).setVisible(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dials only once a club is set, then always defers to super, so the event is never
        // reported as consumed here.
        if (item.getItemId() == R.id.action_call && mClub != null) {
            dial();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // A late answer for an earlier club is dropped. A missing or empty duration clears the
        // label, so the previous club's duration does not stay on screen.
        if (!request.equals(mDurationRequest)) {
            return;
        }
        // Starts empty, so an answer without the duration key clears the label.
        String time = "";

        if (resultData.containsKey("GetDurationOperation:durationText"))
            time = resultData.getString("GetDurationOperation:durationText");

        // getString may return null; TextUtils.isEmpty covers that case too.
        if(TextUtils.isEmpty(time))
            mRouteDuration.setText("");
        else {
            mRouteDuration.setText(time);
        }
    }

    /**
     * The error callbacks do nothing, so the label keeps the empty text set in setupViews.
     */
    @Override
    public void onRequestConnectionError(Request request, int statusCode) {

    }

    @Override
    public void onRequestDataError(Request request) {

    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {

    }

    /**
     * What the host must provide: the panel to configure, an optional last known location (null
     * skips the duration request), and navigation started from the route container.
     */
    public interface ClubFragmentHost {
        SlidingUpPanelLayout getSlidingUpPanelLayout();

        Location getLastKnownLocation();

        void startNavigationToClub(Club club);
    }
}
