/*
 * Collects a first name, last name, birthday and gender, posts them to the profile endpoint of a
 * remote API, then saves them locally and opens the campaign list. On creation it also fetches the
 * current profile with the stored token, but uses the reply only to check the session: any non-200
 * status shows a toast, and one with a real status also logs the user out. onClick validates the
 * form before doGoToUpdate builds the request from the views and the shared gender field. Response
 * handlers post their UI work through gHandler, and the birthday text comes from a date picker
 * opened through the activity's managed dialogs.
 */
package com.pelleren.samsung.af.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.newconcepts.utils.ConnectionDetector;
import com.pelleren.samsung.af.util.JsonUtil;
import com.pelleren.samsung.af.util.LanguageSetting;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class RegisterActivity extends FragmentActivity implements View.OnClickListener
{
  private final String LOGCAT = "Register";

  private ImageView btnMen, btnWomen;
  private TextView tvFName, tvLName, tvBD;
  private EditText edtFName, edtLName;
  private TextView edtBD;
  ProgressBar pbLoadingProfile;

  /**
   * 0 means no gender chosen, 1 male and 2 female; onClick refuses to register while this is still
   * 0.
   */
  private int gender = 0;

  private Typeface gFontDefault;
  private Handler gHandler;

  /**
   * Set when the request is built so the success handler stores the same gender string that was
   * sent.
   */
  private String strGender = "";

  /**
   * Passed to showDialog and matched in onCreateDialog to build the date picker.
   */
  static final int DATE_DIALOG_ID = 999;
  /**
   * year, month and day seed the date picker; month is zero-based as Calendar.MONTH returns it.
   */
  private int year;
  private int month;
  private int day;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.register_activity);
    LanguageSetting.SetLanguage(getApplicationContext());
    
    // Created in onCreate so posted runnables run on the main thread; it must exist before
    // getProfileData, whose response handler posts to it.
    gHandler = new Handler();

    getProfileData();

    initialLayout();
  }

  private void initialLayout()
  {
    //set font face
    gFontDefault = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");

    btnMen = (ImageView)findViewById(R.id.btnMen);
    btnWomen = (ImageView)findViewById(R.id.btnWomen);
    tvFName = (TextView)findViewById(R.id.tvFName);
    tvLName = (TextView)findViewById(R.id.tvLName);
    tvBD = (TextView)findViewById(R.id.tvBD);
    edtFName = (EditText)findViewById(R.id.edtFName);
    edtLName = (EditText)findViewById(R.id.edtLName);
    edtBD = (TextView)findViewById(R.id.edtBD);
    Button btnRegister = (Button)findViewById(R.id.btnRegister);
    pbLoadingProfile = (ProgressBar)findViewById(R.id.pbLoadingProfile);

    tvFName.setTypeface(gFontDefault);
    tvLName.setTypeface(gFontDefault);
    tvBD.setTypeface(gFontDefault);
    edtFName.setTypeface(gFontDefault);
    edtLName.setTypeface(gFontDefault);
    edtBD.setTypeface(gFontDefault);
    btnRegister.setTypeface(gFontDefault);

    btnMen.setOnClickListener(this);
    btnWomen.setOnClickListener(this);
    btnRegister.setOnClickListener(this);

    // Prefills the birthday with today's date, so the empty-birthday check in onClick passes even
    // if the picker is never opened.
    setCurrentDateOnView();
    addListenerOnButton();
  }

  @Override
  public void onClick(View v)
  {
    // The two gender images and the register button share this listener; any other id is treated
    // as the register button.
    switch (v.getId()) {
      case R.id.btnMen:
        btnMen.setSelected(true);
        btnWomen.setSelected(false);
        gender = 1;
        break;
      case R.id.btnWomen:
        btnMen.setSelected(false);
        btnWomen.setSelected(true);
        gender = 2;
        break;
      default:
        // Fields are checked in order and only the first missing one is reported; trimming makes
        // text of only spaces count as empty.
        if(edtFName.getText().toString().trim().isEmpty()){
          showToast("Please input First Name");
        }
        else if(edtLName.getText().toString().trim().isEmpty()){
          showToast("Please input Last Name");
        }
        else if(edtBD.getText().toString().trim().isEmpty()){
          showToast("Please input Birthday");
        }
        else if(gender == 0){
          showToast("Please select gender");
        }
        else{
          doGoToUpdate(v);
        }
        break;
    }
  }

  private void getProfileData()
  {
    // The token travels in the query string; the log line below leaves it out.
    String url = AppSetting.API_URL_BUZZEBEES + "api/profile/me/user?token="+UserLogin.GetTokenBuzzeBees(getApplicationContext());
    LogUtil.LogI(LOGCAT, "url " + AppSetting.API_URL_BUZZEBEES + "api/profile/me/user");

    AsyncHttpClient client = new AsyncHttpClient();
    client.get(getApplicationContext(), url, new GetProfileDataListener());
  }
  public class GetProfileDataListener extends AsyncHttpResponseHandler {

      public GetProfileDataListener() {
        super();
      }

      @Override
      public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody)
      {
        final String response_text = StringUtil.NewString(responseBody);
        LogUtil.LogI("Register", "response_code : " + statusCode + " response_text : " + response_text);
        // Posting to gHandler keeps the toast and logout on the main thread.
        gHandler.post(new Runnable() {
            @Override
            public void run() {
                if(statusCode!=200){
                    showToast("Can not load profile data.");
                    // Status 0 means no response came (a timeout or no network), so the session stays.
                    if(statusCode!=0){
                        UserLogin.Logout(getApplicationContext(), false);
                    }
                }
            }
        });
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
          // Routing failures through onSuccess means any response other than 200 shows the toast and
          // logs the user out; one with no status at all only shows the toast.
          onSuccess(statusCode, headers, responseBody);
      }
  }

  public void doGoToUpdate(View v)
  {
    ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
    // Without a connection only a toast is shown and the progress bar stays hidden.
    if (!cd.isConnectingToInternet()) {
      showToast(getApplicationContext().getString(R.string.no_network_connection));
    }
    else {
      pbLoadingProfile.setVisibility(View.VISIBLE);

      String url = AppSetting.API_URL_BUZZEBEES + "api/profile/me/user?token="+UserLogin.GetTokenBuzzeBees(getApplicationContext());
      LogUtil.LogI("OAT", "url= "+AppSetting.API_URL_BUZZEBEES + "api/profile/me/user");

      RequestParams paramsRequestParams = new RequestParams();

      // If gender were 0 here, no gender field would be sent and strGender would keep its earlier
      // value.
      if (gender == 2) {
        paramsRequestParams.put("gender", "female");
        strGender = "female";
        LogUtil.LogI("Register", "gender female");
      }
      else if (gender == 1) {
        paramsRequestParams.put("gender", "male");
        strGender = "male";
        LogUtil.LogI("Register", "gender male");
      }
      // Converts dd/MM/yyyy text to Unix seconds at local midnight; parse stops at the end of the
      // pattern, so the prefilled unpadded text with a trailing space still parses. If parsing
      // fails, date keeps the current time and that is sent instead. Dividing by 1000 turns
      // milliseconds into seconds, so 1500 ms becomes 1.
      if(!edtBD.getText().toString().equals("")){
        String str_date = edtBD.getText().toString();
        Date date = new Date();
        SimpleDateFormat formatter;
        formatter = new SimpleDateFormat("dd/MM/yyyy");
        try {
          date = formatter.parse(str_date);
        } catch (ParseException e) {
          e.printStackTrace();
        }
        paramsRequestParams.put("birthdate", String.valueOf(date.getTime()/1000));
        LogUtil.LogI("Register", "birthdate " + date.getTime()/1000);
      }

      paramsRequestParams.put("firstname", edtFName.getText().toString());
      LogUtil.LogI("Register", "firstname "+edtFName.getText().toString());
      paramsRequestParams.put("lastname", edtLName.getText().toString());
      LogUtil.LogI("Register", "lastname "+edtLName.getText().toString());

      AsyncHttpClient myClient = new AsyncHttpClient();
      // 120000 ms gives the profile update two minutes before it times out.
      myClient.setTimeout(120000);
      myClient.post(url, paramsRequestParams, new AsyncHttpResponseListener());
    }
  }

  @SuppressWarnings("deprecation")
  public void setCurrentDateOnView() {
    final Calendar c = Calendar.getInstance();
    year = c.get(Calendar.YEAR);
    month = c.get(Calendar.MONTH);
    day = c.get(Calendar.DAY_OF_MONTH);

    // Calendar months start at 0, so adding 1 shows January as 1; this text is unpadded and ends
    // in a space, unlike the picker's output.
    edtBD.setText(new StringBuilder().append(day).append("/").append(month + 1).append("/").append(year).append(" "));
  }

  public void addListenerOnButton() {
    edtBD.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // For a managed dialog the activity calls onCreateDialog only on the first show and reuses
        // that dialog after it.
        showDialog(DATE_DIALOG_ID);
      }
    });
  }

  @Override
  @SuppressWarnings("deprecation")
  protected Dialog onCreateDialog(int id) {
    // Any id other than DATE_DIALOG_ID leaves this null.
    Dialog dialog = null;
    switch (id) {
      case DATE_DIALOG_ID:
        dialog = new DatePickerDialog(this, datePickerListener, year, month, day);
        break;
    }
    return dialog;
  }

  private DatePickerDialog.OnDateSetListener datePickerListener =
    new DatePickerDialog.OnDateSetListener() {
    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
    {
      // Zero-pads to dd/MM/yyyy; for example day 7 and month index 2 become 07/03 followed by the
      // four-digit year.
      edtBD.setText(String.format("%02d", selectedDay) + "/"
        + String.format("%02d", (selectedMonth + 1)) + "/"
        + String.format("%04d", selectedYear));
    }
  };

  /**
   * Handles the reply to the profile update sent by doGoToUpdate.
   */
  public class AsyncHttpResponseListener extends AsyncHttpResponseHandler {
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
      String response_text = StringUtil.NewString(responseBody);
      // The progress bar is hidden right away, before the posted work runs.
      pbLoadingProfile.setVisibility(View.GONE);
      LogUtil.LogI(LOGCAT, "(AsyncHttpResponseHandler):response" + response_text);
      gHandler.post(new Runnable()
      {
        @Override
        public void run() {
          // The values saved are read from the views when the response runs, not from the request.
          // Any exception while saving or navigating shows an error toast only to admins and is
          // otherwise silent.
          boolean blnIsAdmin = false;
          try
          {
            UserLogin.SetFirstName(getApplicationContext(), edtFName.getText().toString());
            UserLogin.SetLastName(getApplicationContext(), edtLName.getText().toString());
            UserLogin.SetBirthday(getApplicationContext(), edtBD.getText().toString());
            UserLogin.SetGender(getApplicationContext(), strGender);
            showToast(getString(R.string.profile_setting_label_save_completed));
            Intent intent = new Intent(getApplicationContext(), CampaignListActivity.class);
            intent.putExtra("msg_newbie", "Newbie");
            startActivity(intent);
            // Finishing removes this screen so back navigation does not return to registration.
            RegisterActivity.this.finish();
          }
          catch (Exception e)
          {
            try
            {
              if (UserLogin.IS_ADMIN(getApplicationContext())) {
                blnIsAdmin = true;
              }
            } catch (Exception e2) {
              LogUtil.LogI("Register", "Exception := " + e2.toString());
            }
            if (blnIsAdmin)
            {
              showToast("error " + e.toString());
            }
          }
          LogUtil.LogI(LOGCAT, "(AsyncHttpResponseHandler):gPbLoadingProfile.setVisibility(View.GONE);");
        }
      });
    }

    /**
     * Every failure shows the response body in a toast. For non-admins the body is also read as
     * JSON, and an error code of "404" logs the user out.
     */
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
      final String response_text = StringUtil.NewString(responseBody);
      LogUtil.LogI(LOGCAT, "response" + response_text);
      pbLoadingProfile.setVisibility(View.GONE);
      gHandler.post(new Runnable() {
        @Override
        public void run() {
          boolean blnIsAdmin = false;
          try {
            if (UserLogin.IS_ADMIN(getApplicationContext())) {
              blnIsAdmin = true;
            }
          } catch (Exception e2) {
            LogUtil.LogI(LOGCAT, "Exception := " + e2.toString());
          }

          if (blnIsAdmin) {
            showToast("error " + response_text);
          }
          else {
            showToast("error " + response_text);
            try {
              // Expects a body shaped like {"error":{"code":...,"message":...}}; a body that is
              // not such JSON only prints the stack trace, and no logout happens.
              JSONObject jsonTokenRes = new JSONObject(response_text);
              final JSONObject jsonError = jsonTokenRes.getJSONObject("error");
              String errorMessage = JsonUtil.getString(jsonError, "message");
              String errorCode = JsonUtil.getString(jsonError, "code");
              if(errorCode.equals("404")){
                UserLogin.Logout(RegisterActivity.this, false);
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }
      });
    }
  }

  /**
   * Posting to gHandler lets this be called from any thread; callers already running inside a
   * posted runnable queue one more step on the main thread.
   */
  public void showToast(final String msg)
  {
    gHandler.post(new Runnable() {
      @Override
      public void run() {
        Toast toast = Toast.makeText(getApplicationContext(), msg,
          Toast.LENGTH_LONG);
        toast.show();
      }
    });
  }
}
