/*
 * Downloads a theme file over HTTP into a Themes folder on external storage while showing a
 * horizontal progress dialog, then registers the file with ThemeManager and reports the outcome in
 * an alert. The constructor makes sure the folder exists and builds a single DownloadFilesTask,
 * which DownloadFromUrl starts. The task's callbacks then run in order: onPreExecute opens the
 * dialog, doInBackground streams the bytes and publishes running totals, onProgressUpdate renders
 * them, and onPostExecute closes the dialog and acts on the result. The background and UI steps
 * share fileDownloadedPath and the task's fileLength.
 */
package cz.dorvezo.theme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;

import cz.dorvezo.softphone.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DecimalFormat;

public class ThemeDownloader {

    private final File SdCard = Environment.getExternalStorageDirectory();
    private final String FILE_PATH = SdCard + "/Dorvezo/Themes";
    private final static int BUFFER_SIZE = 1024;
    private final Context mContext;
    /**
     * The task is built once per instance, and an AsyncTask can be executed only once, so each
     * ThemeDownloader serves a single download.
     */
    private final DownloadFilesTask mDownloadTask;
    private String fileDownloadedPath = "";
    private ProgressDialog mProgressDialog;

    public ThemeDownloader(Context context) {
        this.mContext = context;
        createIfNotExist(FILE_PATH);
        mDownloadTask = new DownloadFilesTask();
    }

    /**
     * Safe to call repeatedly: showing does nothing if a dialog already exists or the context is
     * null, and hiding clears the field so a later call can build a fresh dialog.
     */
    public void setLoading(Context context, boolean loading) {
        if (loading) {
            if (context != null && mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setTitle("Downloading...");
                mProgressDialog.setMessage("");
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setCancelable(false);
                // With a maximum of 100, setProgress in onProgressUpdate takes a percentage.
                mProgressDialog.setMax(100);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.show();
            }
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    public void createIfNotExist(String dir) {
        File new_dir = new File(dir);
        if (!new_dir.exists()) {
            new_dir.mkdirs();
        }
    }

    public void DownloadFromUrl(String fileUrl) {
        mDownloadTask.execute(fileUrl);
    }

    class DownloadFilesTask extends AsyncTask<String, Long, Integer> {
        /**
         * Holds the Content-Length header value, which is -1 when the server sends none;
         * onProgressUpdate then shows no total and no percentage.
         */
        private int fileLength;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(mContext, true);
        }

        @Override
        protected Integer doInBackground(String... urls) {
            FileOutputStream fileOutputStream = null;
            InputStream inputStream = null;
            Integer result = 0;
            Uri urlData = Uri.parse(urls[0]);
            String fileName = urlData.getLastPathSegment();
            File fileOutput = new File(FILE_PATH, new File(fileName).getName());
            // Recorded before connecting so that onPostExecute can hand the path to ThemeManager.
            fileDownloadedPath = fileOutput.getAbsolutePath();
            try {
                final URL url = new URL(urlData.toString());
                final HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setDoInput(true);
                httpURLConnection.connect();
                inputStream = httpURLConnection.getInputStream();
                fileLength = httpURLConnection.getContentLength();
                fileOutputStream = new FileOutputStream(fileOutput);
                byte[] buffer = new byte[BUFFER_SIZE];
                int len = 0;
                long totalDownedByte = 0L;
                while ((len = inputStream.read(buffer)) > 0) {
                    totalDownedByte += len;
                    // The running total is published before the chunk is written, so the dialog
                    // counts bytes read rather than bytes stored.
                    publishProgress(totalDownedByte);
                    fileOutputStream.write(buffer, 0, len);
                    // Cancellation is checked after each chunk; breaking out leaves a partial file
                    // and still falls through to the length comparison below.
                    if (isCancelled())
                        break;
                }
                // -1 marks a complete download, 0 an incomplete or failed one
                if (totalDownedByte >= fileLength)
                    result = -1;
                // When the length is unknown (-1), any loop that ends is treated as complete.
                return result;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed here whether or not an exception occurred, and the
                // output is flushed before closing.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only after one of the exceptions above, so failures report 0.
            return  0;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // For example, 512000 of 1024000 bytes shows "Downloaded 500KB of 1000KB" and sets the
            // progress to 512000*100/1024000 = 50.
            mProgressDialog.setMessage(Html.fromHtml("Downloaded " + byteCountToDisplaySize(values[0])
                    + (fileLength > 0 ? " of " + byteCountToDisplaySize(fileLength) : "")));
            if (fileLength > 0)
                mProgressDialog.setProgress((int) ((values[0] * 100L) / fileLength));
        }

        @Override
        protected void onPostExecute(Integer result) {
            setLoading(mContext, false);
            // -1 is the completion marker from doInBackground; any other value shows the failure
            // alert.
            if (result.equals(-1)) {
                // An alert appears only when addTheme returns true; otherwise the dialog just
                // closes. The OK handler casts mContext to Activity, so the context must be an
                // Activity.
                final boolean added = ThemeManager.addTheme(fileDownloadedPath);
                if (added) {
                    AlertDialog dialog = new AlertDialog.Builder(mContext).create();
                    dialog.setTitle(R.string.apply_theme_successed);
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((Activity) mContext).finish();
                        }
                    });
                    dialog.show();
                }
            } else {
                AlertDialog dialog = new AlertDialog.Builder(mContext).create();
                dialog.setTitle(R.string.download_failed);
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) mContext).finish();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Each tier is chosen by integer division; for example, 512 gives "512Bytes", 1536 gives
     * 1536/1024 = 1 and 1536/1048576 = 0, so "1.5KB", and 5242880 gives "5MB".
     */
    public String byteCountToDisplaySize(long size) {
        String displaySize;
        DecimalFormat formatter;
        if (size / (1024) < 1) {
            displaySize = size + "Bytes";
        } else if (size / (1024 * 1024) < 1) {
            formatter = new DecimalFormat("#.###");
            displaySize = formatter.format((float) (size / 1024.0)) + "KB";
        } else if (size / (1024 * 1024 * 1024) < 1) {
            formatter = new DecimalFormat("#.##");
            displaySize = formatter.format((float) (size / 1.048576E06)) + "MB";
        } else {
            formatter = new DecimalFormat("#.##");
            displaySize = formatter.format((float) (size / 1.073741824E09)) + "GB";
        }
        return displaySize;
    }
}
