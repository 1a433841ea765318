/*
 * Builds the side menu as a single ListView whose adapter holds four row kinds, told apart by
 * MainMenuItemModel.type: 0 section headers, 1 fixed menu entries, 2 notifications and 3
 * redemption history entries. onCreateView adds the fixed entries and a "History" header. onResume
 * then either logs in (no token yet) or loads cached history, registers a push-message listener
 * and rebuilds notification rows from the stored list; onPause removes the listener. Each network
 * call has its own inner AsyncHttpResponseHandler, which moves its work onto the UI thread with
 * runOnUiThread or gHandler before it touches the adapter or shows a dialog. Tapping a history row
 * gets the server time, or a cached copy when offline, and then opens the serial dialog;
 * gIsShowingSerial blocks a second request until the first response arrives.
 */
package com.pelleren.samsung.af.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.GCMIntentService;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.bean.BadgeAlert;
import com.pelleren.samsung.af.bean.BuzzebeesNotification;
import com.pelleren.samsung.af.bean.MainMenuItemModel;
import com.pelleren.samsung.af.bean.MessageGCM;
import com.pelleren.samsung.af.bean.MessagePopup;
import com.pelleren.samsung.af.bean.Purchasing;
import com.pelleren.samsung.af.bean.PurchasingSync;
import com.pelleren.samsung.af.newconcepts.utils.ConnectionDetector;
import com.pelleren.samsung.af.util.AnimationPoint;
import com.pelleren.samsung.af.util.BBUtil;
import com.pelleren.samsung.af.util.DeviceHelper;
import com.pelleren.samsung.af.util.DialogUtil;
import com.pelleren.samsung.af.util.JsonUtil;
import com.pelleren.samsung.af.util.LanguageSetting;
import com.pelleren.samsung.af.util.LocalFileHelper;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.PhoneManagerUtil;
import com.pelleren.samsung.af.util.PostAsyncUtil;
import com.pelleren.samsung.af.util.SharedPreferencesUtil;
import com.pelleren.samsung.af.util.StickerUtil;
import com.pelleren.samsung.af.util.StringUtil;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnItemClickListener itself, so onItemClick receives taps on every row type.
 * onCreateView registers it on the list, and many methods below check getActivity() for null
 * before acting, because network responses can arrive after the fragment is detached.
 */
public class MainMenuFragment extends Fragment implements AdapterView.OnItemClickListener {
    private final static String TAG = MainMenuFragment.class.getName();

    /**
     * Created in onCreateView, so it can only be used after that has run. getTimeServer asks it
     * whether to fetch the server time online or to fall back to the value cached for the row.
     */
    private ConnectionDetector cd;

    private ListView gListMainmenu;
    /**
     * Owns the row list that every listener below shares. Rows are added and removed only through
     * this adapter, and most changes are followed by notifyDataSetChanged on the UI thread,
     * because the adapter never notifies itself.
     */
    private MainMenuListAdapter mMainMenuAdapter;

    /**
     * Created in onCreateView, which runs on the main thread, so anything posted to it runs on the
     * UI thread. showToast, the login listener and the locale listener rely on this to update
     * views from network callbacks.
     */
    private Handler gHandler;

    /**
     * Progress dialog shown while a locale-change request is in flight.
     * AsyncHttpResponseHandlerListener dismisses it on success and on failure, and
     * PostUsedListener also dismisses it when it is set.
     */
    private ProgressDialog gDialog;

    /**
     * Becomes true after the first pass of updateViewForUser that finds a token. From then on, the
     * sticker-set load and GCM registration are skipped, so they run once per fragment instance,
     * and the retained instance keeps the flag across rotations.
     */
    private boolean gIsUpdateViewForUser = false;

    /**
     * Guards against overlapping serial requests. getTimeServer or getPurchaseItem sets it before
     * sending. The response handlers clear it, and so do the paths that send nothing, so a second
     * tap while a request is pending is only logged.
     */
    private boolean gIsShowingSerial = false;
    /**
     * Static, so every instance of this fragment shares it. It stops showDialogHasNewVersion from
     * stacking a second update prompt while one is open, and either button of that prompt clears
     * it again.
     */
    private static boolean gIsshowDialogHasNewVersion = false;

    /**
     * Request code given with the CAMERA permission request from the qrcode row and matched again
     * in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_QR = 100;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep this fragment instance across configuration changes
        this.setRetainInstance(true);

        // Stores this instance in a static field of AppSetting, where other code can reach it.
        // Because the instance is retained, the same object is kept there across configuration
        // changes.
        AppSetting.M_MainMenuFragment = this;

        // Applies the stored language setting to the application context before onCreateView reads
        // any menu strings.
        if (this.getActivity() != null) {
            LanguageSetting
                    .SetLanguage(this.getActivity().getApplicationContext());
        }

        // Starts PostAsyncUtil's file-check task. A retained fragment does not run onCreate again
        // on rotation, so this happens once per fragment instance, not once per configuration
        // change.
        PostAsyncUtil.StartCheckFileTask(this.getActivity()
                .getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself; passing true would add it twice.
        View v = inflater.inflate(R.layout.fragment_mainmenu, container, false);
        // The activity, not the application context, becomes the adapter's context. getView uses
        // it to load the font asset.
        final Context context = this.getActivity();

        // Bound to the looper of the thread running onCreateView, which is the main thread.
        gHandler = new Handler();

        cd = new ConnectionDetector(this.getActivity().getApplicationContext());

        gListMainmenu = (ListView) v.findViewById(R.id.list_mainmenu);
        gListMainmenu.setOnItemClickListener(this);
        gListMainmenu.setHeaderDividersEnabled(true);
        gListMainmenu.setHorizontalScrollBarEnabled(false);

        mMainMenuAdapter = new MainMenuListAdapter(context);

        final Resources res = getResources();

		// Fixed menu rows (type 1), in display order. The first string is the key that onItemClick
		// and getView switch on. The language row has an empty subtitle because getView fills it
		// from the current locale; the other rows take their subtitle from resources.
		mMainMenuAdapter.addItem(new MainMenuItemModel("language", res
				.getString(R.string.category_language), ""));
        mMainMenuAdapter.addItem(new MainMenuItemModel("setting", res
                .getString(R.string.category_setting), res
                .getString(R.string.category_setting2)));
        mMainMenuAdapter.addItem(new MainMenuItemModel("aboutus", res
                .getString(R.string.category_aboutus), res
                .getString(R.string.category_aboutus2)));

        mMainMenuAdapter.addItem(new MainMenuItemModel("qrcode", res
                .getString(R.string.category_qrcode), res
                .getString(R.string.category_qrcode2)));
        mMainMenuAdapter.addItem(new MainMenuItemModel("change_country", res
                .getString(R.string.category_selectcountry), res
                .getString(R.string.category_selectcountry2)));
        mMainMenuAdapter.addItem(new MainMenuItemModel("sign_out", res
                .getString(R.string.category_signout), res
                .getString(R.string.category_signout2)));

        // Header row (type 0) labelled "History". findIndexTopHistory finds it by this exact label
        // to insert new history rows just below it, so changing the label stops those insertions.
        MainMenuItemModel itemHeader = new MainMenuItemModel();
        itemHeader.type = 0;
        itemHeader.header = "History";
        mMainMenuAdapter.addItem(itemHeader);

        gListMainmenu.setAdapter(mMainMenuAdapter);

        // The restore step is posted to the list with a 100 ms delay, so it runs after
        // onCreateView has returned. On first creation savedInstanceState is null and the step
        // does nothing.
        gListMainmenu.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (savedInstanceState != null) {
                    restoreInstanceState(savedInstanceState);
                }
            }
        }, 100);

        return v;
    }// onCreateView

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_QR:
                // Only the first result is read, matching the single CAMERA permission that was
                // requested; an interrupted request returns none.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestOpenQR();
                } else {
                    // Permission Denied
                    Toast.makeText(this.getActivity(), "PERMISSION CAMERA Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            // Other request codes go to the superclass handler unchanged.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.getActivity() != null) {
            // Refreshes the global application context on every resume. updateViewForUser then
            // either starts the login request (no token) or shows cached history.
            AppSetting.APP_CONTEXT = this.getActivity().getApplicationContext();
			this.updateViewForUser();

			// When the host is CampaignListActivity, its unread badge is set from the stored
			// unread count on each resume.
			if (this.getActivity() instanceof CampaignListActivity) {
				CampaignListActivity ca = (CampaignListActivity) this
						.getActivity();
				ca.setNotiUnread(UserLogin.GetNotificationUnReadCount(this
						.getActivity().getApplicationContext()));
			}
        }

        // A fresh listener is registered on each resume and cleared in onPause. Push messages that
        // arrive between the two are added as animated notification rows.
        GCMIntentService.addGCMMessageListener(new myGCMMessageListener());

        // One-shot scroll request set elsewhere. The flag is cleared before scrolling so it fires
        // only once, and any exception from the scroll is logged instead of being thrown out of
        // onResume.
        if (true == AppSetting.IS_AUTO_GOTO_HISTORY) {
            try {
                AppSetting.IS_AUTO_GOTO_HISTORY = false;
                gListMainmenu.setSelection(9);
            } catch (Exception ex) {
                LogUtil.LogE(TAG, "(Exception|try to goto history):"
                        + ex.getMessage());
            }
        }

        // Rebuilds the notification rows from the stored message list every time the fragment
        // resumes, so rows match what is stored even if messages arrived while it was paused.
        updateNotificationFromCatch();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaches the push listener so messages received while paused do not touch this adapter.
        GCMIntentService.clearGCMMessageListener();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        LogUtil.LogI("buzzebees.market",
                "public void onSaveInstanceState(Bundle savedInstanceState) {");

        // Marker key that restoreInstanceState checks; nothing else is saved.
        savedInstanceState.putBoolean("onSaveInstanceState", true);
    }// onSaveInstanceState

    @SuppressWarnings("unused")
    private void restoreInstanceState(Bundle savedInstanceState) {
        LogUtil.LogI("buzzebees.market",
                "private void restoreInstanceState(Bundle savedInstanceState) {");

        // Only the marker's presence is tested; no state is read back from the bundle.
        if (savedInstanceState.containsKey("onSaveInstanceState")) {
        }
    }// restoreInstanceState

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position,
            long id) {
        // Dispatches by row type: 1 by menu name, 2 by notification category, 3 by purchase Type.
        // Type 0 headers match no branch, so tapping them does nothing.
        MainMenuItemModel menuItem = (MainMenuItemModel) listView
                .getItemAtPosition(position);

        if (menuItem.type == 1) {
            showContent();

            if (menuItem.name.equals("sign_out")) {
                // false selects plain UserLogin.Logout in the confirmation handler, not
                // LogoutAndClearSelectCountry.
                doGotoSignOut(false);
            } else if (menuItem.name.equals("language")) {

				// Translucent full-screen dialog that offers EN and FR. The tick next to the
				// current locale is made visible. Choosing the other language posts the change to
				// the profile endpoint; choosing the current one only closes the dialog.
				final Dialog dialogLanguage = new Dialog(this.getActivity(),
						android.R.style.Theme_Translucent_NoTitleBar);
				dialogLanguage.setContentView(R.layout.dialog_language);

				TextView tvText1EN = (TextView) dialogLanguage
						.findViewById(R.id.tvText1EN);
				TextView tvText2EN = (TextView) dialogLanguage
						.findViewById(R.id.tvText2EN);
				TextView tvText1FR = (TextView) dialogLanguage
						.findViewById(R.id.tvText1FR);
				TextView tvText2FR = (TextView) dialogLanguage
						.findViewById(R.id.tvText2FR);
				final LinearLayout layoutEN = (LinearLayout) dialogLanguage
						.findViewById(R.id.layoutEN);
				final LinearLayout layoutFR = (LinearLayout) dialogLanguage
						.findViewById(R.id.layoutFR);
				ImageView ivEN = (ImageView) dialogLanguage.findViewById(R.id.ivEN);
				ImageView ivFR = (ImageView) dialogLanguage.findViewById(R.id.ivFR);

				Typeface font = Typeface.createFromAsset(this.getActivity()
						.getAssets(), "fonts/calibri.ttf");
				Typeface font2 = Typeface.createFromAsset(this.getActivity()
						.getAssets(), "fonts/calibri.ttf");
				tvText1EN.setTypeface(font);
				tvText2EN.setTypeface(font2);
				tvText1FR.setTypeface(font);
				tvText2FR.setTypeface(font2);

				tvText2EN.setText(R.string.language_en_fr);
				// The locale value '1036' marks the FR row as current; any other value marks the
				// EN row.
				if (UserLogin.GetLocale(this.getActivity()).equals("1036")) {
					ivFR.setVisibility(View.VISIBLE);
				} else {
					ivEN.setVisibility(View.VISIBLE);
				}

				layoutEN.setVisibility(View.VISIBLE);
				layoutFR.setVisibility(View.VISIBLE);

				layoutEN.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Nothing is sent when the locale already equals the EN value '1033'. The
						// dialog is dismissed in both cases.
						if (!UserLogin.GetLocale(
								MainMenuFragment.this.getActivity()).equals("1033")) {

							String url = AppSetting.API_URL_BUZZEBEES
									+ "api/profile/me?token="
									+ UserLogin
											.GetTokenBuzzeBees(MainMenuFragment.this
													.getActivity());

							RequestParams paramsRequestParams = new RequestParams();
							paramsRequestParams.put("locale", "1033");

							// SetLocale runs before the request is sent, so the stored locale
							// already holds '1033' when AsyncHttpResponseHandlerListener handles
							// the reply, whatever its outcome.
							UserLogin
									.SetLocale(
											MainMenuFragment.this
													.getActivity(),
											"1033");
							// Indeterminate, non-cancelable progress dialog, kept in gDialog until
							// the response handler dismisses it.
							gDialog = ProgressDialog.show(
									MainMenuFragment.this.getActivity(),
									"",
									MainMenuFragment.this
											.getString(R.string.please_wait),
									true, false);

							AsyncHttpClient myClient = new AsyncHttpClient();
							// 120000 ms, which gives the locale update a two-minute timeout.
							myClient.setTimeout(120000);
							myClient.post(url, paramsRequestParams,
									new AsyncHttpResponseHandlerListener());
						}
						dialogLanguage.dismiss();
					}
				});

				layoutFR.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same flow as the EN handler, using the FR value '1036' for both the
						// check and the posted locale.
						if (!UserLogin.GetLocale(
								MainMenuFragment.this.getActivity()).equals("1036")) {

							String url = AppSetting.API_URL_BUZZEBEES
									+ "api/profile/me?token="
									+ UserLogin
											.GetTokenBuzzeBees(MainMenuFragment.this
													.getActivity());

							RequestParams paramsRequestParams = new RequestParams();
							paramsRequestParams.put("locale", "1036");

							UserLogin
									.SetLocale(
											MainMenuFragment.this
													.getActivity(),
											"1036");
							gDialog = ProgressDialog.show(
									MainMenuFragment.this.getActivity(),
									"",
									MainMenuFragment.this
											.getString(R.string.please_wait),
									true, false);

							AsyncHttpClient myClient = new AsyncHttpClient();
							myClient.setTimeout(120000);
							myClient.post(url, paramsRequestParams,
									new AsyncHttpResponseHandlerListener());

						}
						dialogLanguage.dismiss();
					}
				});
                // Centers the dialog window before showing it.
                WindowManager.LayoutParams WMLP = dialogLanguage.getWindow().getAttributes();
                WMLP.gravity = Gravity.CENTER;
                dialogLanguage.getWindow().setAttributes(WMLP);

                dialogLanguage.show();

			}
			else if (menuItem.name.equals("setting")) {
                Intent intent = new Intent(this.getActivity()
                        .getApplicationContext(), ProfileSettingActivity.class);
                startActivity(intent);

            } else if (menuItem.name.equals("aboutus")) {
                Intent intent = new Intent(this.getActivity()
                        .getApplicationContext(), AboutUsActivity.class);
                startActivity(intent);

            } else if (menuItem.name.equals("friends")) {
                // No action
            } else if (menuItem.name.equals("buzzebees")) {
                // No action
            } else if (menuItem.name.equals("inapps")) {
                // No action
            } else if (menuItem.name.equals("qrcode")) {
                // On API 23 and later, the CAMERA permission is checked at run time. If it is
                // missing, the answer arrives in onRequestPermissionsResult, which opens the
                // scanner only when access is granted. Older versions grant permissions at install
                // time, so the scanner opens directly. Any exception shows a toast.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getActivity().checkSelfPermission(Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA},
                                    REQUEST_CODE_ASK_PERMISSIONS_QR);
                        } else {
                            requestOpenQR();
                        }
                    } else {
                        requestOpenQR();
                    }
                } catch (Exception e) {
                    showToast("Can not open QRCode!");
                }
            } else if (menuItem.name.equals("change_country")) {
                // Changing country reuses the sign-out flow with true. On confirmation this logs
                // out through LogoutAndClearSelectCountry, and the dialog text adds the
                // select-country message in front.
                doGotoSignOut(true);
            } else {
                // Any menu name not handled above asks CampaignListActivity to switch its pager to
                // this list position.
                switchPagerFragment(position);
            }
        } else if (menuItem.type == 2) {
            // Campaign and ads notifications open CampaignDetailActivity with noti_id converted by
            // Integer.valueOf. A non-empty agency id opens the detail only when it equals the
            // current sponsor id; a null or empty agency id opens it directly.
            if (menuItem.noti_cat_id.equals("campaign")
                    || menuItem.noti_cat_id.equals("ads")) {
                if (menuItem.noti_agency_id != null
                        && !menuItem.noti_agency_id.equals("")) {
                    if (menuItem.noti_agency_id.equals(UserLogin.GetSponsorID(this.getActivity().getApplicationContext()))) {
                        Intent intent = new Intent(this.getActivity()
                                .getApplicationContext(), CampaignDetailActivity.class);

                        intent.putExtra("campaign_id", Integer
                                .valueOf(menuItem.noti_id));
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(this.getActivity()
                            .getApplicationContext(), CampaignDetailActivity.class);

                    intent.putExtra("campaign_id", Integer
                            .valueOf(menuItem.noti_id));
                    startActivity(intent);
                }
            } else {
                // Rows with the 'comment' category open RequestHelpActivity. Every other category
                // shows noti_detail in a plain message dialog.
                if (menuItem.noti_cat_id.equals("comment")) {
                    Intent intent = new Intent(this.getActivity()
                            .getApplicationContext(), RequestHelpActivity.class);
                    startActivity(intent);
                } else {
                    // Default
                    DialogUtil.showDialogMessage(this.getActivity(),
                            menuItem.noti_detail);
                }
            }
        } else if (menuItem.type == 3) {
            // Branches on the purchase Type string. '5' does nothing. '6' offers an install link
            // when the app is not installed. '3' that is neither used nor delivered asks to
            // confirm use. Every other case, including a row without history_purchasing, goes to
            // getTimeServer to show the serial.
            if (menuItem.history_purchasing != null) {
                if (menuItem.history_purchasing.Type.equals("5")) {
                    // No action for ads items
                } else if (menuItem.history_purchasing.Type.equals("6")) {
                    if (!menuItem.history_purchasing.IsInstalledApp) {
                        // The positive button carries the Cancel label and only closes the dialog.
                        // The negative button carries OK and opens the install link.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                        builder.setTitle(getString(R.string.app_name));
                        builder.setMessage(
                                getString(R.string.purchasing_proceed_to_install))
                                .setCancelable(false).setPositiveButton(
                                        getString(R.string.string_cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface p_dialog, int id) {
                                                p_dialog.cancel();
                                            }
                                        }).setNegativeButton(
                                        getString(R.string.string_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface p_dialog, int id) {
                                                p_dialog.cancel();
                                                try {
                                                    // The literal {token} placeholder is replaced with
                                                    // the current token before the link opens with
                                                    // ACTION_VIEW. For example, 'a?t={token}' becomes
                                                    // 'a?t=' followed by the token. A failure to open
                                                    // the link shows a toast.
                                                    String url = menuItem.history_purchasing.InstallAppUrl;
                                                    url = url
                                                            .replace(
                                                                    "{token}",
                                                                    UserLogin
                                                                            .GetTokenBuzzeBees(MainMenuFragment.this
                                                                                    .getActivity()
                                                                                    .getApplicationContext()));
                                                    LogUtil.LogI(TAG, "(url install)=" + url);
                                                    startActivity(new Intent(
                                                            Intent.ACTION_VIEW, Uri.parse(url)));
                                                } catch (Exception e) {
                                                    showToast("Error while install application!");
                                                }
                                            }
                                        });
                        builder.create().show();
                    }
                } else if (menuItem.history_purchasing.Type.equals("3")
                        && !menuItem.history_purchasing.IsUsed
                        && !menuItem.history_purchasing.Delivered) {
                    // The confirmation is built only while the activity exists and is not
                    // finishing, since an AlertDialog needs a live window.
                    if (this.getActivity() != null
                            && !this.getActivity().isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                this.getActivity());
                        String strHeader = menuItem.history_purchasing.AgencyName;
                        // The message is the item name, a blank line and the confirm text. When
                        // MinutesValidAfterUsed is above 0, a warning line is added; for example,
                        // 15 gives warning_1, then ' 15 ', then warning_2.
                        String strMessage = "\ufffd"
                                + menuItem.history_purchasing.Name
                                + "\ufffd";
                        strMessage = strMessage + "\r\n\r\n";
                        strMessage = strMessage
                                + this.getString(R.string.campaign_confirm_use);
                        if (menuItem.history_purchasing.MinutesValidAfterUsed > 0) {
                            strMessage = strMessage
                                    + "\r\n"
                                    + this.getString(R.string.campaign_confirm_use_warning_1)
                                    + " "
                                    + menuItem.history_purchasing.MinutesValidAfterUsed
                                    + " "
                                    + this.getString(R.string.campaign_confirm_use_warning_2);
                        }

                        final String strUse = this.getString(R.string.use);
                        final String strCancel = this.getString(R.string.cancel);
                        builder.setTitle(strHeader);

                        // Final copy so the click listener can capture the row. PostUsedListener
                        // later changes this same object.
                        final MainMenuItemModel menuItemFinal = menuItem;
                        builder.setMessage(strMessage)
                                .setCancelable(false)
                                .setPositiveButton(
                                        strUse,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface p_dialog,
                                                    int id) {
                                                p_dialog.cancel();

                                                // POSTs to api/redeem/{RedeemKey}/use with no
                                                // parameters. PostUsedListener copies the returned
                                                // serial into the row and then fetches the full
                                                // purchase.
                                                String url = AppSetting.API_URL_BUZZEBEES
                                                        + "api/redeem/"
                                                        + menuItemFinal.history_purchasing.RedeemKey
                                                        + "/use?token="
                                                        + UserLogin
                                                        .GetTokenBuzzeBees(MainMenuFragment.this
                                                                .getActivity()
                                                                .getApplicationContext());

                                                LogUtil.LogI(TAG, "Use URL=" + url);
                                                AsyncHttpClient client = new AsyncHttpClient();
                                                client.post(MainMenuFragment.this.getActivity(),
                                                        url, null,
                                                        new PostUsedListener(menuItemFinal));
                                            }
                                        }).setNegativeButton(strCancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface p_dialog, int id) {
                                        p_dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else if (menuItem.history_purchasing.Type.equals("3")
                        && menuItem.history_purchasing.IsUsed) {
                    getTimeServer(menuItem);
                } else {
                    getTimeServer(menuItem);
                }
            } else {
                getTimeServer(menuItem);
            }
        }
	}

    /**
     * Opens QRLandingActivity. It is called directly when CAMERA is already granted or not needed,
     * and from onRequestPermissionsResult after a grant.
     */
    private void requestOpenQR() {
        Intent intent = new Intent(this.getActivity().getApplicationContext(), QRLandingActivity.class);
        startActivity(intent);
    }

    private void getTimeServer(MainMenuItemModel menuItem) {
        // Gets the server time, then shows the serial dialog for a history row. Online, it GETs
        // api/auth/systime and GetTimeServerListener does the rest. Offline, it reads the time
        // cached under 'history_purchasing_id-' plus the purchase ID and shows the dialog at once.
        if (this.getActivity() != null) {
            // A request is already pending, so this tap is only logged.
            if (gIsShowingSerial == true) {
                LogUtil.LogI(TAG, "if (gIsShowingSerial == true) {");
            } else {
                gIsShowingSerial = true;

                String strTokenBuzzeBees = UserLogin
                        .GetTokenBuzzeBees(this.getActivity()
                                .getApplicationContext());
                // Without a token nothing is sent, and the guard is released at once so later taps
                // are not blocked.
                if (strTokenBuzzeBees != null
                        && !strTokenBuzzeBees.equals("")) {
                    if (cd.isConnectingToInternet()) {
                        String url = AppSetting.API_URL_BUZZEBEES
                                + "api/auth/systime" + "?token="
                                + strTokenBuzzeBees;
                        LogUtil.LogI(TAG, "url=" + url);
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.get(this.getActivity(), url,
                                new GetTimeServerListener(menuItem));
					}
					else {
                        // Offline: use the server time cached for this item
                        String history_purchasing_id = LocalFileHelper
                                .readCatchFromSD("history_purchasing_id-"
                                        + menuItem.history_purchasing.ID, this.getActivity());
                        // Offline, the cached time is used only for Type '0' purchases that have a
                        // non-empty cached value. In every other case the guard is cleared and no
                        // dialog appears.
                        if (menuItem != null && menuItem.history_purchasing.Type.equals("0")
                                && (history_purchasing_id != null && !history_purchasing_id
                                .equals(""))) {
                            // The cached text holds the server time as a number. local_time is the
                            // device clock in whole seconds (milliseconds / 1000; for example,
                            // 1234567 ms gives 1234), and both go to DialogUtil.showDialogSerial.
                            long server_time = BBUtil
                                    .CTypeLong(history_purchasing_id);
                            Date dateNow = new Date();
                            long local_time = dateNow.getTime() / 1000;

                            DialogUtil.showDialogSerial(this.getActivity(),
                                    gHandler, menuItem.history_purchasing,
                                    menuItem.history_campaign_id,
                                    menuItem.history_agencyid,
                                    menuItem.history_agencyname,
                                    menuItem.history_location_agency_id,
                                    menuItem.history_type, menuItem.history_serial,
                                    menuItem.history_barcode,
                                    menuItem.history_privilege_message,
                                    menuItem.history_redeem_date,
                                    menuItem.history_minutes_valid_after_used,
                                    menuItem.history_cat_id, server_time,
                                    local_time, null);

                            gIsShowingSerial = false;
                        } else {
                            gIsShowingSerial = false;
                        }
                    }
                } else {
                    gIsShowingSerial = false;
                }
            }
        }
    }

    /*
     * Get Purchase for History Item after user USED
     */
    private void getPurchaseItem(String strRedeemKey) {
        // Called from PostUsedListener after a successful use. It GETs api/redeem/{key}, and
        // GetPurchaseItemListener shows the serial dialog from the returned purchase. It shares
        // the gIsShowingSerial guard with getTimeServer, so it is skipped while another serial
        // request is pending.
        if (this.getActivity() != null) {
            // Prevent re-try to request
            if (gIsShowingSerial == true) {
                LogUtil.LogI(TAG, "if (gIsShowingSerial == true) {");
            } else {
                gIsShowingSerial = true;

                String strTokenBuzzeBees = UserLogin
                        .GetTokenBuzzeBees(this.getActivity()
                                .getApplicationContext());
                if (strTokenBuzzeBees != null
                        && !strTokenBuzzeBees.equals("")) {
                    String url = AppSetting.API_URL_BUZZEBEES
                            + "api/redeem/" + strRedeemKey + "?token="
                            + strTokenBuzzeBees;
                    LogUtil.LogI(TAG, "(getPurchaseItem) url=" + url);
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.get(this.getActivity(), url,
                            new GetPurchaseItemListener());
                } else {
                    gIsShowingSerial = false;
                }
            }
        }
    }

    /*
     * Process after user USED
     */
	public class PostUsedListener extends AsyncHttpResponseHandler {
		/**
		 * The tapped history row. On status 200, PrivilegeMessage and Serial from the reply are
		 * copied into both the row and its Purchasing, and IsUsed is set, so the row draws the
		 * used badge when redrawn. Then getPurchaseItem fetches the full record. On another
		 * status, the error.message from the body is shown, or the raw body when that message is
		 * empty.
		 */
		MainMenuItemModel gMenuItem = null;

		public PostUsedListener(MainMenuItemModel menuItem) {
			gMenuItem = menuItem;
		}

		@Override
		public void onSuccess( final int statusCode, Header[] headers,
				byte[] responseBody) {
			final String response_text = StringUtil.NewString(responseBody);
			LogUtil.LogI(TAG, "(PostUsedListener|onComplete)response={"
					+ statusCode + "}:" + response_text);

			if (MainMenuFragment.this.getActivity() != null) {
				// A locale progress dialog that is still showing is dismissed before the result is
				// handled.
				if (MainMenuFragment.this.gDialog != null) {
					MainMenuFragment.this.gDialog.dismiss();
				}

				MainMenuFragment.this.getActivity().runOnUiThread(
						new Runnable() {
							public void run() {
								if (statusCode == 200) {
									try {
                                        JSONObject jsonRoot = new JSONObject(
												response_text);
										String privilegeMessage = JsonUtil
												.getString(jsonRoot,
														"PrivilegeMessage");
										String serial = JsonUtil.getString(
												jsonRoot, "Serial");

										PostUsedListener.this.gMenuItem.history_privilege_message = privilegeMessage;
										PostUsedListener.this.gMenuItem.history_serial = serial;
										PostUsedListener.this.gMenuItem.history_purchasing.PrivilegeMessage = privilegeMessage;
										PostUsedListener.this.gMenuItem.history_purchasing.Serial = serial;
										PostUsedListener.this.gMenuItem.history_purchasing.IsUsed = true;

										// Fetches the full purchase to open the serial dialog.
										// getPurchaseItem ignores the call while another serial
										// request is pending.
										getPurchaseItem(PostUsedListener.this.gMenuItem.history_purchasing.RedeemKey);
									} catch (Exception e) {
										String error_message = e.getMessage();
										DialogUtil.showDialogError(
												MainMenuFragment.this
														.getActivity(),
												error_message);
									}
								} else {
									String message = "";
									try {
                                        JSONObject jsonRoot = new JSONObject(
												response_text);
										JSONObject jsonError = jsonRoot
												.getJSONObject("error");
										message = JsonUtil.getString(jsonError,
												"message");
									} catch (Exception e) {
										message = e.getMessage();
									}

									// Falls back to the raw body when the parsed message is empty.
									if (message.equals("")) {
										message = response_text;
									}
									DialogUtil.showDialogError(
											MainMenuFragment.this.getActivity(),
											message);
								}
							}
						});
			}
		}// onComplete

		@Override
		public void onFailure(final int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// AsyncHttpClient sends statuses of 300 and above here, so the non-200 branch above
			// only sees other 2xx codes. Failures use DialogUtil's shared HTTP failure dialog.
			DialogUtil.showDialogHttpFailure(MainMenuFragment.this.getActivity(), statusCode, headers, responseBody, error);
		}
	}

    /**
     * Builds a type-3 row from the returned purchase, with the same field mapping as
     * ProcessJsonHistory, and opens the serial dialog using purchasing.CurrentDate as the server
     * time. A parse error shows servertime2, with the exception text added for admins. A non-200
     * 2xx status shows servertime1.
     */
    class GetPurchaseItemListener extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody) {
            final String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI(TAG, "(GetPurchaseItemListener|onComplete)response={" + statusCode + "}:" + response_text);

            if (MainMenuFragment.this.getActivity() != null) {
                MainMenuFragment.this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (statusCode == 200) {
                            try {
                                JSONObject jsonRoot = new JSONObject(response_text);
                                Purchasing purchasing = new Purchasing(jsonRoot);

                                MainMenuItemModel item = new MainMenuItemModel();
                                item.type = 3;
                                item.history_purchasing = purchasing;
                                item.history_id = purchasing.RedeemKey;
                                item.history_campaign_id = purchasing.ID;
                                item.history_cat_id = purchasing.CategoryID;
                                item.history_type = purchasing.Type;
                                item.history_detail = purchasing.Name;
                                item.history_location_agency_id = purchasing.LocationAgencyId;
                                item.history_agencyid = purchasing.AgencyID;
                                item.history_agencyname = purchasing.AgencyName;
                                item.history_serial = purchasing.Serial;
                                item.history_barcode = purchasing.Barcode;
                                item.history_redeem_date = purchasing.RedeemDate;
                                item.history_minutes_valid_after_used = purchasing.MinutesValidAfterUsed;
                                item.history_privilege_message = purchasing.PrivilegeMessage;

                                long server_time = purchasing.CurrentDate;
                                Date dateNow = new Date();
                                long local_time = dateNow.getTime() / 1000;

                                DialogUtil.showDialogSerial(
                                        MainMenuFragment.this.getActivity(),
                                        gHandler, item.history_purchasing,
                                        item.history_campaign_id,
                                        item.history_agencyid,
                                        item.history_agencyname,
                                        item.history_location_agency_id,
                                        item.history_type, item.history_serial,
                                        item.history_barcode,
                                        item.history_privilege_message,
                                        item.history_redeem_date,
                                        item.history_minutes_valid_after_used,
                                        item.history_cat_id, server_time,
                                        local_time, null);
                            } catch (Exception ex) {
                                if (MainMenuFragment.this.getActivity() != null) {
                                    // Support IS_ADMIN
                                    boolean blnIsAdmin = false;
                                    try {
                                        if (UserLogin
                                                .IS_ADMIN(MainMenuFragment.this
                                                        .getActivity()
                                                        .getApplicationContext()) == true) {
                                            blnIsAdmin = true;
                                        }
                                    } catch (Exception e) {
                                        LogUtil.LogI(TAG,
                                                "Exception := " + e.toString());
                                    }

                                    if (blnIsAdmin) {
                                        showToast(MainMenuFragment.this
                                                .getActivity()
                                                .getString(
                                                        R.string.campaign_redeem_error_servertime2)
                                                + ex.getMessage());
                                    } else {
                                        showToast(MainMenuFragment.this
                                                .getActivity()
                                                .getString(
                                                        R.string.campaign_redeem_error_servertime2));
                                    }
                                }
                            }
                        } else {
                            if (MainMenuFragment.this.getActivity() != null) {
                                showToast(MainMenuFragment.this.getActivity()
                                        .getString(R.string.campaign_redeem_error_servertime1));
                            }
                        }
                    }
                });
            }
            // Released as soon as the response is handled or posted, so the next tap can start a
            // new request.
            gIsShowingSerial = false;
        }// onComplete

        @Override
        public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            DialogUtil.showDialogHttpFailure(MainMenuFragment.this.getActivity(), statusCode, headers, responseBody, error);
            gIsShowingSerial = false;
        }
    }

    /**
     * Handles the systime reply for one row. Only Type '0' purchases do anything here: the body is
     * cached under 'history_purchasing_id-' plus the ID for offline use, parsed as a long and
     * passed as the server time. Other types get no dialog from this path. A body that is not a
     * number throws, and the catch shows servertime2.
     */
    class GetTimeServerListener extends AsyncHttpResponseHandler {
        private MainMenuItemModel gMenuItem = null;

        public GetTimeServerListener(MainMenuItemModel menuItem) {
            gMenuItem = menuItem;
        }

        @Override
        public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody) {
            final String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI(TAG, "(GetTimeServerListener|onComplete)response={" + statusCode + "}:" + response_text);

            if (MainMenuFragment.this.getActivity() != null) {
                MainMenuFragment.this.getActivity().runOnUiThread(
                        new Runnable() {
                            public void run() {
                                if (statusCode == 200) {
                                    try {
                                        LogUtil.LogI("tavatchai",
                                                "GetTimeServerListener#0");
                                        if ((gMenuItem != null)
                                                && (gMenuItem.history_purchasing.Type
                                                .equals("0"))) {
                                            LogUtil.LogI("tavatchai",
                                                    "GetTimeServerListener#1");
                                            // The old cache entry is cleared before the new
                                            // response text is saved under the same key.
                                            LocalFileHelper
                                                    .clearCatchInSD(
                                                            "history_purchasing_id-"
                                                                    + gMenuItem.history_purchasing.ID,
                                                            MainMenuFragment.this
                                                                    .getActivity());
                                            LocalFileHelper
                                                    .saveCatchToSD(
                                                            "history_purchasing_id-"
                                                                    + gMenuItem.history_purchasing.ID,
                                                            response_text,
                                                            MainMenuFragment.this
                                                                    .getActivity());

                                            // Parses the body text that was just cached, so the
                                            // offline path in getTimeServer later parses the same
                                            // value.
                                            long server_time = Long
                                                    .parseLong(response_text);
                                            Date dateNow = new Date();
                                            long local_time = dateNow.getTime() / 1000;

                                            DialogUtil.showDialogSerial(
                                                    MainMenuFragment.this
                                                            .getActivity(),
                                                    gHandler,
                                                    gMenuItem.history_purchasing,
                                                    gMenuItem.history_campaign_id,
                                                    gMenuItem.history_agencyid,
                                                    gMenuItem.history_agencyname,
                                                    gMenuItem.history_location_agency_id,
                                                    gMenuItem.history_type,
                                                    gMenuItem.history_serial,
                                                    gMenuItem.history_barcode,
                                                    gMenuItem.history_privilege_message,
                                                    gMenuItem.history_redeem_date,
                                                    gMenuItem.history_minutes_valid_after_used,
                                                    gMenuItem.history_cat_id,
                                                    server_time, local_time,
                                                    null);
                                        }
                                    } catch (Exception ex) {
                                        if (MainMenuFragment.this
                                                .getActivity() != null) {
                                            // Support IS_ADMIN
                                            boolean blnIsAdmin = false;
                                            try {
                                                if (UserLogin
                                                        .IS_ADMIN(MainMenuFragment.this
                                                                .getActivity()
                                                                .getApplicationContext()) == true) {
                                                    blnIsAdmin = true;
                                                }
                                            } catch (Exception e) {
                                                LogUtil.LogI(TAG,
                                                        "Exception := "
                                                                + e.toString());
                                            }

                                            if (blnIsAdmin) {
                                                showToast(MainMenuFragment.this
                                                        .getActivity()
                                                        .getString(
                                                                R.string.campaign_redeem_error_servertime2)
                                                        + ex.getMessage());
                                            } else {
                                                showToast(MainMenuFragment.this
                                                        .getActivity()
                                                        .getString(
                                                                R.string.campaign_redeem_error_servertime2));
                                            }
                                        }
                                    }
                                } else {
                                    if (MainMenuFragment.this.getActivity() != null) {
                                        showToast(MainMenuFragment.this
                                                .getActivity()
                                                .getString(
                                                        R.string.campaign_redeem_error_servertime1));
                                    }
                                }
                            }
                        });
            }
            // Cleared in both onSuccess and onFailure, so the guard opens again whatever the
            // outcome.
            gIsShowingSerial = false;
        }// onComplete

        @Override
        public void onFailure(final int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            DialogUtil.showDialogHttpFailure(MainMenuFragment.this.getActivity(), statusCode, headers, responseBody, error);
            gIsShowingSerial = false;
        }
    }

    private void showContent() {
        if (this.getActivity() != null
                && this.getActivity() instanceof CampaignListActivity) {
        }
    }

    /**
     * Posts to gHandler, so callers on any thread can use it. The toast appears only while the
     * fragment is attached to a CampaignListActivity; otherwise the message is dropped.
     */
    private void showToast(final String msg) {
        // Refresh UI via Handler
        gHandler.post(new Runnable() {
            public void run() {
                if (MainMenuFragment.this.getActivity() != null
                        && MainMenuFragment.this.getActivity() instanceof CampaignListActivity) {
                    CampaignListActivity ca = (CampaignListActivity) MainMenuFragment.this
                            .getActivity();
                    Toast toast = Toast.makeText(ca, msg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
    }

    /*
     * Swipe to Content Fragment
     */
    private void switchPagerFragment(int position) {
        // Passes the list position, not a category id, to CampaignListActivity.switchPagerContent.
        // Nothing happens under any other host.
        if (this.getActivity() != null
                && this.getActivity() instanceof CampaignListActivity) {
            CampaignListActivity ca = (CampaignListActivity) this
                    .getActivity();
            ca.switchPagerContent(position);
        }
    }

    /**
     * Chooses the dialog texts. For a country change, the message is the select-country text and
     * the normal sign-out text joined by a space. The flag is passed through to the Yes handler.
     */
    private void doGotoSignOut(final boolean isSelectCountry) {
        if (isSelectCountry) {
            showDialogSignOut(this.getString(R.string.auth_signout_and_selectcountry_header),
                    this.getString(R.string.auth_sigout_and_selectcountry)
                            + " "
                            + this.getString(R.string.auth_signout),
                    isSelectCountry);
        } else {
            showDialogSignOut(this.getString(R.string.auth_signout_header),
                    this.getString(R.string.auth_signout), isSelectCountry);
        }
    }

    /**
     * Shown only while the host is a CampaignListActivity that is not finishing. 'No' is the
     * positive button and only closes the dialog. 'Yes' is the negative button and logs out, also
     * clearing the selected country when isSelectCountry is true.
     */
    private void showDialogSignOut(String header, String message, final boolean isSelectCountry) {
        if (this.getActivity() != null && !this.getActivity().isFinishing()
                && this.getActivity() != null
                && this.getActivity() instanceof CampaignListActivity) {
            CampaignListActivity ca = (CampaignListActivity) this
                    .getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(ca);

            builder.setTitle(header);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface p_dialog,
                                                    int id) {
                                    p_dialog.cancel();
                                }
                            }).setNegativeButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface p_dialog, int id) {
                            p_dialog.cancel();
                            if (isSelectCountry) {
                                UserLogin.LogoutAndClearSelectCountry(MainMenuFragment.this.getActivity(), false);
                            } else {
                                UserLogin.Logout(MainMenuFragment.this.getActivity(), false);
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Handles the api/noti reply. It appends a 'Notification' header at the end of the list, then
     * one type-2 row for each campaign or ads entry that has a campaign object and for each
     * message entry that has a message object; badge entries are skipped. If no entry qualifies, a
     * single 'No new campaign!' row is added.
     */
    class GetBuzzebeesNotificationListener extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody) {
            final String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI(TAG, "(GetBuzzebeesNotificationListener|onComplete)response={" + statusCode + "}:" + response_text);

            if (MainMenuFragment.this.getActivity() != null) {
                MainMenuFragment.this.getActivity().runOnUiThread(
                        new Runnable() {
                            public void run() {
                                try {
                                    MainMenuItemModel itemHeader = new MainMenuItemModel();
                                    itemHeader.type = 0;
                                    itemHeader.header = "Notification";
                                    mMainMenuAdapter.addItem(itemHeader);

                                    JSONArray jsonRoot = new JSONArray(response_text);
                                    boolean isFoundNoti = false;
                                    for (int i = 0; i < jsonRoot.length(); i++) {
                                        JSONObject jsonNoti = jsonRoot.getJSONObject(i);
                                        BuzzebeesNotification bNoti = new BuzzebeesNotification(
                                                jsonNoti);
                                        if (bNoti.ObjectType.equals("campaign")
                                                || bNoti.ObjectType
                                                .equals("ads")) {
                                            if (bNoti.campaignObject != null) {
                                                MainMenuItemModel item = new MainMenuItemModel();
                                                item.type = 2;
                                                item.noti_id = bNoti.campaignObject.ID;
                                                item.noti_id = bNoti.campaignObject.CategoryID;
                                                item.noti_detail = bNoti.campaignObject.Name;
                                                mMainMenuAdapter.addItem(item);
                                                isFoundNoti = true;
                                            }
                                        } else if (bNoti.ObjectType
                                                .equals("badge")) {
                                        } else if (bNoti.ObjectType
                                                .equals("message")) {
                                            if (bNoti.messageObject != null) {
                                                MainMenuItemModel item = new MainMenuItemModel();
                                                item.type = 2;
                                                item.noti_id = "";
                                                item.noti_detail = bNoti.messageObject.message;
                                                mMainMenuAdapter.addItem(item);
                                                isFoundNoti = true;
                                            }
                                        }
                                    }

                                    // Keeps the section from being empty when every entry was
                                    // skipped or the array had no items.
                                    if (isFoundNoti == false) {
                                        // NO NEW NOTIFICATION
                                        MainMenuItemModel item = new MainMenuItemModel();
                                        item.type = 2;
                                        item.noti_id = "";
                                        item.noti_detail = "No new campaign!";
                                        mMainMenuAdapter.addItem(item);
                                    }

                                    mMainMenuAdapter.notifyDataSetChanged();
                                    LogUtil.LogI(TAG, "mMainMenuAdapter.notifyDataSetChanged();");
                                } catch (JSONException e) {
                                    LogUtil.LogI(TAG,
                                            "(JSONException|GetBuzzebeesNotificationForCountListener|onComplete|1): Error "
                                                    + e.getMessage());
                                }
                            }
                        });
            }
        }// onComplete

        @Override
        public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            DialogUtil.showDialogHttpFailure(MainMenuFragment.this.getActivity(), statusCode, headers, responseBody, error);
        }
    }

    /**
     * Shows history from the cached 'history_redeem' response when one exists. With an empty
     * cache, no history rows are added.
     */
    public void getHistoryByCatch() {
        String catch_history = LocalFileHelper.readCatchFromSD(
                "history_redeem",
                this.getActivity());
        if (!catch_history.equals("")) {
            //Support load history from catch
            ProcessJsonHistory(catch_history);
        } else {
            new ConnectionDetector(this.getActivity());
        }
    }

    /**
     * Turns each cached history entry into a PurchasingSync, serializes the list with Gson,
     * URL-encodes it into the content query parameter of api/main/sync_code and POSTs with no
     * body. PostSubmitListener then reloads history with clearing. An empty or unparsable cache
     * sends empty content.
     */
    private void syncHistory() {
        String json = "";
        String strTokenBuzzeBees = UserLogin.GetTokenBuzzeBees(this.getActivity());
        String catch_history = LocalFileHelper.readCatchFromSD(
                "history_redeem",
                this.getActivity());

        ArrayList<PurchasingSync> purchasingSyncs = new ArrayList<PurchasingSync>();

        if (!catch_history.equals("")) {
            try {
                JSONArray jsonRoot = new JSONArray(catch_history);
                for (int i = 0; i < jsonRoot.length(); i++) {
                    JSONObject json_history = jsonRoot.getJSONObject(i);
                    PurchasingSync purchasing = new PurchasingSync(json_history);
                    purchasingSyncs.add(purchasing);
                }

                Gson gson = new Gson();
                json = gson.toJson(purchasingSyncs);
                LogUtil.LogI(TAG, "jsonSync= " + json);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String param_content = json;
        try {
            // UTF-8 URL encoding keeps the JSON intact inside the query string; for example,
            // [{"a":1}] becomes %5B%7B%22a%22%3A1%7D%5D. If encoding fails, the raw JSON is sent.
            param_content = URLEncoder.encode(json, "utf-8");
        } catch (Exception e) {
        }

        // The token and the encoded history travel in the URL, since the POST passes null params.
        String url = AppSetting.API_URL_BUZZEBEES
                + "api/main/sync_code?token="
                + strTokenBuzzeBees
                + "&content="
                + param_content;
        LogUtil.LogI(TAG, "urlSync= " + url);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(this.getActivity(), url, null, new PostSubmitListener());
    }

    /**
     * GETs the redeem list for the current sponsor in JSON when a token exists. need_clear tells
     * GetHistoryListener to drop the history rows already shown before adding the new ones.
     */
    private void getHistory(boolean need_clear) {
        if (this.getActivity() != null) {
            String strTokenBuzzeBees = UserLogin
                    .GetTokenBuzzeBees(this.getActivity()
                            .getApplicationContext());
            if (strTokenBuzzeBees != null
                    && !strTokenBuzzeBees.equals("")) {
                String url = AppSetting.API_URL_BUZZEBEES
                        + "api/redeem?token=" + strTokenBuzzeBees
                        + "&sponsorId="
                        + UserLogin.GetSponsorID(this.getActivity())
                        + "&mode=gift2&format=json";
                LogUtil.LogI(TAG, "url=" + url);

                AsyncHttpClient client = new AsyncHttpClient();
                client.get(this.getActivity(), url, new GetHistoryListener(need_clear));
            }
        }
    }

    /**
     * On status 200 it clears type-3 rows when asked to, passes the body to ProcessJsonHistory and
     * overwrites the 'history_redeem' cache that getHistoryByCatch and syncHistory read. Other
     * statuses change nothing.
     */
    class GetHistoryListener extends AsyncHttpResponseHandler {
        boolean gNeedClear = false;

        public GetHistoryListener(boolean need_clear) {
            gNeedClear = need_clear;
        }

        @Override
        public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody) {
            final String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI(TAG, "(GetHistoryListener|onComplete)response={" + statusCode + "}:" + response_text);
            if (MainMenuFragment.this.getActivity() != null) {
                if (statusCode == 200) {
                    // The clear and ProcessJsonHistory both go through runOnUiThread from the same
                    // thread, so the clear runs first. ProcessJsonHistory then finds no history
                    // and appends the whole list in server order.
                    if (gNeedClear) {
                        MainMenuFragment.this.getActivity().runOnUiThread(
                                new Runnable() {
                                    public void run() {
                                        // Clear displayed history items
                                        mMainMenuAdapter.clearItemHistory();
                                    }
                                });
                    }

                    //add item to menulist
                    ProcessJsonHistory(response_text);

                    //SAVE CATCH
                    LocalFileHelper.saveCatchToSD("history_redeem", response_text, MainMenuFragment.this.getActivity());
                }
            }
        }// onComplete

        @Override
        public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            DialogUtil.showDialogHttpFailure(MainMenuFragment.this.getActivity(), statusCode, headers, responseBody, error);
        }
    }

    /**
     * Any 2xx reply to the sync POST, whatever its body, triggers getHistory(true), which reloads
     * the list from the server.
     */
    public class PostSubmitListener extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody) {
            final String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI(TAG, "(PostSubmitListener|onComplete)response={" + statusCode + "}:" + response_text);

            getHistory(true);
        }// onComplete

        @Override
        public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            DialogUtil.showDialogHttpFailure(MainMenuFragment.this.getActivity(), statusCode, headers, responseBody, error);
        }
    }

    /**
     * Linear scan for a type-3 row whose history_id (the RedeemKey) equals the given key. Merging
     * m new rows into n shown rows therefore costs about n*m comparisons.
     */
    private boolean checkExistHistory(String history_id) {
        boolean found = false;
        for (int i = 0; i < mMainMenuAdapter.getCount(); i++) {
            MainMenuItemModel menuItem = (MainMenuItemModel) mMainMenuAdapter
                    .getItem(i);
            if (menuItem.type == 3 && menuItem.history_id.equals(history_id)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * True as soon as any type-3 row exists. ProcessJsonHistory uses it to choose between
     * appending in bulk and merging.
     */
    private boolean alreadyHaveHistory() {
        boolean found = false;
        for (int i = 0; i < mMainMenuAdapter.getCount(); i++) {
            MainMenuItemModel menuItem = (MainMenuItemModel) mMainMenuAdapter
                    .getItem(i);
            if (menuItem.type == 3) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the index just below the 'History' header, or -1 if there is none. With only the
     * rows built in onCreateView, the header is at 6 and this returns 7.
     */
    private int findIndexTopHistory() {
        int index = -1;
        for (int i = 0; i < mMainMenuAdapter.getCount(); i++) {
            MainMenuItemModel menuItem = (MainMenuItemModel) mMainMenuAdapter
                    .getItem(i);
            if (menuItem.type == 0 && menuItem.header.equals("History")) {
                index = i + 1;
                break;
            }
        }
        return index;
    }

    /**
     * Parses a JSON array of purchases into type-3 rows on the UI thread. When no history is shown
     * yet, all rows are appended in server order. Otherwise only rows with an unseen RedeemKey are
     * inserted, each at the top of the history section with its slide-in flag set. A body that is
     * not a JSON array is only logged.
     */
    private void ProcessJsonHistory(final String response_text) {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(
                    new Runnable() {
                        public void run() {
                            try {
                                JSONArray jsonRoot = new JSONArray(
                                        response_text);

                                ArrayList<MainMenuItemModel> items = new ArrayList<MainMenuItemModel>();
                                for (int i = 0; i < jsonRoot.length(); i++) {
                                    JSONObject json_history = jsonRoot
                                            .getJSONObject(i);
                                    Purchasing purchasing = new Purchasing(
                                            json_history);

                                    MainMenuItemModel item = new MainMenuItemModel();
                                    item.type = 3;
                                    item.history_purchasing = purchasing;
                                    item.history_id = purchasing.RedeemKey;
                                    item.history_campaign_id = purchasing.ID;
                                    item.history_cat_id = purchasing.CategoryID;
                                    item.history_type = purchasing.Type;
                                    item.history_detail = purchasing.Name;
                                    item.history_location_agency_id = purchasing.LocationAgencyId;
                                    item.history_agencyid = purchasing.AgencyID;
                                    item.history_agencyname = purchasing.AgencyName;
                                    item.history_serial = purchasing.Serial;
                                    item.history_barcode = purchasing.Barcode;
                                    item.history_redeem_date = purchasing.RedeemDate;
                                    item.history_minutes_valid_after_used = purchasing.MinutesValidAfterUsed;
                                    item.history_privilege_message = purchasing.PrivilegeMessage;

                                    items.add(item);
                                }

                                // An empty array adds nothing, so the History header may stand
                                // with no rows under it.
                                if (alreadyHaveHistory() == false) {
                                    if(items.size()!=0){
                                        mMainMenuAdapter.addItemAll(items);
                                    }
                                } else {
                                    for (int i = 0; i < items.size(); i++) {
                                        MainMenuItemModel item = items.get(i);
                                        if (!checkExistHistory(item.history_id)) {
                                            // Append into the top of ListView
                                            item.history_play_animation = true;
                                            // Each new row goes to the same top index, so several
                                            // new rows end up in reverse order: new A, then B,
                                            // gives B, A, then the older rows.
                                            int indexAppend = findIndexTopHistory();
                                            // Rows are inserted only when the History header
                                            // exists, since -1 means it is missing.
                                            if (indexAppend > 0) {
                                                mMainMenuAdapter.addItem(indexAppend, item);
                                            }
                                        }
                                    }// for
                                }

                                mMainMenuAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                LogUtil.LogI(
                                        TAG,
                                        "(JSONException|GetHistoryListener|onComplete|1): Error "
                                                + e.getMessage());
                            }
                        }
                    });
        }
    }

    /*
     * Notification
     */
    private class myGCMMessageListener implements
            GCMIntentService.GCMMessageListener {
        /**
         * Each incoming push message becomes a notification row that plays the slide-in animation.
         */
        @Override
        public void onGCMMessage(MessageGCM mMessageGCM) {
            if (MainMenuFragment.this.getActivity() != null) {
                MainMenuFragment.this.addNotification(mMessageGCM, true);
            }
        }
    }

    /**
     * Inserts one notification row directly under the 'Notification' header, so the newest message
     * is on top. When the header is missing, it is first inserted right after the sign_out row.
     */
    private void addNotification(final MessageGCM messageGCM, final boolean isPlayAnimation) {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(
                    new Runnable() {
                        public void run() {
                            // With only the onCreateView rows, sign_out is at 5, so the header
                            // goes to 6 and the message to 7, which pushes History to 8. With no
                            // sign_out row, the index stays -1 and the header goes to 0.
                            int indexSignOut = -1, indexNotification = -1;
                            for (int i = 0; i < mMainMenuAdapter.getCount(); i++) {
                                MainMenuItemModel menuItem = (MainMenuItemModel) mMainMenuAdapter
                                        .getItem(i);

                                if (menuItem.type == 1
                                        && menuItem.name.equals("sign_out")) {
                                    indexSignOut = i;
                                }

                                if (menuItem.type == 0
                                        && menuItem.header.equals("History")) {
                                }

                                if (menuItem.type == 0
                                        && menuItem.header.equals("Notification")) {
                                    indexNotification = i;
                                }
                            }

                            // Only the first missing-header case inserts a header. Later messages
                            // find it and stack above the earlier ones.
                            if (indexNotification == -1) {
                                MainMenuItemModel itemHeader = new MainMenuItemModel();
                                itemHeader.type = 0;
                                itemHeader.header = "Notification";
                                mMainMenuAdapter.addItem(indexSignOut + 1,
                                        itemHeader);
                                indexNotification = indexSignOut + 1;
                            }

                            // INSERT NOTIFICATION
                            MainMenuItemModel itemNoti = new MainMenuItemModel();
                            itemNoti.type = 2;
                            itemNoti.noti_id = messageGCM.object_id;
                            itemNoti.noti_cat_id = messageGCM.type;
                            itemNoti.noti_detail = messageGCM.alert;
                            itemNoti.noti_agency_id = messageGCM.agency_id;
                            itemNoti.noti_play_animation = isPlayAnimation;
                            mMainMenuAdapter.addItem(indexNotification + 1,
                                    itemNoti);

                            mMainMenuAdapter.notifyDataSetChanged();
                        }
                    });
        }
    }

    /**
     * GETs api/noti for the current token. GetBuzzebeesNotificationListener appends the results to
     * the end of the list.
     */
    private void getNotification() {
        if (this.getActivity() != null) {
            String strTokenBuzzeBees = UserLogin.GetTokenBuzzeBees(this.getActivity().getApplicationContext());
            if (strTokenBuzzeBees != null && !strTokenBuzzeBees.equals("")) {
                String url = AppSetting.API_URL_BUZZEBEES
                        + "api/noti" + "?token=" + strTokenBuzzeBees
                        + "&format=json";
                LogUtil.LogI(TAG, "url=" + url);

                AsyncHttpClient client = new AsyncHttpClient();
                client.get(this.getActivity(), url, new GetBuzzebeesNotificationListener());
            }
        }
    }

    // Show at most the last 5 cached notifications
    private void updateNotificationFromCatch(){
        // Removes all type-2 rows first so repeated resumes do not duplicate them; the header row
        // stays. Messages are added from oldest to newest without animation, and each goes on top,
        // so 8 stored messages give startIndex 3 and rows in the order 7, 6, 5, 4, 3.
        mMainMenuAdapter.clearItemNoti();
        ArrayList<MessageGCM> messageGCMs = UserLogin.GetNotificationListObject(this.getActivity().getApplicationContext()) ;
        int startIndex=0;
        if(messageGCMs.size()<=5){
            startIndex = 0;
        }else{
            startIndex = messageGCMs.size()-5;
        }
        for(int i=startIndex; i<messageGCMs.size(); i++){
           addNotification(messageGCMs.get(i), false);
        }
    }

    /**
     * Without a token, this starts the login request. AuthBuzzeBeesListener calls this method
     * again after saving the token, so that second call takes the other branch. With a token, the
     * sticker and GCM setup run once per instance, and cached history is shown on every call.
     */
    private void updateViewForUser() {
        if (this.getActivity() != null) {
            String strTokenBuzzeBees = UserLogin
                    .GetTokenBuzzeBees(this.getActivity().getApplicationContext());
            LogUtil.LogI(TAG, "hasTokenBuzzeBees="
                    + (strTokenBuzzeBees != null && !strTokenBuzzeBees.equals("")));
            if (strTokenBuzzeBees == null || strTokenBuzzeBees.equals("")) {
                requestBuzzebeesAuth();
            } else {
                // Guarded so that repeated resumes and the login callback do not register GCM
                // again.
                if (gIsUpdateViewForUser == false) {
                    StickerUtil.loadStickerSet(this.getActivity().getApplicationContext());
                    BBUtil.registerGCM(this.getActivity().getApplicationContext());
                    gIsUpdateViewForUser = true;
                }

                getHistoryByCatch();
            }
        }
    }

    /**
     * POSTs the login form to api/auth/login. It sends the app id, the client_version prefix plus
     * versionName, a device uuid, the OS release, manufacturer and model, sponsor id, push token,
     * the notification on/off flag, the Android ID, the SIM operator and transfer_points=manual.
     * AuthBuzzeBeesListener stores the results.
     */
    private void requestBuzzebeesAuth() {
        if (this.getActivity() != null) {
            LogUtil.LogI(TAG, "<!---------------------------------------");
            LogUtil.LogI(TAG, "private void requestBuzzebeesAuth() {");

            gHandler.post(new Runnable() {
                public void run() {
                }
            });

            RequestParams params = new RequestParams();
            params.put("app_id", UserLogin.GetAppID(this.getActivity()));
            // If the package info cannot be read, versionName stays empty and client_version is
            // the prefix alone.
            String versionName = "";
            try {
                versionName = this.getActivity().getPackageManager()
                        .getPackageInfo(this.getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.LogI(TAG, "Can't get versionName:" + e.getMessage());
            }
            params.put("client_version", AppSetting.AUTH_BUZZEBEES_PREFIX
                    + versionName);
            LogUtil.LogI(TAG, "client_version=" + AppSetting.AUTH_BUZZEBEES_PREFIX
                    + versionName);

            DeviceHelper deviceHelper = new DeviceHelper(this.getActivity().getApplicationContext());
            String device_id = deviceHelper.getDeviceId();
            params.put("uuid", device_id);
            LogUtil.LogI(TAG, "uuid=" + device_id);

            String AndroidVersion = Build.VERSION.RELEASE;
            params.put("os", "android " + AndroidVersion);
            LogUtil.LogI(TAG, "os=android " + AndroidVersion);

            String platform = Build.MANUFACTURER + " " + Build.MODEL;
            params.put("platform", platform);
            LogUtil.LogI(TAG, "platform=" + platform);

            params.put("sponsorId", UserLogin.GetSponsorID(this.getActivity()
                    .getApplicationContext()));
            LogUtil.LogI(TAG, "sponsorId=" + UserLogin.GetSponsorID(this.getActivity().getApplicationContext()));

            params.put("device_token", UserLogin.GetGCM_ID(this.getActivity().getApplicationContext()));
            LogUtil.LogI(TAG, "device_token=" + UserLogin.GetGCM_ID(this.getActivity().getApplicationContext()));

            // GET IS NOTIFICATION ON
            if (UserLogin.GetIsNotificationOn(this.getActivity().getApplicationContext())) {
                params.put("device_noti_enable", "true");
                LogUtil.LogI(TAG, "device_noti_enable=true");
            } else {
                params.put("device_noti_enable", "false");
                LogUtil.LogI(TAG, "device_noti_enable=false");
            }

            // The Android ID is sent as mac_address
            String android_id = deviceHelper.getAndroidID();
            params.put("mac_address", android_id);
            LogUtil.LogI(TAG, "mac_address=" + android_id);

            String carrier = PhoneManagerUtil
                    .GetSimOperator(this.getActivity().getApplicationContext());

            params.put("carrier", carrier);
            LogUtil.LogI(TAG, "carrier=" + carrier);
            params.put("transfer_points", "manual");
            LogUtil.LogI(TAG, "transfer_points=manual");
            String url = AppSetting.API_URL_BUZZEBEES + "api/auth/login";
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(this.getActivity(), url, params,
                    new AuthBuzzeBeesListener());
        }
    }// requestBuzzebeesAuth

    /**
     * On status 200 it stores the token, locale and user id, then applies the language again. It
     * stores points and rank, queues popups (a welcome for rank lv01, one per badge, and the logon
     * message) and checks version.allow_use and has_new_version. On other 2xx statuses only admins
     * see the code and message, in a toast.
     */
    public class AuthBuzzeBeesListener extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody) {
            final String response_text = StringUtil.NewString(responseBody);
            if (MainMenuFragment.this.getActivity() != null) {
                LogUtil.LogI(TAG, "(PostAuthBuzzeBeesListener|onComplete)response_code=" + statusCode + ",response=" + response_text);
                LogUtil.LogI(TAG, "----------------------------------------->");

                // Refresh UI via Handler
                gHandler.post(new Runnable() {
                    public void run() {
                        if (statusCode == 200) {
                            try {
                                JSONObject jsonRoot = new JSONObject(
                                        response_text);
                                String token = JsonUtil.getString(jsonRoot,
                                        "token");

                                String version = JsonUtil.getString(jsonRoot,
                                        "version");

                                String logon_message = JsonUtil.getString(jsonRoot, "logon_message");
                                String logon_message_id = JsonUtil.getString(jsonRoot, "logon_message_id");

                                // The token is saved first, because updateViewForUser and
                                // GetProfileData at the end of this run read it back from
                                // UserLogin.
                                UserLogin
                                        .SetTokenBuzzeBees(
                                                MainMenuFragment.this.getActivity()
                                                        .getApplicationContext(),
                                                token);

                                UserLogin
                                        .SetLocale(
                                                MainMenuFragment.this.getActivity()
                                                        .getApplicationContext(),
                                                JsonUtil.getString(jsonRoot, "locale"));

                                UserLogin
                                        .SetUserId(
                                                MainMenuFragment.this.getActivity()
                                                        .getApplicationContext(),
                                                JsonUtil.getString(jsonRoot, "userId"));

                                // Reset language after SetLocale
                                LanguageSetting
                                        .SetLanguage(MainMenuFragment.this.getActivity()
                                                .getApplicationContext());

                                try {
                                    JSONObject jsonUpdatedPoints = jsonRoot
                                            .getJSONObject("updated_points");
                                    long points = JsonUtil.getLong(
                                            jsonUpdatedPoints, "points");

                                    UserLogin.SetPoints(MainMenuFragment.this
                                            .getActivity()
                                            .getApplicationContext(), points);
                                } catch (Exception ex) {
                                }

                                try {
                                    AppSetting.SPONSOR_PAGES = JsonUtil.getString(jsonRoot,
                                            "sponsor_pages");
                                } catch (Exception ex) {
                                    LogUtil.LogI(TAG, "Can't get sponsor data:" + ex.getMessage());
                                }

                                // Together with the block above, this leaves the stored points at
                                // updated_points.points, or at 0 when reading that object throws.
                                try {
                                    JSONObject json_updated_points = jsonRoot
                                            .getJSONObject("updated_points");
                                    UserLogin.SetPoints(MainMenuFragment.this
                                                    .getActivity()
                                                    .getApplicationContext(),
                                            JsonUtil.getLong(
                                                    json_updated_points,
                                                    "points"));
                                } catch (Exception ex) {
                                    UserLogin
                                            .SetPoints(
                                                    MainMenuFragment.this
                                                            .getActivity()
                                                            .getApplicationContext(),
                                                    0L);
                                }
                                LogUtil.LogI(
                                        TAG,
                                        "updated_points="
                                                + UserLogin
                                                .GetPoints(MainMenuFragment.this
                                                        .getActivity()
                                                        .getApplicationContext()));

                                try {
                                    JSONObject json_user_rank = jsonRoot
                                            .getJSONObject("user_rank");

                                    UserLogin.SetRank(MainMenuFragment.this
                                                    .getActivity()
                                                    .getApplicationContext(),
                                            JsonUtil.getString(
                                                    json_user_rank, "rank"));

                                    // A rank of lv01, compared without case, queues a welcome
                                    // popup. A missing user_rank is only logged.
                                    if (UserLogin
                                            .GetRank(
                                                    MainMenuFragment.this.getActivity()
                                                            .getApplicationContext())
                                            .equalsIgnoreCase("lv01")) {
                                        MessagePopup messagePopup = new MessagePopup("welcome");
                                        AppSetting.QUEUE_MESSAGEPOPUPS.add(messagePopup);
                                    }
                                } catch (Exception ex) {
                                    LogUtil.LogI(TAG, "Can't get user_rank data:" + ex.getMessage());
                                }

                                // Show Animated Badges
                                try {
                                    // Weekly top-up points above 0 show the animated points toast.
                                    // Each badge is queued as a popup, and the activity is asked
                                    // to show the queue once per badge. A missing buzzebees object
                                    // skips all of this and is logged.
                                    JSONObject json_buzzebees = jsonRoot.getJSONObject("buzzebees");
                                    int points_add = JsonUtil.getInt(json_buzzebees, "points");
                                    if (points_add > 0) {
                                        String strFrom = "weeklytopup";
                                        AnimationPoint.showToastPointsGift(points_add,
                                                strFrom,
                                                gHandler,
                                                MainMenuFragment.this.getActivity());
                                    }

                                    JSONArray json_badges = json_buzzebees.getJSONArray("badges");
                                    for (int i = 0; i < json_badges.length(); i++) {
                                        JSONObject json_badge = json_badges.getJSONObject(i);
                                        BadgeAlert objBadgeAlert = new BadgeAlert(json_badge);

                                        MessagePopup messagePopup = new MessagePopup("badge");
                                        messagePopup.badgeAlert = objBadgeAlert;
                                        AppSetting.QUEUE_MESSAGEPOPUPS.add(messagePopup);

                                        if (MainMenuFragment.this.getActivity() instanceof CampaignListActivity) {
                                            CampaignListActivity ca = (CampaignListActivity) MainMenuFragment.this.getActivity();
                                            ca.checkAndShowDialogMessagePopup();
                                        }
                                    }
                                } catch (Exception ex) {
                                    LogUtil.LogI(TAG, "Not found buzzebees data:" + ex.getMessage());
                                }

                                // Queued only when non-empty. No show call is made for it here, so
                                // it waits for the next time the queue is shown.
                                if (logon_message != null && !logon_message.equals("")) {
                                    MessagePopup messagePopup = new MessagePopup("message");
                                    messagePopup.message_id = logon_message_id;
                                    messagePopup.message_text = logon_message;
                                    AppSetting.QUEUE_MESSAGEPOPUPS.add(messagePopup);
                                }

                                // When the version value reads as empty, an error dialog is shown.
                                // Otherwise, allow_use false forces the logout-and-store dialog,
                                // has_new_version shows the update prompt, and login mode '1' is
                                // stored only when both checks pass.
                                if (version.equals("")) {
                                    showDialogBuzzebeesError(
                                            MainMenuFragment.this.getString(R.string.app_name),
                                            MainMenuFragment.this.getString(R.string.auth_error_message));
                                } else {
                                    JSONObject json_version = jsonRoot
                                            .getJSONObject("version");
                                    boolean allow_use = JsonUtil.getBoolean(
                                            json_version, "allow_use");
                                    boolean has_new_version = JsonUtil
                                            .getBoolean(json_version,
                                                    "has_new_version");
                                    boolean isMenuBuzzebeesVisible = JsonUtil.getBoolean(json_version, "menu_buzzebees_visible");//Support BuzzebeesMenuVisible
                                    UserLogin.SetMenuBuzzebeesVisible(MainMenuFragment.this.getActivity().getApplicationContext(), isMenuBuzzebeesVisible);//Support BuzzebeesMenuVisible

                                    if (!allow_use) {
                                        showDialogAllowUse(
                                                MainMenuFragment.this
                                                        .getString(R.string.app_name),
                                                MainMenuFragment.this
                                                        .getString(R.string.auth_allow_use_message));
                                    } else if (has_new_version) {
                                        showDialogHasNewVersion(
                                                MainMenuFragment.this
                                                        .getString(R.string.app_name),
                                                MainMenuFragment.this
                                                        .getString(R.string.auth_has_new_version_message));
                                    } else {
                                        // SUCCESS MODE
                                        UserLogin
                                                .SetModeLogin(
                                                        MainMenuFragment.this
                                                                .getActivity()
                                                                .getApplicationContext(),
                                                        "1");
                                    }
                                }
                            } catch (JSONException e) {
                                showToast("Authentication with BuzzeBees Fail...\r\n{Invalid data format}...");
                            }

                            // Runs after every 200 reply, whether or not it parsed. With the token
                            // now stored, this shows cached history, and GetProfileData fetches
                            // the address.
                            updateViewForUser();
                            GetProfileData();// CHECK ADDRESS IN PROFILE FOR REDEEM
                        } else {
                            // The error message is read only for the admin toast below; other
                            // users see nothing.
                            String message = "";
                            try {
                                JSONObject jsonRoot = new JSONObject(
                                        response_text);
                                JSONObject jsonError = jsonRoot.getJSONObject("error");
                                message = JsonUtil.getString(jsonError, "message");
                                JsonUtil.getString(jsonError, "code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            boolean blnIsAdmin = false;

                            try {
                                if (UserLogin.IS_ADMIN(MainMenuFragment.this.getActivity().getApplicationContext())) {
                                    blnIsAdmin = true;
                                }
                            } catch (Exception e) {
                                LogUtil.LogI(TAG, "Exception := " + e.toString());
                            }

                            if (blnIsAdmin) {
                                showToast("code:" + statusCode + "\r\n" + message);
                            }
                        }
                    }// run
                });

                gHandler.post(new Runnable() {
                    public void run() {
                    }
                });
            }
        }// onComplete

        @Override
        public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            DialogUtil.showDialogHttpFailure(MainMenuFragment.this.getActivity(), statusCode, headers, responseBody, error);
        }
    }// AuthBuzzeBeesListener

    /**
     * Stores Address from the profile reply only when it is non-empty, so an empty or missing
     * address keeps the stored one. Errors and non-200 statuses are only logged.
     */
    private class GetProfileAddressListener extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody) {
            final String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI(TAG, "(GetProfileDataListener|onComplete)response_code:" + statusCode + ",response_text:" + response_text);

            if (MainMenuFragment.this.getActivity() != null) {
                // Refresh UI via Handler
                gHandler.post(new Runnable() {
                    public void run() {
                        if (statusCode == 200) {
                            try {
                                JSONObject jsonRoot = new JSONObject(response_text);
                                String strAddress = JsonUtil.getString(jsonRoot, "Address");
                                if ((strAddress != null) && (!strAddress.equals(""))) {
                                    UserLogin.SetAddress(MainMenuFragment.this.getActivity().getApplicationContext(), strAddress);
                                }
                            } catch (Exception e) {
                                LogUtil.LogE(TAG, "Error while load profile data.");
                            }
                        } else {
                            LogUtil.LogE(TAG, "Can not load check address profile data.");
                        }
                    }// run
                });
            }
        }// onComplete

        @Override
        public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            DialogUtil.showDialogHttpFailure(MainMenuFragment.this.getActivity(), statusCode, headers, responseBody, error);
        }
    }// GetProfileAddressListener

    // GetProfileData
    private void GetProfileData() {
        // GETs api/profile/me/user with the stored token. The listener keeps only the address.
        if (this.getActivity() != null) {
            String url = AppSetting.API_URL_BUZZEBEES
                    + "api/profile/me/user?token="
                    + UserLogin.GetTokenBuzzeBees(this.getActivity().getApplicationContext());
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(this.getActivity(), url,
                    new GetProfileAddressListener());
        }
    }

    /**
     * Non-cancelable notice with a single button, which only closes it.
     */
    private void showDialogBuzzebeesError(String header, String message) {
        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this.getActivity());

            builder.setTitle(header);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface p_dialog,
                                                    int id) {
                                    p_dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Shown when version.allow_use is false. OK logs the user out and then opens the store page
     * for AppSetting.UriPlayStoreGift.
     */
    private void showDialogAllowUse(String header, String message) {
        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this.getActivity());

            builder.setTitle(header);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface p_dialog,
                                                    int id) {
                                    p_dialog.cancel();

                                    UserLogin.Logout(MainMenuFragment.this.getActivity(), false);

                                    // Tries the market: scheme first. When no app handles it,
                                    // ActivityNotFoundException is caught and the web store URL
                                    // for the same id is opened instead.
                                    String appNameBuzzebees = AppSetting.UriPlayStoreGift;
                                    try {
                                        startActivity(new Intent(
                                                Intent.ACTION_VIEW, Uri
                                                .parse("market://details?id="
                                                        + appNameBuzzebees)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id="
                                                        + appNameBuzzebees)));
                                    }
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * The static flag lets only one update prompt exist at a time. Yes opens the store (market:
     * first, then the web URL). No calls updateViewForUser, which continues with history loading.
     * Both buttons clear the flag; an exception while building the dialog is logged.
     */
    private void showDialogHasNewVersion(String header, String message) {
        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
            if (gIsshowDialogHasNewVersion) {
                // Already showing
            } else {
                try {
                    gIsshowDialogHasNewVersion = true;

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            this.getActivity());

                    builder.setTitle(header);
                    builder.setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface p_dialog, int id) {
                                            p_dialog.cancel();

                                            gIsshowDialogHasNewVersion = false;

                                            String appNameBuzzebees = AppSetting.UriPlayStoreGift;
                                            try {
                                                startActivity(new Intent(
                                                        Intent.ACTION_VIEW, Uri
                                                        .parse("market://details?id="
                                                                + appNameBuzzebees)));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse("http://play.google.com/store/apps/details?id="
                                                                + appNameBuzzebees)));
                                            }
                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface p_dialog, int id) {
                                            p_dialog.cancel();

                                            gIsshowDialogHasNewVersion = false;

                                            updateViewForUser();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception ex) {
                    LogUtil.LogI("buzzebees.login",
                            "Unable to showDialogHasNewVersion():"
                                    + ex.getMessage());
                }
            }
        }
    }

    /**
     * Holds all rows in one ArrayList and never calls notifyDataSetChanged itself, so callers must
     * do that after changing it. getView reuses a single layout for every row type, so each branch
     * sets the visibility of the child views it uses, and three badges are hidden before any
     * branch runs.
     */
    private class MainMenuListAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<MainMenuItemModel> mItems;

        public MainMenuListAdapter(Context context) {
            mContext = context;

            mItems = new ArrayList<MainMenuItemModel>();
        }

        /**
         * Calls setCount(0) on every row, headers included.
         */
        public void clearItemCount() {
            Iterator<MainMenuItemModel> ir = mItems.iterator();
            while (ir.hasNext()) {
                MainMenuItemModel model = ir.next();
                model.setCount(0);
            }
        }

        /**
         * Walks backwards, so a removal does not shift indices still to be visited. For example,
         * adjacent type-2 rows at 3 and 4 are both removed; a forward loop would skip the second.
         */
        public void clearItemNoti() {
            for (int i = mItems.size() - 1; i >= 0; i--) {
                MainMenuItemModel item = mItems.get(i);
                if (item.type == 2) {
                    mItems.remove(i);
                }
            }
        }

        /**
         * Same backwards removal as clearItemNoti, for type-3 history rows. Headers and menu rows
         * stay.
         */
        public void clearItemHistory() {
            for (int i = mItems.size() - 1; i >= 0; i--) {
                MainMenuItemModel item = mItems.get(i);
                if (item.type == 3) {
                    mItems.remove(i);
                }
            }
        }

        public void addItem(MainMenuItemModel item) {
            mItems.add(item);
        }

        public void addItemAll(ArrayList<MainMenuItemModel> items){
            mItems.addAll(items);
        }

        /**
         * Inserts at index and shifts later rows down. The index must lie between 0 and the
         * current size.
         */
        public void addItem(int index, MainMenuItemModel item) {
            mItems.add(index, item);
        }

        /**
         * Updates only the first row whose name matches categoryCode, ignoring case.
         */
        public void setItemCount(String categoryCode, int itemCount) {
            Iterator<MainMenuItemModel> ir = mItems.iterator();
            while (ir.hasNext()) {
                MainMenuItemModel model = ir.next();
                if (model.name.equalsIgnoreCase(categoryCode)) {
                    model.setCount(itemCount);
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        public Object removeItem(int index) {
            return mItems.remove(index);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever rows are inserted above.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // A recycled view may have shown a different row type before, so every visible state
            // this row needs is set again below.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) container.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.listitem_mainmenu, null, false);
            }
            MainMenuItemModel model = (MainMenuItemModel) getItem(position);

            Typeface tf = Typeface.createFromAsset(mContext.getAssets(),
                    "fonts/calibri.ttf");

            // AQuery wraps the row view. Each id(...) call selects a child, and gone, visible and
            // invisible set its visibility.
            AQuery aq = new AQuery(view);
            aq.id(R.id.image_new2).gone();
            aq.id(R.id.image_paid).gone();
            aq.id(R.id.image_used).gone();

            int resBackgroundId = 0;
            int resUnreadBackgroundId = 0;
            int resIconId = 0;
            // Header rows show only text_title with the header label, on the header background.
            if (model.type == 0) { // HEADER
                aq.id(R.id.image_icon).gone();
                aq.id(R.id.image_new).gone();
                aq.id(R.id.text_title).visible();
                aq.id(R.id.text_title2).gone();
                aq.id(R.id.text_header).gone();
                aq.id(R.id.text_detail).gone();

                aq.id(R.id.text_title).typeface(tf).text(model.header);
                aq.id(R.id.text_unviewcount).invisible();

                resBackgroundId = R.drawable.listitem_mainmenu_bg_header;

                view.setBackgroundResource(resBackgroundId);
            } else if (model.type == 1) { // MENU
                aq.id(R.id.image_icon).visible();
                aq.id(R.id.image_new).gone();
                aq.id(R.id.text_title).visible();
				aq.id(R.id.text_title2).visible();
                aq.id(R.id.text_header).gone();
                aq.id(R.id.text_detail).gone();

                // Update resources
                aq.id(R.id.text_unviewcount).typeface(tf);

                aq.id(R.id.text_title).typeface(tf).text(model.title);
                aq.id(R.id.text_title2).typeface(tf).text(model.title2);

                // NEW BEES for BUZZEBEES
                if ("buzzebees".equals(model.name)) {
                    aq.id(R.id.image_new2).visible();
                }

                if ("news".equals(model.name)) {
                    resBackgroundId = R.drawable.listitem_mainmenu_bg1;
                    resIconId = R.drawable.icon_news_promotion;
                    resUnreadBackgroundId = R.drawable.unread_bg1;
                } else if ("restuarant".equals(model.name)) {
                    resBackgroundId = R.drawable.listitem_mainmenu_bg2;
                    resIconId = R.drawable.icon_restaurant;
                    resUnreadBackgroundId = R.drawable.unread_bg2;
                } else if ("desserts".equals(model.name)) {
                    resBackgroundId = R.drawable.listitem_mainmenu_bg3;
                    resIconId = R.drawable.icon_dessert;
                    resUnreadBackgroundId = R.drawable.unread_bg3;
                } else if ("beauty".equals(model.name)) {
                    resBackgroundId = R.drawable.listitem_mainmenu_bg4;
                    resIconId = R.drawable.icon_beauty;
                    resUnreadBackgroundId = R.drawable.unread_bg4;
                } else if ("music_entertainment".equals(model.name)) {
                    resBackgroundId = R.drawable.listitem_mainmenu_bg5;
                    resIconId = R.drawable.icon_music_entertainment;
                    resUnreadBackgroundId = R.drawable.unread_bg5;
                } else if ("all".equals(model.name)) {
                    resBackgroundId = R.drawable.listitem_mainmenu_bg7;
                    resIconId = R.drawable.icon_all;
                    resUnreadBackgroundId = R.drawable.unread_bg7;
                } else if ("nearby".equals(model.name)) {
                    resBackgroundId = R.drawable.listitem_mainmenu_bg1;
                    resIconId = R.drawable.icon_nearby;
                    resUnreadBackgroundId = R.drawable.unread_bg1;
                } else if ("setting".equals(model.name)) {
                    resBackgroundId = R.drawable.listitem_mainmenu_bg6;
                    resIconId = R.drawable.icon_setting;
                    resUnreadBackgroundId = R.drawable.unread_bg6;
                } else if ("aboutus".equals(model.name)) {
                    resBackgroundId = R.drawable.listitem_mainmenu_bg7;
                    resIconId = R.drawable.icon_aboutus;
                    resUnreadBackgroundId = R.drawable.unread_bg7;
                } else if ("friends".equals(model.name)) {
                    resBackgroundId = R.drawable.listitem_mainmenu_bg2;
                    resIconId = R.drawable.icon_friends;
                    resUnreadBackgroundId = R.drawable.unread_bg2;
                } else if ("buzzebees".equals(model.name)) {
                    resBackgroundId = R.drawable.listitem_mainmenu_bg3;
                    resIconId = R.drawable.icon_buzzebees;
                    resUnreadBackgroundId = R.drawable.unread_bg3;
                } else if ("inapps".equals(model.name)) {
                    resBackgroundId = R.drawable.listitem_mainmenu_bg4;
                    resIconId = R.drawable.icon_inapp;
                    resUnreadBackgroundId = R.drawable.unread_bg4;
                } else if ("qrcode".equals(model.name)) {
                    resBackgroundId = R.drawable.listitem_mainmenu_bg4;
                    resIconId = R.drawable.icon_qr_code;
                    resUnreadBackgroundId = R.drawable.unread_bg4;
                } else if ("change_country".equals(model.name)) {
                    resBackgroundId = R.drawable.listitem_mainmenu_bg8;
                    resIconId = R.drawable.icon_select_country;
                    resUnreadBackgroundId = R.drawable.unread_bg8;
                } else if ("sign_out".equals(model.name)) {
                    resBackgroundId = R.drawable.listitem_mainmenu_bg5;
                    resIconId = R.drawable.icon_logout;
                    resUnreadBackgroundId = R.drawable.unread_bg5;
                }
				else if ("language".equals(model.name)) {
					resBackgroundId = R.drawable.listitem_mainmenu_bg1;
					resUnreadBackgroundId = R.drawable.unread_bg1;

					// The icon follows the current locale (the French flag for '1036', the UK flag
					// otherwise). The subtitle shows category_language_fr when the locale is
					// '1033' and category_language_en in every other case.
					if (UserLogin
							.GetLocale(MainMenuFragment.this.getActivity()).equals("1036")) {
						resIconId = R.drawable.icon_flag_france_2x;
					}
					else {
						resIconId = R.drawable.icon_flag_uk_2x;
					}

					if (UserLogin
							.GetLocale(MainMenuFragment.this.getActivity()).equals("1033")) {
						aq.id(R.id.text_title2).text(MainMenuFragment.this.getString(R.string.category_language_fr));
					}
					else {
						aq.id(R.id.text_title2).text(MainMenuFragment.this.getString(R.string.category_language_en));
					}

				}

                // When no name matched, resBackgroundId and resIconId stay 0, and
                // setBackgroundResource(0) removes the background.
                view.setBackgroundResource(resBackgroundId);

                AQuery icon = aq.id(R.id.image_icon);
                icon.image(resIconId);

                // A positive newCount shows the count on the unread background picked above; for
                // example, 3 shows '3'. Otherwise the badge is invisible but still takes up its
                // space.
                if (model.newCount > 0) {
                    aq.id(R.id.text_unviewcount).visible()
                            .background(resUnreadBackgroundId);
                    // Show BadgeView
                    aq.id(R.id.text_unviewcount).text(
                            Integer.toString(model.newCount));
                } else {
                    aq.id(R.id.text_unviewcount).invisible();
                }
            } else if (model.type == 2) { // NOTIFICATION
                //SUPPORT reset NotificationUnReadCount
                UserLogin.SetNotificationUnReadCount(MainMenuFragment.this.getActivity().getApplicationContext(), 0);
                if (MainMenuFragment.this.getActivity() instanceof CampaignListActivity) {
                    CampaignListActivity ca = (CampaignListActivity) MainMenuFragment.this.getActivity();
                    ca.setNotiUnread(0);
                }

                aq.id(R.id.image_icon).visible();
                if (model.noti_cat_id.equals("campaign")
                        || model.noti_cat_id.equals("ads")) {
                    aq.id(R.id.image_new).visible();
                } else {
                    aq.id(R.id.image_new).gone();
                }

                aq.id(R.id.text_title).gone();
                aq.id(R.id.text_title2).gone();
                aq.id(R.id.text_header).gone();
                aq.id(R.id.text_detail).visible();

                aq.id(R.id.text_detail).typeface(tf).text(model.noti_detail);
                aq.id(R.id.text_unviewcount).invisible();

                AQuery icon = aq.id(R.id.image_icon);
                // Campaign and ads rows start with the noti_blue placeholder. Glide then loads
                // api/campaign/{noti_id}/picture over it, with DiskCacheStrategy.ALL caching both
                // the original and the resized image.
                if (model.noti_cat_id.equals("campaign")
                        || model.noti_cat_id.equals("ads")) {
                    icon.image(R.drawable.noti_blue);

                    String img_url = AppSetting.API_URL_BUZZEBEES
                            + "api/campaign/" + model.noti_id + "/picture";
                    Glide.with(getActivity())
                            .load(img_url)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(icon.getImageView());
                } else {
                    icon.image(R.drawable.icon_message);
                }

                resBackgroundId = R.drawable.listitem_mainmenu_bg0;

                view.setBackgroundResource(resBackgroundId);

                // Plays the slide-in only once: the flag is cleared when the animation ends, so
                // later redraws of this row do not animate again.
                if (model.noti_play_animation) {
                    Animation inFromRight = inFromRightAnimation();

                    inFromRight.setFillEnabled(true);
                    inFromRight.setFillAfter(true);

                    // 500 ms replaces the 1000 ms set in inFromRightAnimation.
                    inFromRight.setDuration(500);

                    view.startAnimation(inFromRight);
                    view.setVisibility(View.VISIBLE);
                    inFromRight.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            model.noti_play_animation = false;// Play the animation only once
                        }
                    });
                }
            } else if (model.type == 3) { // HISTORY
                // FOR ICON
                aq.id(R.id.image_icon).visible();
                aq.id(R.id.image_new).gone();
                aq.id(R.id.text_title).gone();
				aq.id(R.id.text_title2).gone();
                aq.id(R.id.text_header).visible();
                aq.id(R.id.text_detail).visible();

                // CREATE LOCAL DATE
                Date date = new Date(model.history_redeem_date * 1000L);

                // The pattern uses the locale from LanguageSetting, so month names follow the app
                // language; hh is the 12-hour clock.
                String strDate = new SimpleDateFormat("dd MMM yyyy hh:mm", LanguageSetting.GetLocale(MainMenuFragment.this.getActivity().getApplicationContext())).format(date);

                String strLocalDate = strDate + " "
                        + date.getHours() + ":" + date.getMinutes() + ":" + date.getSeconds();

                // Update resources
                aq.id(R.id.text_header).typeface(tf).text(
                        model.history_agencyname);

                // Type '5' rows show a built sentence: the three ads strings around PointPerUnit,
                // then RedeemDate (converted with Long.valueOf and read as seconds) formatted as
                // dd-MM-yy. Type '6' shows AdsMessage, and every other type shows the purchase
                // name.
                if(model.history_purchasing.Type.equals("5")){
                    SimpleDateFormat dateformatMMDDYYYY = new SimpleDateFormat("dd-MM-yy");
                    Date d = new Date(Long.valueOf(model.history_purchasing.RedeemDate) * 1000L);

                    String detail =
                            MainMenuFragment.this.getString(R.string.purchasing_ads_dec_1) + " " +
                            model.history_purchasing.PointPerUnit + " " +
                            MainMenuFragment.this.getString(R.string.purchasing_ads_dec_2) + " " +
                            MainMenuFragment.this.getString(R.string.purchasing_ads_dec_3) + " " +
                            dateformatMMDDYYYY.format(d);

                    aq.id(R.id.text_detail).textColor(Color.BLACK).typeface(tf).text(detail);
                }
                else if(model.history_purchasing.Type.equals("6")){
                    aq.id(R.id.text_detail).textColor(Color.BLACK).typeface(tf).text(model.history_purchasing.AdsMessage);
                }
                else{
                    aq.id(R.id.text_detail).textColor(Color.BLACK).typeface(tf).text(model.history_detail);
                }

                aq.id(R.id.text_unviewcount).invisible();

                // Only Type '3' rows get a status badge: image_used when IsUsed is true,
                // image_paid otherwise.
                if (model.history_purchasing.Type
                        .equals("3")) {
                    if (model.history_purchasing.IsUsed == true) {
                        aq.id(R.id.image_used).visible();
                    } else {
                        aq.id(R.id.image_paid).visible();
                    }
                }

                AQuery icon = aq.id(R.id.image_icon);

                // The header text always gets the cat_other color; the category checks below only
                // pick the placeholder icon.
                int color = getResources().getColor(R.color.cat_other);// other

                // Placeholder icon by category: an empty history_id gets icon_message. Otherwise
                // history_cat_id is compared with category ids stored as admin config values, and
                // an unmatched id gets noti_bgreen.
                if (model.history_id == null || model.history_id.equals("")) {
                    icon.image(R.drawable.icon_message);
                } else if (model.history_cat_id
                        .equals(SharedPreferencesUtil.GetAdminConfig(
                                MainMenuFragment.this.getActivity().getApplicationContext(),
                                "GIFT_CAT_RESTAURANT"))) {
                    icon.image(R.drawable.noti_green);
                } else if (model.history_cat_id
                        .equals(SharedPreferencesUtil.GetAdminConfig(
                                MainMenuFragment.this.getActivity().getApplicationContext(),
                                "GIFT_CAT_DESSERTS"))) {
                    icon.image(R.drawable.noti_orange);
                } else if (model.history_cat_id
                        .equals(SharedPreferencesUtil.GetAdminConfig(
                                MainMenuFragment.this.getActivity().getApplicationContext(),
                                "GIFT_CAT_BEAUTY"))) {
                    icon.image(R.drawable.noti_red);
                } else if (model.history_cat_id
                        .equals(SharedPreferencesUtil.GetAdminConfig(
                                MainMenuFragment.this.getActivity().getApplicationContext(),
                                "GIFT_CAT_MUSIC"))) {
                    icon.image(R.drawable.noti_purple);
                } else {
                    icon.image(R.drawable.noti_bgreen);
                }

                String img_url = AppSetting.API_URL_BUZZEBEES
                        + "api/campaign/" + model.history_campaign_id
                        + "/picture";
                // Loaded for every history row, so the campaign picture replaces whichever
                // placeholder was chosen above once it arrives.
                Glide.with(getActivity())
                        .load(img_url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(icon.getImageView());

                aq.id(R.id.text_header).textColor(color);

                resBackgroundId = R.drawable.listitem_mainmenu_bg0;

                view.setBackgroundResource(resBackgroundId);

                if (model.history_play_animation) {
                    Animation inFromRight = inFromRightAnimation();

                    inFromRight.setFillEnabled(true);
                    inFromRight.setFillAfter(true);

                    inFromRight.setDuration(500);

                    view.startAnimation(inFromRight);
                    view.setVisibility(View.VISIBLE);
                    inFromRight
                            .setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation arg0) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation arg0) {
                                }

                                @Override
                                public void onAnimationEnd(Animation arg0) {
                                    model.history_play_animation = false;// Play the animation only once
                                }
                            });
                }
            }

            return view;
        }

        /**
         * Slides the row from one parent width to the right (fromX +1.0 of the parent) back to its
         * place (0) on the X axis only, speeding up as it goes. Both callers replace the 1000 ms
         * duration with 500.
         */
        private Animation inFromRightAnimation() {
            Animation inFromRight = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, +1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f);
            inFromRight.setDuration(1000);
            inFromRight.setInterpolator(new AccelerateInterpolator());
            return inFromRight;
        }
    }// MainMenuListAdapter

    /*
     * Result of changing the profile locale
     */
    private class AsyncHttpResponseHandlerListener extends AsyncHttpResponseHandler {
        /**
         * Handles the locale-update reply. It dismisses gDialog, stores the Token from the reply,
         * clears cached files, applies the language again and restarts CampaignListActivity. Any
         * exception in those steps shows an error toast, which showToast displays only under
         * CampaignListActivity.
         */
        @Override
        public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody) {
            final String response_text = StringUtil.NewString(responseBody);
            if (MainMenuFragment.this.gDialog != null) {
                MainMenuFragment.this.gDialog.dismiss();
            }

            gHandler.post(new Runnable() {
                public void run() {
                    try {
                        JSONObject jsonRoot = new JSONObject(response_text);
                        UserLogin.SetTokenBuzzeBees(MainMenuFragment.this.getActivity(),
                                JsonUtil.getString(jsonRoot, "Token"));
                        LocalFileHelper.clearCatchFile(MainMenuFragment.this.getActivity());
                        LanguageSetting.SetLanguage(MainMenuFragment.this.getActivity());
                        CampaignListActivity activity = (CampaignListActivity) MainMenuFragment.this.getActivity();
                        activity.restartActivity();
                    } catch (Exception e) {
                        showToast("error " + e.toString());
                    }
                }
            });
        }// onComplete

        @Override
        public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            final String response_text = StringUtil.NewString(responseBody);
            // On failure, the raw body text is shown in a toast and the progress dialog is
            // dismissed on the UI thread.
            gHandler.post(new Runnable() {
                public void run() {
                    showToast("error " + response_text);
                    if (MainMenuFragment.this.gDialog != null) {
                        MainMenuFragment.this.gDialog.dismiss();
                    }
                }
            });
        }
    }
}
