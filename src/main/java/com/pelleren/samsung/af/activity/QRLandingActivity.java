/*
 * Scans a barcode, then runs the NFC-style actions it encodes, either locally or through the
 * server. onCreate starts the scanner right away. onActivityResult passes the scanned text to
 * processNFC_QR. If that text parses as a JSON array of action objects, each object becomes an
 * NFCTag and is handed to NfcUtils by its ActionName, and then the activity finishes. Any other
 * text is posted to the server as an nfc_token. PostNFCEncyptListener stores the reply in
 * gNfcResult and then shows a dialog, runs the single promotion plan, or opens a context menu of
 * up to ten plans; it then runs every action plan through doActionNFC. gNfcResult is the shared
 * state read by the menu callbacks and kept across instance-state saves.
 */
package com.pelleren.samsung.af.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.SamsungAfrica;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.bean.NFCPlan;
import com.pelleren.samsung.af.bean.NFCResult;
import com.pelleren.samsung.af.bean.NFCTag;
import com.pelleren.samsung.af.util.DialogUtil;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.NfcUtils;
import com.pelleren.samsung.af.util.StringUtil;
import com.google.zxing.integration.android.IntentIntegrator;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QRLandingActivity extends FragmentActivity {
	private String TAG = QRLandingActivity.class.getName();

	/**
	 * Created on the main thread in onCreate; showToast posts to it, and it is also passed to the
	 * NfcUtils actions that take a handler.
	 */
	private Handler gHandler;

	private ImageView gImgNfc;

	private TextView tvQR;
	private ProgressBar pbNfc;

	/**
	 * Guards processNFC_QR so a scan result is handled once per activity instance; it is never set
	 * back to false.
	 */
	private boolean gIsNFCRedeem = false;

	/**
	 * Set only in PostNFCEncyptListener from the server reply, so it stays null on the local JSON
	 * path; it is saved and restored with the instance state.
	 */
	private NFCResult gNfcResult = null;

	private int RC_BARCODE_SCANNER = 123;

	/**
	 * Item ids, which also serve as menu order, for up to ten promotion entries; id N maps to
	 * planes_promp index N-1 in onContextItemSelected.
	 */
	private int MENU_PLAN_1 = 1;
	private int MENU_PLAN_2 = 2;
	private int MENU_PLAN_3 = 3;
	private int MENU_PLAN_4 = 4;
	private int MENU_PLAN_5 = 5;
	private int MENU_PLAN_6 = 6;
	private int MENU_PLAN_7 = 7;
	private int MENU_PLAN_8 = 8;
	private int MENU_PLAN_9 = 9;
	private int MENU_PLAN_10 = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws an
		// AndroidRuntimeException.
		this.requestWindowFeature(
				Window.FEATURE_NO_TITLE);
		setContentView(R.layout.qr_landing);

		gHandler = new Handler();

		gImgNfc = (ImageView) findViewById(R.id.imgNfc);
		tvQR = (TextView) findViewById(R.id.tvQR);
		pbNfc = (ProgressBar) findViewById(R.id.pbNfc);

		// Restores before the scan starts, so a recreated activity keeps any gNfcResult it had
		// already received.
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}

		IntentIntegrator integrator = new IntentIntegrator(this);

		// Runs on every creation, including after a restore; the scanner's answer comes back
		// through onActivityResult.
		integrator.initiateScan();

	}

	/**
	 * Builds the SCAN intent and, if an activity resolving it has a class name containing "zxing"
	 * and belongs to this app's own package, pins the intent to that class; otherwise the intent
	 * stays implicit.
	 */
	private Intent getZxingIntent(Context context) {

		// Prefer the zxing scan activity bundled in this app, if present
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");

		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);

		for (int i = 0; i < activityList.size(); i++) {
			ResolveInfo app = activityList.get(i);

			// Both tests are needed: a zxing activity from another package leaves the intent
			// unpinned.
			if (app.activityInfo.name.contains("zxing")
					&& (getApplicationContext().getPackageName()
							.equals(app.activityInfo.packageName))) {
				intent.setClassName(app.activityInfo.packageName,
						app.activityInfo.name);
				break;
			}
		}
		return intent;
	}

	@Override
	public void onResume() {
		super.onResume();

		LogUtil.LogI(TAG, "public void onResume() {");
	}

	private void processNFC_QR(String strTasks) {
		if (gIsNFCRedeem)
			return;
		gIsNFCRedeem = true;

		ArrayList<NFCTag> gArrayNFCTag = new ArrayList<NFCTag>();

		// If the whole text is not a JSON array, the outer catch leaves the list empty and the
		// server path is taken. A bad element only triggers the inner catch, so the remaining
		// elements are still added.
		try {
			JSONArray jsonRoot = new JSONArray(strTasks);
			for (int indexAction = 0; indexAction < jsonRoot.length(); indexAction++) {
				try {
					JSONObject jsonAction = jsonRoot.getJSONObject(indexAction);
					gArrayNFCTag.add(new NFCTag("qr", jsonAction));

				} catch (JSONException e) {
					showToast("Invalid NFC Action:" + strTasks + "\r\n"
							+ e.getMessage());
					LogUtil.LogE(TAG, "Invalid NFC Action: " + e.getMessage());
				}
			}

		} catch (JSONException e) {
			LogUtil.LogI(TAG, "Invalid NFC Task:" + strTasks);
		}

		// Also empty for a valid but empty array such as "[]".
		if (gArrayNFCTag.size() == 0) {
			// Invalid Json, may be HEXA
			String strEncrpt = strTasks.replace("\"", "");
			String url = AppSetting.API_URL_BUZZEBEES + "api/nfc?nfc_token="
					+ Uri.encode(strEncrpt) + "&token="
					+ UserLogin.GetTokenBuzzeBees(getApplicationContext());

			LogUtil.LogI(TAG, "url=" + url);
			AsyncHttpClient client = new AsyncHttpClient();
			// The activity is not finished on this branch; it stays open so the listener can show
			// a dialog or menu.
			client.post(getApplicationContext(), url, null,
					new PostNFCEncyptListener());

		} else {

			for (int n = 0; n < gArrayNFCTag.size(); n++) {

				NFCTag objNFCTag = gArrayNFCTag.get(n);
				boolean isSkip = false;

				// A ReDeem action right after a Share action is handled by the
				// Share action, so skip it here
				if (n > 0
						&& objNFCTag.ActionName.toLowerCase()
								.equals("ReDeem".toLowerCase())
						&& gArrayNFCTag.get(n - 1).ActionName.toLowerCase()
								.equals("Share".toLowerCase())) {
					// For the list [Share, ReDeem, Status], index 1 is skipped because the Share
					// at index 0 already received it as its redeem partner.
					isSkip = true;
				}
				if (isSkip)
					continue;

				// Every action name is compared case-insensitively by lowercasing both sides.
				if (objNFCTag.ActionName.toLowerCase().equals(
						"Status".toLowerCase())) {
					// STATUS
					NfcUtils.Action_Status(objNFCTag, this, gHandler);
				} else if (objNFCTag.ActionName.toLowerCase().equals(
						"Share".toLowerCase())) {
					// SHARE
					NFCTag objNFCTagReDeem = null;
					try {
						// Throws IndexOutOfBoundsException when Share is the last tag; the catch
						// then leaves the partner null.
						objNFCTagReDeem = gArrayNFCTag.get(n + 1);
						if (!objNFCTagReDeem.ActionName.toLowerCase().equals(
								"ReDeem".toLowerCase())) {
							objNFCTagReDeem = null;
						}
					} catch (Exception ex) {
						objNFCTagReDeem = null;
					}
					NfcUtils.Action_Share(objNFCTag, objNFCTagReDeem, this,
							gHandler);

				} else if (objNFCTag.ActionName.toLowerCase().equals(
						"CheckIn".toLowerCase())) {
					// CheckIn
					NfcUtils.Action_CheckIn(objNFCTag, this, gHandler);
				} else if (objNFCTag.ActionName.toLowerCase().equals(
						"ReDeem".toLowerCase())) {
					// ReDeem
					try {
						// A next tag exists only when n+1 is at most size-1; for a list of size 1
						// and n=0 nothing is attached.
						if (n + 1 <= gArrayNFCTag.size() - 1) {
							NFCTag objNFCTagNext = gArrayNFCTag.get(n + 1);
							if (objNFCTagNext != null) {
								objNFCTag.NextNFCTag = objNFCTagNext;
							}
						}
					} catch (Exception ex) {
					}

					// The break stops the loop at the first ReDeem. For [ReDeem, Status], the
					// Status tag is only attached as NextNFCTag and is never run by this loop.
					NfcUtils.Action_ReDeem(objNFCTag, this);
					break;

				} else if (objNFCTag.ActionName.toLowerCase().equals(
						"Used".toLowerCase())) {
					// ReDeem Local
					NfcUtils.Action_ReDeem_Local(objNFCTag, this);
				} else {
					showToast("Invalid NFC ActionName:" + objNFCTag.ActionName);
				}
			}
			// Finishes after the local actions are dispatched, including when every tag was
			// invalid.
			finish();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other result, such as a cancelled scan, closes the activity.
		if (resultCode == Activity.RESULT_OK) {

			// The zxing scanner returns the decoded text under the "SCAN_RESULT" extra.
			final String result = data.getStringExtra("SCAN_RESULT");

			LogUtil.LogI(TAG, "result : " + result);

			SamsungAfrica.sendAnalyticsScreen("QR");

			processNFC_QR(result);
		} else {
			LogUtil.LogI(TAG, "#5");

			// Handle cancel
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Marker key that lets restoreInstanceState tell a bundle written here from one without
		// it.
		outState.putBoolean("onSaveInstanceState", true);
		// gNfcResult may still be null here, which is stored as is.
		outState.putSerializable("gNfcResult", gNfcResult);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		LogUtil.LogI(TAG,
				"public void onRestoreInstanceState(Bundle savedInstanceState) {");

	}

	private void restoreInstanceState(Bundle savedInstanceState) {

		LogUtil.LogI("buzzebees.market",
				"private void restoreInstanceState(Bundle savedInstanceState) {");

		// Without the marker key, gNfcResult keeps its initial null.
		if (savedInstanceState.containsKey("onSaveInstanceState")) {
			gNfcResult = (NFCResult) savedInstanceState
					.getSerializable("gNfcResult");
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.clear();

		// The menu is registered only in PostNFCEncyptListener, after gNfcResult is set, and is
		// unregistered right after opening.
		if (gNfcResult.planes_promp.size() > 0) {
			menu.setHeaderTitle(getString(R.string.nfc_select_promotion));
			// Each entry uses group 1 with the same value as id and order; with twelve plans only
			// the first ten are listed.
			if (gNfcResult.planes_promp.size() >= 1) {
				menu.add(1, MENU_PLAN_1, MENU_PLAN_1,
						gNfcResult.planes_promp.get(0).PlanDetail);
			}

			if (gNfcResult.planes_promp.size() >= 2) {
				menu.add(1, MENU_PLAN_2, MENU_PLAN_2,
						gNfcResult.planes_promp.get(1).PlanDetail);
			}

			if (gNfcResult.planes_promp.size() >= 3) {
				menu.add(1, MENU_PLAN_3, MENU_PLAN_3,
						gNfcResult.planes_promp.get(2).PlanDetail);
			}

			if (gNfcResult.planes_promp.size() >= 4) {
				menu.add(1, MENU_PLAN_4, MENU_PLAN_4,
						gNfcResult.planes_promp.get(3).PlanDetail);
			}

			if (gNfcResult.planes_promp.size() >= 5) {
				menu.add(1, MENU_PLAN_5, MENU_PLAN_5,
						gNfcResult.planes_promp.get(4).PlanDetail);
			}

			if (gNfcResult.planes_promp.size() >= 6) {
				menu.add(1, MENU_PLAN_6, MENU_PLAN_6,
						gNfcResult.planes_promp.get(5).PlanDetail);
			}

			if (gNfcResult.planes_promp.size() >= 7) {
				menu.add(1, MENU_PLAN_7, MENU_PLAN_7,
						gNfcResult.planes_promp.get(6).PlanDetail);
			}

			if (gNfcResult.planes_promp.size() >= 8) {
				menu.add(1, MENU_PLAN_8, MENU_PLAN_8,
						gNfcResult.planes_promp.get(7).PlanDetail);
			}

			if (gNfcResult.planes_promp.size() >= 9) {
				menu.add(1, MENU_PLAN_9, MENU_PLAN_9,
						gNfcResult.planes_promp.get(8).PlanDetail);
			}

			if (gNfcResult.planes_promp.size() >= 10) {
				menu.add(1, MENU_PLAN_10, MENU_PLAN_10,
						gNfcResult.planes_promp.get(9).PlanDetail);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id selects the plan index: MENU_PLAN_3 runs planes_promp.get(2).
		if (item.getItemId() == MENU_PLAN_1) {
			doActionNFC(gNfcResult.planes_promp.get(0), gNfcResult);
		} else if (item.getItemId() == MENU_PLAN_2) {
			doActionNFC(gNfcResult.planes_promp.get(1), gNfcResult);
		} else if (item.getItemId() == MENU_PLAN_3) {
			doActionNFC(gNfcResult.planes_promp.get(2), gNfcResult);
		} else if (item.getItemId() == MENU_PLAN_4) {
			doActionNFC(gNfcResult.planes_promp.get(3), gNfcResult);
		} else if (item.getItemId() == MENU_PLAN_5) {
			doActionNFC(gNfcResult.planes_promp.get(4), gNfcResult);
		} else if (item.getItemId() == MENU_PLAN_6) {
			doActionNFC(gNfcResult.planes_promp.get(5), gNfcResult);
		} else if (item.getItemId() == MENU_PLAN_7) {
			doActionNFC(gNfcResult.planes_promp.get(6), gNfcResult);
		} else if (item.getItemId() == MENU_PLAN_8) {
			doActionNFC(gNfcResult.planes_promp.get(7), gNfcResult);
		} else if (item.getItemId() == MENU_PLAN_9) {
			doActionNFC(gNfcResult.planes_promp.get(8), gNfcResult);
		} else if (item.getItemId() == MENU_PLAN_10) {
			doActionNFC(gNfcResult.planes_promp.get(9), gNfcResult);
		}

		// Returning true marks the selection as consumed.
		return true;
	}

	/**
	 * Chooses the NfcUtils action by a prefix match on the lowercased plan Type, so
	 * "CheckIn_Daily" becomes "checkin_daily" and goes to Action_CheckIn. Unknown types only show
	 * a toast.
	 */
	private void doActionNFC(NFCPlan nfcPlan, NFCResult nfcResult) {

		if (nfcPlan.Type.toLowerCase().startsWith("checkin")) {
			LogUtil.LogI(TAG, "NFCType=" + "checkin");
			NfcUtils.Action_CheckIn(new NFCTag(getApplicationContext(), "qr",
					nfcPlan, nfcResult), this, gHandler);
		} else if (nfcPlan.Type.toLowerCase().startsWith("post")) {
			LogUtil.LogI(TAG, "NFCType=" + "post");
			NfcUtils.Action_Status(new NFCTag(getApplicationContext(), "qr",
					nfcPlan, nfcResult), this, gHandler);
		} else if (nfcPlan.Type.toLowerCase().startsWith("share")) {
			LogUtil.LogI(TAG, "NFCType=" + "share");
			NFCTag objNFCTag = new NFCTag(getApplicationContext(), "qr",
					nfcPlan, nfcResult);
			NFCTag objNFCTagReDeem = null;
			// Unlike processNFC_QR, this comparison is case-sensitive, so "redeem" does not match.
			if (objNFCTag.NextNFCTag != null
					&& objNFCTag.NextNFCTag.ActionName
							.equals("ReDeem")) {
				objNFCTagReDeem = objNFCTag.NextNFCTag;
			}
			NfcUtils.Action_Share(objNFCTag, objNFCTagReDeem, this, gHandler);

		} else if (nfcPlan.Type.toLowerCase().startsWith("openapp")) {
			LogUtil.LogI(TAG, "NFCType=" + "openapp");
			NfcUtils.Action_OpenApp(new NFCTag(getApplicationContext(), "qr",
					nfcPlan, nfcResult), this);
		} else if (nfcPlan.Type.toLowerCase().startsWith("link")) {
			LogUtil.LogI(TAG, "NFCType=" + "link");
			NfcUtils.Action_OpenUrl(new NFCTag(getApplicationContext(), "qr",
					nfcPlan, nfcResult), this);
		} else if (nfcPlan.Type.toLowerCase().startsWith("video")) {
			LogUtil.LogI(TAG, "NFCType=" + "video");
			NfcUtils.Action_OpenUrl(new NFCTag(getApplicationContext(), "qr",
					nfcPlan, nfcResult), this);

		} else if (nfcPlan.Type.toLowerCase().startsWith("campaign")) {
			LogUtil.LogI(TAG, "NFCType=" + "campaign");
			NfcUtils.Action_ReDeem(new NFCTag(getApplicationContext(),
					"qr", nfcPlan, nfcResult), this);
		} else if (nfcPlan.Type.toLowerCase().startsWith("redeem")) {
			LogUtil.LogI(TAG, "NFCType=" + "redeem");
			NfcUtils.Action_ReDeem(new NFCTag(getApplicationContext(), "qr",
					nfcPlan, nfcResult), this);
		} else if (nfcPlan.Type.toLowerCase().startsWith("used")) {
			LogUtil.LogI(TAG, "NFCType=" + "used");
			NfcUtils.Action_ReDeem_Local(new NFCTag(getApplicationContext(),
					"qr", nfcPlan, nfcResult), this);
		} else {
			showToast("Invalid NFC Type:" + nfcPlan.Type);

		}

		// Finishes when there are fewer than two promotions, or when the plan is one of the
		// promotions. With three promotions, an action plan not found in planes_promp leaves the
		// activity open so the promotion menu stays usable.
		if (nfcResult.planes_promp.size() < 2 || nfcResult.planes_promp.contains(nfcPlan))
			finish();
	}

	public void showToast(final String msg) {

		// Posting to the main-thread handler lets this be called from any thread.
		gHandler.post(new Runnable() {

			public void run() {
				Toast toast = Toast.makeText(QRLandingActivity.this, msg,
						Toast.LENGTH_LONG);

				toast.show();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and consumes the key. Every other key also finishes it but is
		// still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}

		finish();
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles the server reply to the nfc_token post and decides between the dialog, automatic and
	 * menu paths.
	 */
	private class PostNFCEncyptListener extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int response_code, Header[] response_header,
				byte[] response_body) {

			final String response_text = StringUtil.NewString(response_body);

			// Skips the whole reply if the activity is already closing, for example after a key
			// press during the request.
			if (!isFinishing()) {
				LogUtil.LogI(TAG, "(PostNFCEncyptListener|onComplete):"
						+ "response_code=" + response_code + ",response_text="
						+ response_text);

				try {
					JSONObject jsonRoot = new JSONObject(response_text);

					gNfcResult = new NFCResult(jsonRoot);

					// The built-in text is replaced by the server's alert_no_plan whenever that is
					// non-null and non-empty.
					String message = getString(R.string.nfc_not_found_plan);
					if (gNfcResult.alert_no_plan != null
							&& !gNfcResult.alert_no_plan.equals("")) {
						message = gNfcResult.alert_no_plan;
					}

					final String message_final = message;

					// There are three cases: no plans at all shows a dialog; exactly one promotion
					// runs it; two or more promotions open the menu. With no promotions but some
					// action plans, the menu case is taken and the menu is empty.
					if (gNfcResult.planes_promp.size() == 0
							&& gNfcResult.planes_action.size() == 0) {

						// No plan found: alert the user
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								DialogUtil.showDialogMessage(
										QRLandingActivity.this, message_final);
								tvQR.setText("Not found");
								pbNfc.setVisibility(View.INVISIBLE);

							}
						});

					} else if (gNfcResult.planes_promp.size() == 1) {
						// Run the single promotion automatically
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LogUtil.LogI(TAG, "doActionNFC");
								doActionNFC(gNfcResult.planes_promp.get(0),
										gNfcResult);

							}

						});
					} else {

						// Let the user pick a promotion
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LogUtil.LogI(TAG, "Last case");
								// Registering, opening and unregistering in one step shows the
								// menu once, without leaving a long-press menu on the image.
								registerForContextMenu(gImgNfc);
								openContextMenu(gImgNfc);
								unregisterForContextMenu(gImgNfc);
							}
						});
					}

					// Queued after the branch above, so action plans run after the promotion
					// handling, even if that handling already called finish.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							for (int i = 0; i < gNfcResult.planes_action.size(); i++) {

								doActionNFC(gNfcResult.planes_action.get(i),
										gNfcResult);
							}
						}
					});

				} catch (JSONException e) {
					LogUtil.LogE(TAG,
							"(PostNFCEncyptListener|onComplete|JSONException):"
									+ e.getMessage());
				}
			}
		}

		@Override
		public void onFailure(int response_code, Header[] response_header,
				byte[] response_body, Throwable http_exception) {

			// A failed request only shows the failure dialog. The activity stays open and
			// gIsNFCRedeem stays true, so this instance never takes a second scan result.
			DialogUtil.showDialogHttpFailure(QRLandingActivity.this,
					response_code, response_header, response_body,
					http_exception);

		}

	}
}
