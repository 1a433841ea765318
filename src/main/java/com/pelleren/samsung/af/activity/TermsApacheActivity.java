/*
 * Reads the raw Apache License text resource line by line into one string and shows it in the
 * terms layout's text view, with the window's title bar removed.
 */
package com.pelleren.samsung.af.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.TextView;

import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Shows the Apache License 2.0 that the libraries used by the app carry.
 */
public class TermsApacheActivity extends FragmentActivity {

    private final String TAG = TermsApacheActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.terms);

        TextView tvTerms = (TextView) findViewById(R.id.tvTerms);
        tvTerms.setText(readRawText(R.raw.apache_license_2_0));
    }

    /**
     * The whole raw resource as UTF-8 text, or "" when it cannot be read.
     */
    private String readRawText(int resId) {
        StringBuilder text = new StringBuilder();
        InputStream is = null;
        try {
            is = getResources().openRawResource(resId);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined again with '\n', so a file whose last line has no line break
                // still ends with one, and CRLF line ends come back as plain '\n'.
                text.append(line).append('\n');
            }
        } catch (Exception e) {
            // A failure partway through keeps the lines read so far, and they are returned; a
            // failure before any read gives "".
            LogUtil.LogE(TAG, "readRawText|Exception := " + e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return text.toString();
    }
}
