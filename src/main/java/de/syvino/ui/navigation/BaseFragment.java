package de.syvino.ui.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

/**
 * Must be hosted by a BaseActivity. The methods below cast getActivity() and forward the call to
 * it.
 */
public class BaseFragment extends Fragment {

    /**
     * Pointer to external state (from Activity).
     */
    public Bundle mExternalSavedInstanceState;

    public void setLoadingIndicatorVisibility(boolean shouldShow, boolean animated) {
        ((BaseActivity) getActivity()).setLoadingIndicatorVisibility(shouldShow, animated);
    }

    public boolean getLoadingIndicatorVisibility() {
        return ((BaseActivity) getActivity()).getLoadingIndicatorVisibility();
    }

    /**
     * Hides content, shows retry button and handles button click.
     *
     * @param onClickListener    Optional custom click handler. If null the default handler
     *                           (data load and retry view handling) is used. If not null it should
     *                           have the same functionality as the default handler.
     */
    public void showRetryButton(View.OnClickListener onClickListener, Request request, RequestManager.RequestListener requestListener) {
        ((BaseActivity) getActivity()).showRetryButton(onClickListener, request, requestListener);
    }

    /**
     * @return true if the back button was handled by the fragment
     */
    public boolean onBackPressed() {
        // The default leaves back handling to the activity. Subclasses return true to consume the
        // press.
        return false;
    }
    
}
