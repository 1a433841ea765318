/*
 * Shows the start screen, with a small-screen layout when needed, and switches between a
 * country-choice panel and a login panel. The choice is shown until UserLogin holds a non-empty
 * app id. Tapping a country button stores that country's app, sponsor, analytics and notification
 * ids, copies the notification id into the global AppSetting field, and switches to the login
 * panel.
 */
package com.pelleren.samsung.af.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;

public class SplashFragment extends Fragment implements View.OnClickListener {
    private ImageView btnCountry1, btnCountry2, btnCountry3;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment object is kept across configuration changes, but onCreateView still runs
        // again and rebuilds the view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if( getActivity() != null ){
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The scroll layout is used only on normal-size screens at most 480 pixels tall. For
            // example, 320x480 gives splash_scroll and 480x800 gives splash; heightPixels follows
            // the current orientation.
            if( (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL ) {
                if( displayMetrics.heightPixels <= 480 ){
                    rootView = inflater.inflate(R.layout.splash_scroll, container, false);
                } else {
                    rootView = inflater.inflate(R.layout.splash, container, false);
                }
            } else{
                rootView = inflater.inflate(R.layout.splash, container, false);
            }
        } else{
            rootView = inflater.inflate(R.layout.splash, container, false);
        }

        // A stored, non-empty app id means a country was already chosen, so the login panel is
        // shown instead of the choice.
        if(UserLogin.GetAppID(getActivity())!= null && !UserLogin.GetAppID(getActivity()).equals("")){
            rootView.findViewById(R.id.contentSelected).setVisibility(View.GONE);
            rootView.findViewById(R.id.contentLogin).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.contentSelected).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.contentLogin).setVisibility(View.GONE);
        }



        btnCountry1 = (ImageView) rootView.findViewById(R.id.btnCountry1);
        btnCountry2 = (ImageView) rootView.findViewById(R.id.btnCountry2);
        btnCountry3 = (ImageView) rootView.findViewById(R.id.btnCountry3);

        btnCountry1.setOnClickListener(this);
        btnCountry2.setOnClickListener(this);
        btnCountry3.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view reference after the view is destroyed, because the retained fragment
        // outlives it.
        rootView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * An id outside the three cases stores nothing, yet still copies the notification id and
     * switches panels.
     */
    @Override
    public void onClick(View v) {
        // Store the service ids of the selected country
        switch (v.getId()) {
            case R.id.btnCountry1:
                UserLogin.SetAppID(getActivity(), AppSetting.APP_ID_FACEBOOK1);
                UserLogin.SetSponsorID(getActivity(), AppSetting.SPONSOR_ID_1);
                UserLogin.SetGA_TRACKING_ID(getActivity(), AppSetting.GA_TRACKING_ID_1);
                UserLogin.SetNOTIFICATION_ID(getActivity(), AppSetting.NOTIFICATION_ID_1);
                break;
            case R.id.btnCountry2:
                UserLogin.SetAppID(getActivity(), AppSetting.APP_ID_FACEBOOK2);
                UserLogin.SetSponsorID(getActivity(), AppSetting.SPONSOR_ID_2);
                UserLogin.SetGA_TRACKING_ID(getActivity(), AppSetting.GA_TRACKING_ID_2);
                UserLogin.SetNOTIFICATION_ID(getActivity(), AppSetting.NOTIFICATION_ID_2);
                break;
            case R.id.btnCountry3:
                UserLogin.SetAppID(getActivity(), AppSetting.APP_ID_FACEBOOK3);
                UserLogin.SetSponsorID(getActivity(), AppSetting.SPONSOR_ID_3);
                UserLogin.SetGA_TRACKING_ID(getActivity(), AppSetting.GA_TRACKING_ID_3);
                UserLogin.SetNOTIFICATION_ID(getActivity(), AppSetting.NOTIFICATION_ID_3);
                break;
            default:
                break;
        }

        // Set Global
        AppSetting.NOTIFICATION_ID_APP = UserLogin.GetNOTIFICATION_ID(getActivity());

        // Same panel state that onCreateView picks once an app id is stored.
        rootView.findViewById(R.id.contentSelected).setVisibility(View.GONE);
        rootView.findViewById(R.id.contentLogin).setVisibility(View.VISIBLE);

    }

}
