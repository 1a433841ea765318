/*
 * Runs a screen where a logged-in user writes a help request, optionally attaches one photo, and
 * sends it. Tapping attach opens a context menu, and the chosen item starts a gallery or camera
 * request: EasyImage on API 14 and newer, plain intents on older devices. onActivityResult decodes
 * the returned image into gPostData, the shared state that holds the bitmap, file path, Uri and
 * media mode, and shows it in imgSticker. doPost checks the text and appends user and device
 * details. Text alone is posted at once through AsyncHttpClient, while text with a photo is
 * written to a queue file and the screen finishes; doPosting blocks a second post while one is
 * running.
 */
package com.pelleren.samsung.af.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.BBEnum;
import com.pelleren.samsung.af.PostData;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.util.DeviceHelper;
import com.pelleren.samsung.af.util.DialogUtil;
import com.pelleren.samsung.af.util.LanguageSetting;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.PostAsyncUtil;
import com.pelleren.samsung.af.util.StringUtil;
import com.pelleren.samsung.af.util.image.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class RequestHelpPostActivity extends FragmentActivity {

    /** LOGCAT */
    private static String LOGCAT = "campaign.post";

    /**
     * Request codes for the plain-intent pickers, checked in onActivityResult. The two EasyImage
     * codes come back as the type argument of onImagePicked.
     */
    private static final int RC_BrowseImage = 10;
    private static final int RC_BrowseImage_EasyImage = 11;
    private static final int RC_TakePhoto = 20;
    private static final int RC_TakePhoto_EasyImage = 21;

    /** Media Type */
    private static final int MEDIA_TYPE_IMAGE = 100;
    /**
     * The video type only builds a .mp4 File and never updates the static path, so the image flow
     * here never uses it.
     */
    private static final int MEDIA_TYPE_VIDEO = 200;

    /** Handler */
    private Handler gHandler;

    /** ProgressDialog */
    private ProgressDialog gDialog;

    /** PostData */
    private PostData gPostData;

    /* Font Type */
    private Typeface gFont;

    /** Camera Image Uri */
    private Uri gFileUri;

    /** Camera output file */
    private static File mediaFile;
    /**
     * Static output slots filled by getOutputMediaFile and copied into gPostData straight after
     * the call. Being static, they are shared by every instance of this activity.
     */
    private static String path;

    /* Sticker */
    private int gCurrentStickerSet = 0;

    /* Menu */
    private final int MENU_BrowseImage = 1;
    /**
     * Context menu item ids. Delete is offered only while gPostData holds a bitmap.
     */
    private final int MENU_TakePhoto = 2;
    private final int MENU_DeletePhoto = 3;

    /** doPosting */
    private boolean doPosting = false;

    /***************** Activity ******************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Log state
        if (savedInstanceState != null) {
            LogUtil.LogI("buzzebees.market", "public void onCreate(Bundle savedInstanceState != null) {");
        } else {
            LogUtil.LogI("buzzebees.market", "public void onCreate(Bundle savedInstanceState == null) {");
        }

        // Requesting to turn the title OFF
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // SET LANGUAGE
        LanguageSetting.SetLanguage(getApplicationContext());

        // Content
        setContentView(R.layout.requesthelp_post);

        // Handler
        gHandler = new Handler();

        // load font-family
        gFont = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");

        // Keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // check & create queue directory
        File photo = new File(PostAsyncUtil.PATH_QUEUE(getApplicationContext()));
        // The queue directory must exist before saveDataForENUM_MODE_PAGE_POST_FROM_MARKET_REVIEW
        // writes files named with this prefix.
        if (!photo.exists()) photo.mkdirs();

        // PostData
        if (savedInstanceState == null) {
            // A fresh start gets an empty PostData. A recreated activity restores it, and this
            // must run after setContentView because restoring looks up imgSticker.
            this.gPostData = new PostData();
        } else {
            this.restoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.LogI("buzzebees.market", "public void onStart() {");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.LogI("buzzebees.market", "public void onPause() {");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.LogI("buzzebees.market", "public void onStop() {");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.LogI("buzzebees.market", "public void onRestart() {");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.LogI("buzzebees.market", "public void onDestroy() {");
    }

    // SaveInstanceSate
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        LogUtil.LogI("buzzebees.market", "public void onSaveInstanceState(Bundle savedInstanceState) {");

        // Marker key that restoreInstanceState checks before it reads gPostData back.
        savedInstanceState.putBoolean("onSaveInstanceState", true);
        // PostData is stored as a Serializable so that it survives recreation, for example on
        // rotation.
        savedInstanceState.putSerializable("gPostData",gPostData);
    }

    // restoreInstanceState
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only logs; the real restore already ran from onCreate.
        super.onRestoreInstanceState(savedInstanceState);
        LogUtil.LogI("buzzebees.market", "public void onRestoreInstanceState(Bundle savedInstanceState) {");

    }

    // restoreInstanceState
    private void restoreInstanceState(Bundle savedInstanceState) {
        LogUtil.LogI("buzzebees.market", "private void restoreInstanceState(Bundle savedInstanceState) {");
        // PostData
        if (savedInstanceState.containsKey("onSaveInstanceState") ) {
            // The bitmap is rebuilt from gPath instead of being read from the bundle.
            this.gPostData = (PostData)savedInstanceState.getSerializable("gPostData");
            if( this.gPostData != null ) {
                // The bitmap is decoded again from the saved camera or picked path. If the file is
                // gone or can't be decoded, gBitmapImage keeps whatever value it was restored with.
                Bitmap bitmap = BitmapFactory.decodeFile(this.gPostData.gPath);
                if(bitmap != null){
                    this.gPostData.gBitmapImage = bitmap;
                    ((ImageView) findViewById(R.id.imgSticker)).setImageBitmap(bitmap);
                }
            }
        }
    }

    /***************** JAVA ******************/
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is rebuilt on every open so that Delete follows the current image state. The
        // order values NONE (0), FIRST (1) and FIRST+1 list gallery, camera, delete.
        menu.clear();
        menu.setHeaderTitle(getString(R.string.post_photo_menu_header));
        menu.add(Menu.NONE, MENU_BrowseImage,Menu.NONE, getString(R.string.post_photo_menu_gallery));
        menu.add(Menu.NONE, MENU_TakePhoto, Menu.FIRST, getString(R.string.post_photo_menu_camera));
        if( this.gPostData != null && this.gPostData.gBitmapImage != null ){
            menu.add(Menu.NONE, MENU_DeletePhoto, Menu.FIRST+1, getString(R.string.post_photo_menu_delete));
        } else{
            // Makes sure Delete is absent when no image is attached.
            menu.removeItem(MENU_DeletePhoto);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The mode defaults to gallery before the switch. Only the pre-API-14 camera branch
        // overwrites it with take-photo, so on the EasyImage camera path it stays at the gallery
        // value.
        gPostData.gModeMedia = BBEnum.ENUM_MODE_MEDIA_CHOOSSE_FROM_GALLERY;
        switch (menuItem.getItemId()) {
            case MENU_BrowseImage:
                // On API 14 and newer, EasyImage handles picking and reports back through
                // handleActivityResult in onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    EasyImage.openGallery(RequestHelpPostActivity.this, RC_BrowseImage_EasyImage);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, RC_BrowseImage);
                    gPostData.gModeMedia = BBEnum.ENUM_MODE_MEDIA_CHOOSSE_FROM_GALLERY;
                }
                break;

            case MENU_TakePhoto:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    EasyImage.openCamera(RequestHelpPostActivity.this, RC_TakePhoto_EasyImage);
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // This call also fills the static mediaFile and path. Copying path into
                    // gPostData lets onActivityResult decode the photo the camera writes to that
                    // location.
                    gFileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
                    if (gFileUri != null && !gFileUri.equals("")) {
                        gPostData.gPhotoUri = gFileUri;
                        gPostData.gMediaFile = mediaFile;
                        gPostData.gPath = path;
                        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, gFileUri);
                        startActivityForResult(intent, RC_TakePhoto);
                        gPostData.gModeMedia = BBEnum.ENUM_MODE_MEDIA_TAKE_PHOTO;
                    } else{
                        // With no output file the camera is not started, and returning false
                        // reports the item as not handled.
                        showToast("Please check your memory card.");
                        return false;
                    }
                }
                break;
            case MENU_DeletePhoto:
                if( gPostData != null ){
                    if( gPostData.gBitmapImage != null ){
                        // Frees the pixel memory before the reference is dropped.
                        gPostData.gBitmapImage.recycle();
                        gPostData.gBitmapImage = null;
                    }
                    if( gPostData.gPhotoUri != null ){
                        gPostData.gPhotoUri = null;
                    }
                    // Clearing the path stops restoreInstanceState from decoding the deleted photo
                    // again after recreation.
                    gPostData.gPath = null;
                }
                ((ImageView) findViewById(R.id.imgSticker)).setImageResource(R.drawable.icon_camera);
                break;
            default:
                break;
        }
        return true;
    }

    /** Create a file Uri for saving an image or video */
    private static  Uri getOutputMediaFileUri(int type){
        // Returns null when the directory can't be made or the type is unknown; callers check for
        // null before they launch the camera.
        File file = getOutputMediaFile(type);
        if( file != null ){
            return Uri.fromFile(file);
        } else{
            return null;
        }
    }

    // Create a File for saving an image or video
    private static File getOutputMediaFile(int type){
        File file = null;
        try {
            // Files go to a BuzzeBees folder under the shared public Pictures directory.
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BuzzeBees");

            // The name is built only when the folder exists or can be created; otherwise file
            // stays null.
            if ( mediaStorageDir.exists() || mediaStorageDir.mkdirs() ) {
                // The pattern yyyyMMdd_HHmmss has one-second resolution, so two captures in the
                // same second get the same name, BB_IMG_<stamp>.jpg.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

                if( type == MEDIA_TYPE_IMAGE){
                    path =  mediaStorageDir.getPath() + File.separator+ "BB_IMG_"+ timeStamp + ".jpg";
                    mediaFile = new File(mediaStorageDir.getPath() + File.separator + "BB_IMG_" + timeStamp + ".jpg");
                } else if(type == MEDIA_TYPE_VIDEO) {
                    mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
                } else {
                    return null;
                }
                file = mediaFile;
            }
        } catch (Exception e) {
            // Any exception is printed and null is returned.
            e.printStackTrace();
        }
        return file;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pre-API-14 gallery result: the content Uri is resolved to a file path through the
        // MediaStore DATA column of the first row.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_BrowseImage) {
            gPostData.gPhotoUri = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getContentResolver().query(gPostData.gPhotoUri, filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String filePath = cursor.getString(columnIndex);
            cursor.close();

            // Decode Image
            Bitmap bmp = Utils.showImage(filePath);
            // If decoding fails, only a toast is shown and any earlier image stays attached.
            if( bmp == null ){
                showToast(getString(R.string.post_photo_error));
            } else{
                // The old bitmap is recycled before it is replaced, so two full images are not
                // held at once.
                if( gPostData != null && gPostData.gBitmapImage != null ){
                    gPostData.gBitmapImage.recycle();
                    gPostData.gBitmapImage = null;
                }
                gPostData.gBitmapImage = bmp;

                // Image View
                ImageView imgSticker = (ImageView) findViewById(R.id.imgSticker);
                imgSticker.setImageBitmap( bmp );
            }
        } else if (resultCode == RESULT_OK && requestCode == RC_TakePhoto ) {
            // Decode from Uri
                Bitmap bitmap = Utils.showImage(gPostData.gPath);
                // Pre-API-14 camera result: the photo is decoded from gPath, which was set before
                // the camera started.
                if( bitmap  != null ){
                    if( gPostData != null && gPostData.gBitmapImage != null ){
                        gPostData.gBitmapImage.recycle();
                        gPostData.gBitmapImage = null;
                    }
                    gPostData.gBitmapImage = bitmap;

                    // Image View
                    ImageView imgSticker = (ImageView) findViewById(R.id.imgSticker);
                    imgSticker.setImageBitmap( bitmap );
                    // Clears any tag on the view once a new photo is shown.
                    imgSticker.setTag( null );

                } else{
                    // Unlike the gallery branch, a failed camera decode drops the previous image
                    // and shows the camera icon again.
                    if( gPostData != null && gPostData.gBitmapImage != null ){
                        gPostData.gBitmapImage.recycle();
                        gPostData.gBitmapImage = null;
                        ((ImageView) findViewById(R.id.imgSticker)).setImageResource(R.drawable.icon_camera);
                    }
                }
        }

        // Called for every result, including the plain-intent codes. onImagePicked acts only when
        // type matches one of the two EasyImage codes.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {

            }

            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                if (type == RC_TakePhoto_EasyImage || type == RC_BrowseImage_EasyImage) {
                    // The path is stored before decoding, so it is kept even when the bitmap comes
                    // back null.
                    gPostData.gPath = imageFile.getAbsolutePath();
                    Bitmap bitmap = Utils.showImage(imageFile.getAbsolutePath());
                    if( bitmap  != null ){
                        if( gPostData != null && gPostData.gBitmapImage != null ){
                            gPostData.gBitmapImage.recycle();
                            gPostData.gBitmapImage = null;
                        }
                        gPostData.gBitmapImage = bitmap;
                        // Image View
                        ImageView imgSticker = (ImageView) findViewById(R.id.imgSticker);
                        imgSticker.setImageBitmap( bitmap );
                        imgSticker.setTag(null);
                    } else {
                        if (gPostData != null && gPostData.gBitmapImage != null) {
                            gPostData.gBitmapImage.recycle();
                            gPostData.gBitmapImage = null;
                            ((ImageView) findViewById(R.id.imgSticker)).setImageResource(R.drawable.icon_camera);
                        }
                    }
                }
            }
        });
    }

    /***************** FUNCTION ******************/
    /** doBack */
    public void doBack(View v) {
        finish();
    }

    /**
     * Registering just before opening lets any view wired to this handler raise the menu built in
     * onCreateContextMenu.
     */
    public void doAttachImage(View v){
        // Context Menu
        registerForContextMenu(v);
        openContextMenu(v);
    }

    /** doPost */
    public void doPost(View v) {
        // Already Post
        if( this.doPosting == true ) {
            // A tap during a post that is still running is only logged. The flag is cleared by the
            // listener, by a validation failure, or after queueing.
            LogUtil.LogI(LOGCAT, "if (doPosting == true) {");
        }
        else {
            // Set before validation, so every early exit below must reset it.
            doPosting = true;

            // Message
            EditText etTextPost = (EditText) findViewById(R.id.etTextPost);
            // set default has content
            boolean isHaveDataPost = false;
            // Get deviceid,OSversion,Platform
            DeviceHelper deviceHelper = new DeviceHelper(getApplicationContext());
            String device_id = deviceHelper.getDeviceId();
            String AndroidVersion = Build.VERSION.RELEASE;
            // The manufacturer and model joined by one space.
            String platform = Build.MANUFACTURER + " " + Build.MODEL;

            // Footer of user and device details that is appended to the message in both send
            // paths.
            String stringData = "UserId= "+UserLogin.GetUserId(getApplicationContext()) +"\n"+
                    "Name= "+ UserLogin.GetFirstName(getApplicationContext())+"\n"+
                    "Surname= "+ UserLogin.GetLastName(getApplicationContext())+ "\n"+
                    "IMEI= "+ device_id+ "\n"+
                    "osVersion= "+ AndroidVersion + "\n"+
                    "Platform= " +platform;

            // Check My Data
            String stringComment = etTextPost.getText().toString().trim();
            // The text is trimmed first, so a message of only spaces counts as empty.
            if( stringComment.length() == 0 ) {
                showToast(getString(R.string.post_require_text));
                doPosting = false;
            } else{
                if (stringComment.length() != 0) {
                    isHaveDataPost = true;
                }
                boolean isHavePicture = false;
                // An attached bitmap sends the request down the queue path instead of the direct
                // post.
                if (gPostData != null && gPostData.gBitmapImage != null) {
                    isHaveDataPost = true;
                    isHavePicture = true;
                }
                if (isHaveDataPost) {
                    if (!isHavePicture) {
                        // The user id goes in the path and the token in the query string.
                        String url = AppSetting.API_URL_BUZZEBEES + "api/buzz/f-" + UserLogin.GetUserId(getApplicationContext()) + "/buzz?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext());

                        RequestParams params = new RequestParams();
                        // Layout: comment, two blank lines, a row of dashes, then the footer
                        // lines.
                        params.put("message", stringComment +"\n"+ "\n" + "\n" + "------------------------" +"\n"+stringData );

                        // Non-cancelable progress dialog, dismissed by PostReviewListener on
                        // success or failure.
                        gDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);

                        // Async Post
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.post(getApplicationContext(), url, params, new PostReviewListener());
                    } else {
                        // Nothing is sent from here. The data is queued, the caller receives
                        // RESULT_OK at once, and the screen closes.
                        this.saveDataForENUM_MODE_PAGE_POST_FROM_MARKET_REVIEW();

                        Uri uri = Uri.parse("content://someURI"); //identifies the data with a Uri
                        Intent intent = new Intent(null, uri ); //no action, only the data Uri
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        setResult(Activity.RESULT_OK, intent); //returns the result to the caller

                        doPosting = false;
                        finish();
                    }
                } else{
                    showToast(getString(R.string.post_require));
                    doPosting = false;
                }
            }
        }
    }

    /** saveDataForENUM_MODE_PAGE_POST_FROM_MARKET_REVIEW */
    private void saveDataForENUM_MODE_PAGE_POST_FROM_MARKET_REVIEW() {
        // Builds the same message as doPost, writes the bitmap as a JPEG next to a queue file
        // prefix, and hands url, message and image path to PostAsyncUtil.saveParamsToFile. The
        // bitmap is always recycled afterwards.
        LogUtil.LogI(LOGCAT, "private void saveDataForENUM_MODE_PAGE_POST_FROM_MARKET_REVIEW() {");

        // queue file name
        String postFileName = PostAsyncUtil.PATH_QUEUE(getApplicationContext()) + System.currentTimeMillis();

        // Bundle
        Bundle params = new Bundle();

            // Get deviceid,OSversion,Platform
            DeviceHelper deviceHelper = new DeviceHelper(getApplicationContext());
            String device_id = deviceHelper.getDeviceId();
            String AndroidVersion = Build.VERSION.RELEASE;
            String platform = Build.MANUFACTURER + " " + Build.MODEL;

            String stringData = "UserId= "+UserLogin.GetUserId(getApplicationContext()) +"\n"+
                    "Name= "+ UserLogin.GetFirstName(getApplicationContext())+"\n"+
                    "Surname= "+ UserLogin.GetLastName(getApplicationContext())+ "\n"+
                    "IMEI= "+ device_id+ "\n"+
                    "osVersion= "+ AndroidVersion + "\n"+
                    "Platform= " +platform;

            // Create Params
            EditText etTextPost = (EditText) findViewById(R.id.etTextPost);
            String stringComment = etTextPost.getText().toString().trim();
            // doPost has already rejected empty text, so from there the else branch is not
            // reached.
            if (stringComment.length() != 0) {
                String url = AppSetting.API_URL_BUZZEBEES + "api/buzz/f-" + UserLogin.GetUserId(getApplicationContext()) + "/buzz?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext());

                params.putString("message", stringComment + "\n" + "\n" + "\n" + "------------------------" + "\n" + stringData);

                // Check Image
                if (gPostData != null && gPostData.gBitmapImage != null) {
                    FileOutputStream out = null;
                    try {
                        String fullpath = postFileName + "_photo.jpg";
                        out = new FileOutputStream(fullpath);
                        // source is set before the write, so if compress or close throws, params
                        // still names the path.
                        params.putString("source", fullpath);

                        // JPEG at quality 80.
                        gPostData.gBitmapImage.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        out.close();
                    } catch (Exception e) {
                        LogUtil.LogI(LOGCAT, "(Exception|saveDataForENUM_MODE_PAGE_POST_FROM_MARKET_REVIEW|1):" + e.getMessage());
                    } finally {
                        // Runs whether or not the write succeeded, so after queueing gPostData
                        // holds no image.
                        if (gPostData.gBitmapImage != null) {
                            if( gPostData.gBitmapImage.isRecycled() == false ){
                                gPostData.gBitmapImage.recycle();
                            }
                            gPostData.gBitmapImage = null;
                        }
                    }
                }
                // Save Data
                PostAsyncUtil.saveParamsToFile(url, "RequestParams", "Market Review", postFileName, stringComment, BBEnum.ENUM_MODE_PAGE_POST_FROM_MARKET_REVIEW, params);
            } else {
                showToast("Please enter post message.");
            }
    }

    /** showToast */
    private void showToast(String msg){
        final String message = msg;
        // Posting through the main-thread Handler lets callers on any thread show the toast.
        gHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }


    /***************** LISTENER ******************/
    class PostReviewListener extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Get Response
            String response_text = StringUtil.NewString(responseBody);
            // The body is decoded to text once and reused for the log and the result intent.
            LogUtil.LogI(LOGCAT, "(PostReviewListener|onComplete)response={" + statusCode + "}:" + response_text);

            // Check status
            if (statusCode == 200) {

                showToast(getString(R.string.post_success));
                Uri uri = Uri.parse("content://someURI"); //identifies the data with a Uri
                Intent intent = new Intent(null, uri ); //no action, only the data Uri
                // The caller receives the status and raw response text as extras.
                intent.putExtra("response_code", statusCode);
                intent.putExtra("response_text", response_text);
                setResult(Activity.RESULT_OK, intent); //returns the result to the caller
                // finish() does not return early, so the dialog dismiss and flag reset below still
                // run.
                finish();
            } else {
                showToast(getString(R.string.post_error));
            }

            // Close ProgressDialog
            gDialog.dismiss();

            // Update
            doPosting = false;
        }

        /**
         * Clears the guard so the user can post again, then passes the failure details to
         * DialogUtil.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            // Close ProgressDialog
            gDialog.dismiss();

            // Update
            doPosting = false;

            // Dialog
            DialogUtil.showDialogHttpFailure(RequestHelpPostActivity.this, statusCode, headers, responseBody, error);
        }
    }
}
