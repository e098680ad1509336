/*
 * Runs the bottom panel that sits over the map. It holds an activity-info child fragment, a web
 * view of activity buttons and a bottom web view that slides up for pages such as the markers
 * filter. It also holds a running-activity strip with a stop button and an alert shown when
 * automatic detection is off. Both web views report their content height through resize listeners:
 * the panel grows at once and slides in from below, or slides down first and then shrinks.
 * vTopShadow copies each panel's translation, the running strip's slides call
 * activityFragment.adjustMapHeight on every frame, and wbInMovement makes resizes wait while the
 * bottom web view is closing.
 */
package com.talvavio.light.light.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLngBounds;
import com.talvavio.light.light.R;
import com.talvavio.light.light.Utils;
import com.talvavio.light.light.activities.MainActivity;
import com.talvavio.light.light.backend.interfaces.OnBasicTaskCompletedListener;
import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;
import com.talvavio.light.light.backend.interfaces.OnWebviewResizedListener;
import com.talvavio.light.light.services.ActivityService;

/**
 * Create it through getInstance so that activityFragment is set; the stop button, the running
 * strip's animations and the info panel all call into that fragment.
 */
public class ActBottomSheetFragment extends Fragment {
    /**
     * Runs once near the end of onCreateView, after the views are found but before the preference
     * texts are set, so it must be assigned before the view is created.
     */
    public OnBasicTaskCompletedListener onFragmentLoadedCallback;
    /**
     * Holds the URL of the page now in the bottom web view; closeWBBottom sets it to null.
     */
    public String wbBottomURL;
    WebViewFragment wbBottomFragment;
    ActivityFragment activityFragment;
    private View myView;
    private ActivityInfoFragment activityInfoFragment;
    private View fabStop, flAutDetAlert, llActivityNotRunning, flActivityRunning, flWebViewBottom, flActivityButtons;
    private WebViewFragment wbActivityButtons;
    /**
     * Holds the last pixel height given to flWebViewBottom by a resize. Each resize measures its
     * slide distance against it, and closing resets it to 0.
     */
    private int flWebViewBottomHeight = 0;
    /**
     * Holds the last pixel height given to flActivityButtons; it plays the same role for the
     * activity-buttons resize listener.
     */
    private int flWebViewActButtonsHeight = 0;
    /**
     * Set true by showWebViewBottom and false by closeWBBottom.
     */
    private boolean wbOpen = false;
    /**
     * True while closeWBBottom's slide-down runs, and resizes of the bottom web view are ignored
     * meanwhile. It goes back to false on the last frame, or when showWebViewBottom cancels that
     * slide.
     */
    private boolean wbInMovement = false;
    /**
     * While true, showActivityButtons keeps the buttons gone, but it still installs their resize
     * listener.
     */
    private boolean activityButtonsHidden = false;
    private View vTopShadow;

    public ActBottomSheetFragment() {

    }

    public static ActBottomSheetFragment getInstance(ActivityFragment activityFragment) {
        ActBottomSheetFragment actBottomSheetFragment = new ActBottomSheetFragment();
        actBottomSheetFragment.activityFragment = activityFragment;
        return actBottomSheetFragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Passing false leaves adding the view to the container up to the fragment manager.
        myView = inflater.inflate(R.layout.fragment_act_bottom_sheet, container, false);
        // Activity info panel
        activityInfoFragment = ActivityInfoFragment.getInstance(activityFragment);
        // Child transactions are committed asynchronously, so the child fragments may not have
        // views yet when this method returns.
        getChildFragmentManager().beginTransaction().replace(R.id.fl_activity_info_fragment,
                activityInfoFragment).commit();

        // Empty bottom web view
        wbBottomFragment = WebViewFragment.getInstance("");
        getChildFragmentManager().beginTransaction().replace(R.id.wb_bottom_map,
                wbBottomFragment).commit();

        vTopShadow = myView.findViewById(R.id.v_top_shadow);

        llActivityNotRunning = myView.findViewById(R.id.ll_activity_not_running);
        // Consuming every touch keeps taps on this panel from reaching the views beneath it.
        llActivityNotRunning.setOnTouchListener((v, event) -> true);

        flActivityButtons = myView.findViewById(R.id.fl_activity_buttons);
        // The load listener focuses the buttons web view every time a page finishes loading.
        wbActivityButtons = WebViewFragment.getInstance("https://webapp.example/webr/bottom_wb/"
                + "activity_buttons.php?send_user_data=true&hide_toolbar=true");
        wbActivityButtons.setOnWBLoadListener((url, code, data) -> wbActivityButtons.focus());
        getChildFragmentManager().beginTransaction().replace(R.id.wb_activity_buttons,
                wbActivityButtons).commit();
        flActivityRunning = myView.findViewById(R.id.fl_activity_running);
        flActivityRunning.setOnTouchListener((v, event) -> true);
        fabStop = myView.findViewById(R.id.fl_fab_stop);
        fabStop.setOnClickListener(v -> {
            activityFragment.stopActivity();
        });

        flAutDetAlert = myView.findViewById(R.id.fl_automatic_detection_enable);
        // The preference defaults to true, so the alert shows only when automatic detection has
        // been stored as disabled.
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                "is_automatic_detection_enabled", true)) {
            flAutDetAlert.setVisibility(View.VISIBLE);
        } else {
            flAutDetAlert.setVisibility(View.GONE);
        }

        // The cast assumes the host activity is MainActivity.
        myView.findViewById(R.id.tv_automatic_detection_enable).setOnClickListener(
                v -> ((MainActivity) getActivity()).goToAutomaticDetectionFragment(null));

        // WebView
        flWebViewBottom = myView.findViewById(R.id.fl_bottom_webview);
        flWebViewBottom.setOnTouchListener((v, event) -> true);
        myView.findViewById(R.id.iv_close_webview_bottom).setOnClickListener(v -> {
            closeWBBottom();
        });


        if (onFragmentLoadedCallback != null) {
            onFragmentLoadedCallback.onComplete();
        }

        // Texts from preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Texts stored in preferences under keys starting with "t." replace the default literals.
        String textAutomaticDetection = sp.getString("t" +
                ".tv_automatic_detection_enable_text", "Liight funciona mejor con Detección " +
                "Automática");
        String textTurnOn = sp.getString("t.tv_automatic_detection_enable", "ACTIVAR");
        ((TextView) myView.findViewById(R.id.tv_automatic_detection_enable_text)).setText(textAutomaticDetection);
        ((TextView) myView.findViewById(R.id.tv_automatic_detection_enable)).setText(textTurnOn);

        return myView;
    }

    /**
     * Hides the bottom web view and the alert at once, with no animation, and leaves
     * flWebViewBottomHeight as it was.
     */
    public void closeAllOtherBottoms() {
        flWebViewBottom.setVisibility(View.GONE);
        flAutDetAlert.setVisibility(View.GONE);
    }

    public void loadBottoms() {
        loadAlertsScreen();
    }

    /**
     * The activity-buttons panel is hidden while ActivityService reports it is running. Otherwise
     * the hidden flag is cleared first, because showActivityButtons won't make the panel visible
     * while that flag is set.
     */
    public void loadAlertsScreen() {
        if (ActivityService.IS_SERVICE_RUNNING) {
            hideActivityButtons();
        } else {
            // Show activity buttons, hidden while an activity ran
            activityButtonsHidden = false;
            showActivityButtons(false);
        }
    }

    /**
     * The slide-in runs only when the strip is still gone. After it is made visible, a layout
     * listener waits for a non-zero height, removes itself so the slide-in happens once, shifts
     * the strip down by its own height and slides it up to 0 over 500 ms.
     */
    public void paintRunningActivityBottom() {
        llActivityNotRunning.setVisibility(View.GONE);
        if (flActivityRunning.getVisibility() == View.GONE) {
            flActivityRunning.setVisibility(View.VISIBLE);
            flActivityRunning.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (flActivityRunning.getHeight() > 0) {
                                flActivityRunning.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                flActivityRunning.setTranslationY(flActivityRunning.getHeight());
                                flActivityRunning.animate().setInterpolator(new DecelerateInterpolator())
                                        .setDuration(500).translationY(0).setUpdateListener(
                                        new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(final ValueAnimator animator) {
                                                // Each frame lets the map resize along with the
                                                // strip.
                                                activityFragment.adjustMapHeight();
                                            }

                                        }).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                    }
                                }).start();
                            }
                        }
                    });
        }
    }

    /**
     * Slides the strip down by its height. Only when the slide ends does it hide the strip, call
     * actuallyStopActivity and show the not-running panel, so the stop itself waits 500 ms.
     */
    public void stopLiightActivity() {
        flActivityRunning.animate().setInterpolator(new DecelerateInterpolator())
                .setDuration(500).translationY(flActivityRunning.getHeight())
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animator) {
                        activityFragment.adjustMapHeight();
                    }

                }).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                flActivityRunning.setVisibility(View.GONE);
                activityFragment.actuallyStopActivity();
                llActivityNotRunning.setVisibility(View.VISIBLE);
            }
        }).start();
    }

    public void hideActivityButtons() {
        activityButtonsHidden = true;
        flActivityButtons.setVisibility(View.GONE);
    }

    /**
     * Sets visibility only while the buttons aren't flagged hidden and the view exists. It then
     * replaces any earlier resize listener on the buttons web view.
     */
    public void showActivityButtons(boolean flag) {
        if (!activityButtonsHidden && flActivityButtons != null) {
            flActivityButtons.setVisibility(View.VISIBLE);
        }
        wbActivityButtons.setOnWBResizeListener(new OnWebviewResizedListener() {

            @Override
            public void onResize(int heightDP) {
                final int heightPX = Utils.dpToPx(getActivity(), heightDP);
                // The change is the new height minus the old one, plus any offset still left from
                // a slide in progress. Example: old height 200 px, new height 300 px and
                // translation 0 give 100. If the panel is still 40 px down, the same growth gives
                // 140.
                float yChange = (heightPX - flWebViewActButtonsHeight) +
                        flActivityButtons.getTranslationY();

                // When growing, the new height is applied at once. The panel is then pushed down
                // by yChange so its top doesn't jump, and slides up to 0 over 500 ms.
                if (yChange >= 0) {
                    ViewGroup.LayoutParams lp = flActivityButtons.getLayoutParams();
                    lp.height = heightPX;
                    flWebViewActButtonsHeight = heightPX;
                    flActivityButtons.setLayoutParams(lp);

                    vTopShadow.setTranslationY(yChange);
                    flActivityButtons.setTranslationY(yChange);
                    flActivityButtons.animate()
                            .setInterpolator(new DecelerateInterpolator()).translationY(0)
                            .setDuration(500).setUpdateListener(animator -> vTopShadow.setTranslationY(flActivityButtons.getTranslationY()));
                } else {
                    // When shrinking, for example from 300 px to 200 px with yChange -100, the
                    // panel slides down 100 px at its current height.
                    vTopShadow.setTranslationY(0);
                    flActivityButtons.setTranslationY(0);
                    flActivityButtons.animate().setInterpolator(
                            new DecelerateInterpolator()).translationY(-yChange).setDuration(500).setUpdateListener(
                            new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(final ValueAnimator animator) {
                                    vTopShadow.setTranslationY(flActivityButtons.getTranslationY());
                                    // On the last frame the smaller height is applied and the
                                    // translation reset, so the top edge stays where the slide
                                    // left it.
                                    if (animator.getAnimatedFraction() >= 1) {
                                        ViewGroup.LayoutParams lp = flActivityButtons.getLayoutParams();
                                        lp.height = heightPX;
                                        flWebViewActButtonsHeight = heightPX;
                                        flActivityButtons.setLayoutParams(lp);

                                        vTopShadow.setTranslationY(0);
                                        flActivityButtons.setTranslationY(0);
                                    }
                                }
                            });
                }
            }
        });
    }

    public void updateActivityButtons(LatLngBounds bounds) {
        wbActivityButtons.onCameraBoundsChange(bounds);
    }

    /**
     * Each edge is pushed out by 10% of the span. For latitudes 40.0 to 41.0 the span is 1.0, so
     * northeast_lat is 41.1 and southwest_lat is 39.9. Deactivated filters come from preferences
     * and default to "[]".
     */
    public void showMarkersFilterWB(final LatLngBounds latLngBounds) {
        final String deactivatedFilters =
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                        .getString("deactivated_map_filters", "[]");
        String url = Uri.parse(
                "https://webapp.example/webr/bottom_wb/markers_filter.php?").buildUpon()
                .appendQueryParameter("send_user_data", String.valueOf(true))
                .appendQueryParameter("hide_toolbar", String.valueOf(true))
                .appendQueryParameter("northeast_lat",
                        String.valueOf(latLngBounds.northeast.latitude + ((latLngBounds.northeast.latitude - latLngBounds.southwest.latitude) * 0.1)))
                .appendQueryParameter("northeast_long",
                        String.valueOf(latLngBounds.northeast.longitude + ((latLngBounds.northeast.longitude - latLngBounds.southwest.longitude) * 0.1)))
                .appendQueryParameter("southwest_lat",
                        String.valueOf(latLngBounds.southwest.latitude - ((latLngBounds.northeast.latitude - latLngBounds.southwest.latitude) * 0.1)))
                .appendQueryParameter("southwest_long",
                        String.valueOf(latLngBounds.southwest.longitude - ((latLngBounds.northeast.longitude - latLngBounds.southwest.longitude) * 0.1)))
                .appendQueryParameter("deactivated_filters",
                        deactivatedFilters).build()
                .toString();
        // Must come before the listener below, because showWebViewBottom replaces wbBottomFragment
        // with a new fragment.
        showWebViewBottom(url);
        // Sends the widened-from bounds to the page once its bridge has been created.
        wbBottomFragment.setOnWBBridgeCreatedListener(new OnTaskCompletedListener() {

            @Override
            public void onComplete(String key, int id, int flag) {
                if (wbBottomFragment != null) {
                    wbBottomFragment.onCameraBoundsChange(latLngBounds);
                }
            }
        });
    }

    /**
     * Passes the new camera bounds to both web views.
     */
    public void onCameraIdle(LatLngBounds bounds) {
        updateActivityButtons(bounds);
        if (wbBottomFragment != null) {
            wbBottomFragment.onCameraBoundsChange(bounds);
        }
    }

    public void showWebViewBottom(final String url) {
        // A close still sliding down would hide the new page at its end.
        flWebViewBottom.animate().cancel();
        // The cancelled close will never reach its last frame, which is where wbInMovement is
        // cleared, so it is cleared here.
        wbInMovement = false;
        closeAllOtherBottoms();
        // A URL containing hide_close=true opens without the close button.
        if (url.contains("hide_close=true")) {
            myView.findViewById(R.id.iv_close_webview_bottom).setVisibility(View.GONE);
        } else {
            myView.findViewById(R.id.iv_close_webview_bottom).setVisibility(View.VISIBLE);
        }
        flWebViewBottom.setVisibility(View.VISIBLE);
        wbBottomURL = url;
        // Every call builds a new fragment for the URL and replaces the previous page in the
        // container.
        wbBottomFragment = WebViewFragment.getInstance(url);
        getChildFragmentManager().beginTransaction().replace(R.id.wb_bottom_map,
                wbBottomFragment).commit();
        wbBottomFragment.setOnWBResizeListener(new OnWebviewResizedListener() {

            @Override
            public void onResize(int heightDP) {
                // Resizes during closeWBBottom's slide are dropped so they don't fight it.
                if (wbInMovement) {
                    return;
                }
                final int heightPX = Utils.dpToPx(getActivity(), heightDP);
                // Uses the same growth and shrink arithmetic as the activity-buttons listener,
                // worked through there.
                float yChange = (heightPX - flWebViewBottomHeight) +
                        flWebViewBottom.getTranslationY();

                if (yChange >= 0) {

                    ViewGroup.LayoutParams lp = flWebViewBottom.getLayoutParams();
                    lp.height = heightPX;
                    flWebViewBottomHeight = heightPX;
                    flWebViewBottom.setLayoutParams(lp);

                    vTopShadow.setTranslationY(yChange);
                    flWebViewBottom.setTranslationY(yChange);
                    flWebViewBottom.animate()
                            .setInterpolator(new DecelerateInterpolator()).translationY(0)
                            .setDuration(500).setUpdateListener(animator -> {
                        // The page is focused again on each animation frame.
                        wbBottomFragment.focus();
                        vTopShadow.setTranslationY(flWebViewBottom.getTranslationY());
                    });
                } else {
                    vTopShadow.setTranslationY(0);
                    flWebViewBottom.setTranslationY(0);
                    flWebViewBottom.animate().setInterpolator(
                            new DecelerateInterpolator()).translationY(-yChange).setDuration(500).setUpdateListener(
                            new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(final ValueAnimator animator) {
                                    vTopShadow.setTranslationY(flWebViewBottom.getTranslationY());
                                    if (animator.getAnimatedFraction() >= 1) {
                                        ViewGroup.LayoutParams lp = flWebViewBottom.getLayoutParams();
                                        lp.height = heightPX;
                                        flWebViewBottomHeight = heightPX;
                                        flWebViewBottom.setLayoutParams(lp);

                                        vTopShadow.setTranslationY(0);
                                        flWebViewBottom.setTranslationY(0);
                                    }
                                }
                            });
                }
            }
        });
        wbBottomFragment.setOnWBLoadListener((url1, code, data) -> wbBottomFragment.focus());
        wbBottomFragment.focus();
        // When the stored height is under 80, the listener is called directly with 80 dp, so the
        // panel opens before the page reports its own size.
        if (flWebViewBottomHeight < 80) {
            wbBottomFragment.onWBResizeListener.onResize(80);
        }
        wbOpen = true;
    }

    /**
     * Clears the URL and starts a 500 ms slide down by the panel's height. It sets wbOpen to false
     * and shows the activity buttons at once, without waiting for the slide.
     */
    public void closeWBBottom() {
        wbBottomURL = null;
        wbInMovement = true;
        // Resetting the translation first makes the slide start from the resting position.
        flWebViewBottom.setTranslationY(0);
        vTopShadow.setTranslationY(0);
        flWebViewBottom.animate()
                .setInterpolator(new DecelerateInterpolator())
                .translationY(flWebViewBottom.getHeight()).setDuration(500)
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animator) {
                        vTopShadow.setTranslationY(flWebViewBottom.getTranslationY());
                        // On the last frame the panel is hidden and its height and stored height
                        // go to 0, so the next showWebViewBottom starts below the 80 threshold.
                        if (animator.getAnimatedFraction() >= 1) {
                            flWebViewBottom.setVisibility(View.GONE);
                            vTopShadow.setTranslationY(0);
                            ViewGroup.LayoutParams lp = flWebViewBottom.getLayoutParams();
                            lp.height = 0;
                            flWebViewBottomHeight = 0;
                            flWebViewBottom.setLayoutParams(lp);
                            flWebViewBottom.setTranslationY(0);
                            wbInMovement = false;
                        }
                    }
                });
        wbOpen = false;
        activityButtonsHidden = false;
        showActivityButtons(true);
    }

    /**
     * Takes the root height, minus the bottom web view, minus the running strip's current slide
     * offset, minus a margin of 28 dp when the strip is visible and 5 dp otherwise. Example at
     * density 2: 600 - 200 - 0 - 56 = 344 px.
     */
    public int getFragmentHeight() {
        return (int) (myView.getHeight() - flWebViewBottom.getHeight() -
                flActivityRunning.getTranslationY() - Utils.dpToPx(getActivity(),
                flActivityRunning.getVisibility() == View.VISIBLE ? 28 :
                        5));
    }

    public ActivityInfoFragment getActivityInfoFragment() {
        return activityInfoFragment;
    }
}
