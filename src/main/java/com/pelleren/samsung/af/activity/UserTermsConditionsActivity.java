/*
 * Shows the terms-and-conditions string resource in the terms layout without a title bar, after
 * switching resources to the stored language.
 */
package com.pelleren.samsung.af.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.TextView;

import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.util.LanguageSetting;

/**
 * Shows the user terms and conditions, in the stored language.
 */
public class UserTermsConditionsActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Runs before setContentView so the inflated layout and the string resource both come out
        // in the stored language.
        LanguageSetting.SetLanguage(this);
        setContentView(R.layout.terms);

        TextView tvTerms = (TextView) findViewById(R.id.tvTerms);
        try {
            // A missing or unreadable font file leaves the view's default typeface, and the text
            // is set either way.
            tvTerms.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf"));
        } catch (Exception e) {
        }
        tvTerms.setText(R.string.terms_user_conditions);
    }
}
