/*
 * Asks the user whether to retry or drop a failed post whose file path arrives in the intent extra
 * "file_fail". An optional "command" extra limits the dialog to one button. The path and the
 * activity are kept in static fields so the static AsyncTask classes can reach them. Each task
 * does its file work and calls finish() in onPreExecute, on the calling thread, while
 * doInBackground does nothing but log. A retry hands the moved files to PostAsyncUtil's map and
 * queue. The notification, whose id is parsed from the file name, is cancelled only once the
 * failed file is gone.
 */
package com.pelleren.samsung.af.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.util.LanguageSetting;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.PostAsyncUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shown for a failed post. Retry moves the failed file and its photo into the queue folder and
 * enqueues them. Cancel deletes them. Both paths delete the ".log" file, cancel the notification
 * and finish the activity; a Retry whose move failed keeps the log and the notification.
 */
public class NotificationPostAsyncDialogBoxActivity extends Activity {

    /**
     * Set in onCreate and read by the static tasks and CancelNotification. A newer instance of
     * this activity replaces it, so the tasks act on the latest one.
     */
    private static NotificationPostAsyncDialogBoxActivity gActivity;
    private static String LOGCAT = "buzzebees.post.async";

    private boolean gCanRetry = true;
    private boolean gCanCancel = true;

    /**
     * Path of the failed post file; its photo and log sit beside it as path+"_photo.jpg" and
     * path+".log". Because it is static, a second instance overwrites it.
     */
    private static String gFileFail = "";

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_post_async_dialogbox);

        LanguageSetting.SetLanguage(getApplicationContext());

        gActivity = this;
        initialParam();

        // Already on the UI thread, so runOnUiThread runs this Runnable immediately and the dialog
        // opens during onCreate.
        runOnUiThread(new Runnable() {
            public void run() {

                showDialogConfirmRetryOrCancel(getString(R.string.app_name),getString(R.string.post_facebook_retry_cancel));

            }
        });
    }

    private void initialParam() {

        Intent intent = getIntent();
        
        try {
        	// A missing extra gives null here rather than an exception; the catch also leaves
        	// null.
        	gFileFail = intent.getStringExtra("file_fail");	
        } catch (Exception e) {
        	gFileFail = null;
        }

        // The command is matched ignoring case: "retry" shows only Retry, "cancel" shows only
        // Cancel, and a missing or other value shows both.
        String command = intent.getStringExtra("command");
        if(command!=null) {
            if (command.toLowerCase().equals("retry")) {
                gCanRetry = true;
                gCanCancel = false;
            } else if (command.toLowerCase().equals("cancel")) {
                gCanRetry = false;
                gCanCancel = true;
            } else {
                gCanRetry = true;
                gCanCancel = true;
            }
        } else {
            gCanRetry = true;
            gCanCancel = true;
        }
    }

    /**
     * Deletes the file and its photo in separate try blocks, so a failure on the first still lets
     * the photo be tried. Missing files are skipped, and delete results are not checked.
     */
    private static void DeleteFileAndPhoto(String pFilepath) {

        LogUtil.LogI(LOGCAT, "1.DeleteFileAndPhoto -> "+ pFilepath);

        try{
            File file = new File(pFilepath);
            if (file.exists()) {
                LogUtil.LogI(LOGCAT, "2.DeleteFileAndPhoto -> if (file.exists()) {");
                file.delete();
            }
        }
        catch (Exception e) {
            LogUtil.LogI(LOGCAT, "(Exception|DeleteFileAndPhoto|1"+ e.getMessage());
        }

        try{
            File file_photo = new File(pFilepath+"_photo.jpg");
            if (file_photo.exists()) {
                LogUtil.LogI(LOGCAT, "3.DeleteFileAndPhoto -> if (file_photo.exists()) {");
                file_photo.delete();
            }
        }
        catch (Exception e) {
            LogUtil.LogI(LOGCAT, "(Exception|DeleteFileAndPhoto|2"+ e.getMessage());
        }
    }

    /**
     * Removes only path+".log"; the post file and photo are left to the retry or cancel step.
     */
    private static void DeleteFileLog(String pFilepath) {

        LogUtil.LogI(LOGCAT, "1.DeleteFileLog -> "+ pFilepath);

        try{
            File file_log = new File(pFilepath +".log");
            if (file_log.exists()) {
                LogUtil.LogI(LOGCAT, "2.DeleteFileLog -> if (file.exists()) {");
                file_log.delete();
            }
        }
        catch (Exception e) {
            LogUtil.LogI(LOGCAT, "(Exception|DeleteFileAndPhoto|3"+ e.getMessage());
        }
    }

    /**
     * Copies in 1024-byte chunks and overwrites dest, since append is false. Returns false on any
     * read, write or close IOException; a close failure in finally overrides the true result.
     */
    private static boolean copyFile(File source, File dest){
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(source));
            bos = new BufferedOutputStream(new FileOutputStream(dest, false));
            byte[] buf = new byte[1024];
            int len;
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copy then delete: the source is deleted only after a full copy. The result is that of the
     * delete, so a copied file whose source could not be removed counts as not moved.
     */
    private static boolean moveFile(File source, File dest) {

        boolean success = copyFile(source, dest);

        if( success ) {
            return source.delete();
        }
        return false;
    }

    /**
     * Moves the file and its photo into PATH_QUEUE under the same names. Each destination path that
     * a move reached is registered in MAP_POSTASYN and appended to QUEUE_POSTASYNC.
     */
    private static void MoveFileAndPhoto(String pFilepath, Context appContext) {

        // Gates the photo: it is moved only after the main file moved, so this method never queues
        // a photo without its post file.
        boolean IsMoveFile = false;

        try {

            LogUtil.LogI(LOGCAT, "1.MoveFileAndPhoto -> "+ pFilepath);

            File folder_Async_Queue = new File(PostAsyncUtil.PATH_QUEUE(appContext));
            // Creates the queue folder, with its parents, on first use.
            if (!folder_Async_Queue.exists()) {
                folder_Async_Queue.mkdirs();
            }

            File fileSource = new File(pFilepath);
            File fileSourcePicture =  new File(pFilepath +"_photo.jpg");
            LogUtil.LogI(LOGCAT, "2.MoveFileAndPhoto -> " +pFilepath +"_photo.jpg");
            // Paths are built by plain concatenation, so PATH_QUEUE must end with a separator. The
            // file keeps its name: a source named x becomes PATH_QUEUE+"x" and its photo
            // PATH_QUEUE+"x_photo.jpg".
            File fileDest = new File(PostAsyncUtil.PATH_QUEUE(appContext) + fileSource.getName());
            File fileDestPicture = new File(PostAsyncUtil.PATH_QUEUE(appContext) + fileSource.getName() +"_photo.jpg");

            if (fileSource.exists()) {
                LogUtil.LogI(LOGCAT, "3.MoveFileAndPhoto -> if (fileSource.exists()) {");
                IsMoveFile = moveFile(fileSource, fileDest);
                //Put POST ASYNC
                if (IsMoveFile) {
                    // The absolute path is both map key and value, and the queue gets the same
                    // string, so the map and queue entries for one file match.
                    PostAsyncUtil.MAP_POSTASYN.put(fileDest.getAbsolutePath(), fileDest.getAbsolutePath());
                    PostAsyncUtil.LOGCONSOLE("save-put:"+fileDest.getName(), true);
                    PostAsyncUtil.QUEUE_POSTASYNC.add(fileDest.getAbsolutePath());
                    PostAsyncUtil.LOGCONSOLE("save-enq:"+fileDest.getName(), true);
                }
                //Put POST ASYNC
            }

            if (IsMoveFile) {
                LogUtil.LogI(LOGCAT, "4.MoveFileAndPhoto -> if (IsMoveFile) {");
                if (fileSourcePicture.exists()) {
                    LogUtil.LogI(LOGCAT, "5.MoveFileAndPhoto -> if (fileSourcePicture.exists()) {");
                    // A failed photo move leaves the photo in place and unqueued, while the main
                    // file stays queued.
                    if (moveFile(fileSourcePicture, fileDestPicture)) {
                        //Put POST ASYNC
                        PostAsyncUtil.MAP_POSTASYN.put(fileDestPicture.getAbsolutePath(), fileDestPicture.getAbsolutePath());
                        PostAsyncUtil.LOGCONSOLE("save-put:"+fileDestPicture.getName(), true);
                        PostAsyncUtil.QUEUE_POSTASYNC.add(fileDestPicture.getAbsolutePath());
                        PostAsyncUtil.LOGCONSOLE("save-enq:"+fileDestPicture.getName(), true);
                        //Put POST ASYNC
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the move quietly; whatever was moved and queued before it stays
            // queued.
            LogUtil.LogI(LOGCAT, "(Exception|DeleteFileAndPhoto|1" + e.getMessage());
        }
    }

    private void showDialogConfirmRetryOrCancel(String header,String message) {
        // Nothing is shown once the activity is finishing; the try below logs any error from
        // building or showing the dialog.
        if(!NotificationPostAsyncDialogBoxActivity.this.isFinishing()) {

            try {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(header);
                builder.setIcon(R.drawable.galaxy_gift);
                builder.setMessage(message);

                // Retry is the positive button and Cancel the neutral one. Both flags false would
                // add no button, but initialParam always sets at least one of them.
                if(gCanRetry) {
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            LogUtil.LogI(LOGCAT, "User click Retry...");
                            dialog.cancel();

                            // execute() runs onPreExecute synchronously on this thread, and that
                            // is where the file work happens. So the move finishes before the log
                            // is deleted and before the notification is cancelled. A file that
                            // could not be moved keeps its log and notification, to be answered again.
                            new MoveFileAndPhotoTask().execute("");
                            if (!new File(gFileFail).exists()) {
                                new DeleteFileLogTask().execute("");
                                CancelNotification();
                            }
                        }
                    });
                }

                if(gCanCancel) {
                    builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            LogUtil.LogI(LOGCAT, "User click Cancel...");
                            dialog.cancel();

                            // Cancel deletes the file, photo and log and cancels the notification
                            // without checking whether the deletes worked.
                            new DeleteFileAndPhotoTask().execute("");
                            new DeleteFileLogTask().execute("");
                            CancelNotification();
                        }
                    });
                }

                AlertDialog alert = builder.create();
                alert.show();

            }
            catch (Exception e) {
                LogUtil.LogI(LOGCAT, "Exception|showDialogConfirmRetryOrCancel :" + e.getMessage());
            }
        }
    }

    private static void CancelNotification() {

        File file = new File(gFileFail);
        // The notification id is the file name from its fifth character on, so a name such as
        // "abcd17" gives 17. A name of four characters or fewer, or one with non-digits after
        // them, throws from substring or Integer.valueOf.
        int IntNotification_posting_number = Integer.valueOf(file.getName().substring(4,file.getName().length())) ;
        NotificationManager notificationManager =
                (NotificationManager) gActivity.getSystemService(
                        gActivity.getApplicationContext().NOTIFICATION_SERVICE
                );

        notificationManager.cancel(IntNotification_posting_number);
    }

    public void onResume(){
        super.onResume();
    }
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * The move runs in onPreExecute, on the thread that calls execute(). doInBackground does no
     * work and onPostExecute only logs.
     */
    private static class MoveFileAndPhotoTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            LogUtil.LogI(LOGCAT, "MoveFileAndPhotoTask.onPreExecute");
            NotificationPostAsyncDialogBoxActivity.MoveFileAndPhoto(gFileFail,gActivity);
            // finish() follows the move at once, so the activity closes whether or not the move
            // succeeded.
            gActivity.finish();
        }
        @Override
        protected String doInBackground(String... params) {
            LogUtil.LogI(LOGCAT, "MoveFileAndPhotoTask.doInBackground");
            return "All Done!";
        }
        @Override
        protected void onProgressUpdate(Integer... values){
            super.onProgressUpdate(values);
            LogUtil.LogI(LOGCAT, "MoveFileAndPhotoTask.onProgressUpdate");
        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            LogUtil.LogI(LOGCAT, "MoveFileAndPhotoTask.onPostExecute");
        }
    }

    /**
     * Same shape as MoveFileAndPhotoTask: the deletion and finish() happen in onPreExecute.
     */
    private static class DeleteFileAndPhotoTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            LogUtil.LogI(LOGCAT, "DeleteFileAndPhotoTask.onPreExecute");
            NotificationPostAsyncDialogBoxActivity.DeleteFileAndPhoto(gFileFail);
            gActivity.finish();
        }
        @Override
        protected String doInBackground(String... params) {
            LogUtil.LogI(LOGCAT, "DeleteFileAndPhotoTask.doInBackground");
            return "All Done!";
        }
        @Override
        protected void onProgressUpdate(Integer... values){
            super.onProgressUpdate(values);
            LogUtil.LogI(LOGCAT, "DeleteFileAndPhotoTask.onProgressUpdate");
        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            LogUtil.LogI(LOGCAT, "DeleteFileAndPhotoTask.onPostExecute");
        }
    }

    /**
     * Deletes only the log in onPreExecute and finishes the activity; unlike the other tasks it
     * logs nothing itself.
     */
    private static class DeleteFileLogTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            NotificationPostAsyncDialogBoxActivity.DeleteFileLog(gFileFail);
            gActivity.finish();
        }
        @Override
        protected String doInBackground(String... params) {
            return "All Done!";
        }
        @Override
        protected void onProgressUpdate(Integer... values){
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
        }
    }

}
