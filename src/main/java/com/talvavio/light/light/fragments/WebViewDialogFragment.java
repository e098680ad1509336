/*
 * Shows a WebViewFragment for one URL inside an untitled dialog whose size is derived from the
 * screen width. newInstance stores the url in the arguments and onCreate reads it back.
 * onViewCreated creates the child WebViewFragment, places it in R.id.wb_fragment, and wires its
 * callbacks: the child's dismiss closes the whole dialog, and a resize re-applies the width-based
 * size.
 */
package com.talvavio.light.light.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.talvavio.light.light.R;
import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewDialogFragment extends DialogFragment {


    /**
     * Null when no arguments were set; it is passed as is to WebViewFragment.getInstance.
     */
    private String url;
    /**
     * A new child is created on each onViewCreated, so this reference points to the currently
     * shown one.
     */
    public WebViewFragment wbFragment;
    private View myView;

    /**
     * The system needs the empty public constructor to recreate the dialog. State travels through
     * the arguments that newInstance sets.
     */
    public WebViewDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so that the style is in place before the dialog is built.
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme_transparent);
        url = getArguments() == null ? null : getArguments().getString("url");
    }

    /**
     * Returns null when params has no string "url", so callers must handle a null dialog. The url
     * is kept in the arguments, so a dialog the system recreates shows the same page.
     */
    public static WebViewDialogFragment newInstance(JSONObject params) {

        WebViewDialogFragment wbDialogFragment = new WebViewDialogFragment();

        try {
            Bundle arguments = new Bundle();
            arguments.putString("url", params.getString("url"));
            wbDialogFragment.setArguments(arguments);
            return wbDialogFragment;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_webview, container);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        myView = view;

        // Replaces the transparent background set in onCreateView with the rounded drawable.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);


        wbFragment = WebViewFragment.getInstance(url);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.wb_fragment, wbFragment)
                .commit();

        // When the web content signals that it is done, the whole dialog closes.
        wbFragment.setOnWBDismissedListener(new OnTaskCompletedListener() {
            @Override
            public void onComplete(String result, int code, int errorCode) {
                dismiss();
            }
        });

        // The pixels value is ignored; the same width-based size is applied again each time.
        wbFragment.setOnWBResizeListener(pixels -> {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            ViewGroup.LayoutParams wbFragmentParams = myView.findViewById(R.id.wb_fragment).getLayoutParams();
            // Both sides come from the screen width. For example, on a 1080 px wide screen the
            // area is 1404 px tall and 864 px wide.
            wbFragmentParams.height = (int) (displayMetrics.widthPixels * 1.3);
            wbFragmentParams.width = (int) (displayMetrics.widthPixels * 0.8);


        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Sets the initial size once, before any resize callback has fired.
        ViewGroup.LayoutParams wbFragmentParams = myView.findViewById(R.id.wb_fragment).getLayoutParams();
        wbFragmentParams.height = (int) (displayMetrics.widthPixels * 1.3);
        wbFragmentParams.width = (int) (displayMetrics.widthPixels * 0.8);

        wbFragment.setHeightMode("MATCH_PARENT");


    }


}
