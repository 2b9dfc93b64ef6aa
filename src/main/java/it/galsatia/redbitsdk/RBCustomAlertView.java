/*
 * Shows a server-configured alert dialog inside the host app. init starts a background task that
 * sends the app's version name in an HTTP GET and parses the reply as JSON. On the main thread the
 * result is stored, with a timestamp, on the shared singleton, and displayAlertViewIfNeeded is
 * called. That method decides from the reply's fields and a popup id kept in the default
 * SharedPreferences whether to show a dialog, now or after a delay. The singleton's fields (cached
 * reply, request time, shown flag, current context) are shared by the task, the dialog callbacks
 * and later calls.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RBCustomAlertView {

    /**
     * Kept so init can see whether a load is still running and avoid starting a second one.
     */
    private LoadPopupDataTask loadPopupDataTask;
    /**
     * The last reply whose "status" was non-empty; stays null until such a reply arrives, and
     * display does nothing while it is null.
     */
    private JSONObject popupData;
    /**
     * Time of the last accepted reply in whole seconds since the epoch, compared with the
     * 300-second limit in init.
     */
    private long lastRequestDate = 0;
    /**
     * True from the dialog's onShow until its onDismiss; it blocks both new dialogs and re-entry
     * into displayAlertViewIfNeeded.
     */
    private boolean popupDisplayed = false;

    private Context context;
    private static RBCustomAlertView mInstance;

    private RBCustomAlertView(Context context) {
        this.context = context;
    }

    /**
     * The instance keeps its state and uses the context of the latest caller, so a delayed popup
     * shows on the activity that runs then.
     */
    public static RBCustomAlertView getInstance(Context context) {
        if (mInstance == null) {
            synchronized (RBCustomAlertView.class) {
                if (mInstance == null)
                    mInstance = new RBCustomAlertView(context);
            }
        }
        mInstance.context = context;
        return mInstance;
    }

    /**
     * The view is set in doInBackground and read in onPostExecute, which AsyncTask runs on the
     * main thread after the background step returns.
     */
    public static class LoadPopupDataTask extends AsyncTask<RBCustomAlertView, Void, JSONObject> {
        private RBCustomAlertView rbCustomAlertView;

        /**
         * Only the first argument is used. If the package lookup fails, the request is still sent,
         * with nothing after "v=".
         */
        protected JSONObject doInBackground(RBCustomAlertView... customAlertView) {
            rbCustomAlertView = customAlertView[0];

            Context context = rbCustomAlertView.context;
            String versionName = "";
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            String checkVerUrl = "https://cloud.vendor.example/product/checkver.php?os=AND&n=GTOTBT&v=" + versionName;

            // Stays null on any failure (network, reading or JSON parsing), and onPostExecute
            // ignores a null result.
            JSONObject jsonObject = null;
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(checkVerUrl);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(is);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Lines are joined without separators; for a JSON body this only drops whitespace.
                while ((line = bufferedReader.readLine()) != null)
                    sb.append(line);
                String responseString = sb.toString();
                RBUtils.debugLog(responseString);
                jsonObject = new JSONObject(responseString);
            }
            catch (Exception e) {
                // no internet
            }
            finally {
                // Closes the response stream and releases the connection
                httpClient.getConnectionManager().shutdown();
            }
            return jsonObject;
        }

        protected void onPostExecute(JSONObject result) {
            try {
                // A reply without a "status" key makes getString throw, which is logged below and
                // leaves the cached state unchanged. A reply such as {"status":"OK",...} is stored
                // and handed to display.
                if (result != null && !result.getString("status").equals("")) {
                    rbCustomAlertView.lastRequestDate = System.currentTimeMillis() / 1000;
                    rbCustomAlertView.popupData = result;
                    rbCustomAlertView.displayAlertViewIfNeeded();
                }
            }
            catch (JSONException e) {
                RBUtils.debugLog("PopupCheckTask: " + e.getMessage());
            }
            catch (Exception e) {
                RBUtils.debugLog("PopupCheckTask: " + e.getMessage());
            }
        }
    }

    /**
     * Works only from the cached reply, so it can be called again later without a new request. It
     * shows nothing unless "status" is "OK" and data.STATUS is "1".
     */
    public void displayAlertViewIfNeeded() {

        if (popupDisplayed || popupData == null)
            return;

        try {
            if (popupData.getString("status").equals("OK")) {
                JSONObject data = popupData.getJSONObject("data");
                if (data.getString("STATUS").equals("1")) {
                    // caricare solo se ha 'data' nuovo
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    String lastPopupId = preferences.getString("rb_lastPopupId", "");
                    // Every key read here is required: if one is missing, getString throws and the
                    // whole popup is skipped through the catch below.
                    final String currentPopupId = data.getString("DATA");
                    final String oneTime = data.getString("ONETIME");
                    final String ok = data.getString("OK");
                    final String cancel = data.getString("CANCEL");
                    // DELAY is in seconds and may be fractional: 2.7 waits 2700 ms.
                    final float delay = Float.parseFloat(data.getString("DELAY"));
                    final String title = data.getString("TITLE");
                    final String text = data.getString("TXT");
                    final String url = data.getString("URL");

                    boolean displayPopup = false;

                    // If ONETIME is not "1", the popup shows every time. If it is "1", it shows
                    // only when DATA differs from the stored id. For example, stored "7" with DATA
                    // "7" is skipped, and DATA "8" is shown.
                    if (!oneTime.equals("1"))
                        displayPopup = true;
                    else if (oneTime.equals("1") && !lastPopupId.equals(currentPopupId))
                        displayPopup = true;

                    if (displayPopup) {

                        // The Handler binds to the calling thread's Looper, so this path needs a
                        // thread that has one, such as the main thread.
                        if (delay > 0) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                                    dialogBuilder.setTitle(title);
                                    dialogBuilder.setMessage(text);
                                    // With OK set to "1", the positive button opens URL in a
                                    // viewer activity. FLAG_ACTIVITY_NEW_TASK lets startActivity
                                    // work even when the context is not an Activity.
                                    if (ok.equals("1")) {
                                        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                context.startActivity(intent);
                                            }
                                        });
                                    }
                                    // CANCEL "1" adds a button that just dismisses. Otherwise back
                                    // and outside taps are ignored, and the positive button is
                                    // reset to "OK" with no listener, replacing the one set just
                                    // above.
                                    if (cancel.equals("1"))
                                        dialogBuilder.setNegativeButton("CANCEL", null);
                                    else {
                                        dialogBuilder.setCancelable(false);
                                        dialogBuilder.setPositiveButton("OK", null);
                                    }
                                    final AlertDialog alertDialog = dialogBuilder.create();
                                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            popupDisplayed = false;
                                        }
                                    });
                                    // The button view exists only once the dialog is shown, so its
                                    // listener is replaced here. The View listener opens URL but
                                    // no longer dismisses, which leaves a non-cancelable dialog on
                                    // screen.
                                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface dialog) {
                                            popupDisplayed = true;
                                            if (!cancel.equals("1")) {
                                                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(intent);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    // popupDisplayed is set in onShow and cleared in onDismiss, so
                                    // this check stops a second dialog from opening while one is
                                    // still on screen; an activity that finished meanwhile has no
                                    // window left to show it.
                                    if (!popupDisplayed && !(context instanceof Activity && ((Activity) context).isFinishing()))
                                        alertDialog.show();
                                }
                            }, (long)(delay * 1000));
                        } else {
                            // Same dialog as the delayed branch, built at once when DELAY is 0 or
                            // negative, for example "0" or "-1".
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                            dialogBuilder.setTitle(title);
                            dialogBuilder.setMessage(text);
                            if (ok.equals("1")) {
                                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }
                                });
                            }
                            if (cancel.equals("1"))
                                dialogBuilder.setNegativeButton("CANCEL", null);
                            else {
                                dialogBuilder.setCancelable(false);
                                dialogBuilder.setPositiveButton("OK", null);
                            }
                            final AlertDialog alertDialog = dialogBuilder.create();
                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    popupDisplayed = false;
                                }
                            });
                            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    popupDisplayed = true;
                                    if (!cancel.equals("1")) {
                                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                context.startActivity(intent);
                                            }
                                        });
                                    }
                                }
                            });
                            // Unlike the delayed branch, this only checks the shown flag, because
                            // it runs in the same call that was given the context.
                            if (!popupDisplayed)
                                alertDialog.show();
                        }

                        // Written as soon as the popup is shown or scheduled, so the next call
                        // with the same DATA and ONETIME "1" skips it. commit() writes
                        // synchronously before returning.
                        SharedPreferences.Editor spe = preferences.edit();
                        spe.putString("rb_lastPopupId", currentPopupId);
                        spe.commit();
                    }
                }
            }
        }
        catch (JSONException e) {
            // Besides JSON errors, the generic catch below also covers a DELAY that
            // Float.parseFloat rejects; in each case only a log line results and no dialog
            // appears.
            RBUtils.debugLog("PopupCheckTask: " + e.getMessage());
        }
        catch (Exception e) {
            RBUtils.debugLog("PopupCheckTask: " + e.getMessage());
        }
    }

    /**
     * A new load starts only when no task is running and either no reply is cached or the last one
     * is over 300 seconds old. For example, a reply at 1000 s blocks reloads until 1301 s. It
     * never displays cached data by itself.
     */
    public void init() {
        long timestamp = System.currentTimeMillis() / 1000;
        // reload the popup data at most every 300 seconds, and only when no load is running
        if ((popupData == null || (timestamp - lastRequestDate) > 300) && (loadPopupDataTask == null || loadPopupDataTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            // A new task is created each time because an AsyncTask instance can be executed only
            // once.
            loadPopupDataTask = new LoadPopupDataTask();
            loadPopupDataTask.execute(this);
        }
    }
}
