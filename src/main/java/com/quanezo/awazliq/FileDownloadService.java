/*
 * Downloads a set of remote files to local paths on a background AsyncTask and reports progress
 * through notifications, leaving the file list, notification details and completion handling to a
 * subclass. onCreate starts the task once, guarded by the static isRunning flag, which onDestroy
 * clears after cancelling the task. The task takes the URL-to-path map from getTargetFiles, checks
 * each file's size with a separate HTTP request, copies the stream to disk, and counts successes
 * and failures. When every entry is processed, it hands the counts to onFinishDownload and posts a
 * final notification; a cancel posts a cancelled notification instead. All notifications share one
 * id, so each replaces the last.
 */
package com.quanezo.awazliq;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

abstract class FileDownloadService extends Service {

    /**
     * Lets a bound client reach this service instance directly.
     */
    public class FileDownloadBinder extends Binder
    {
        FileDownloadService getService()
        {
            return FileDownloadService.this;
        }
    }

    public static boolean isRunning()
    {
        return isRunning;
    }

    /**
     * Size of each read. Progress updates come every 20 reads, so at most 20 × 32768 = 655360
     * bytes apart.
     */
    public static final int BYTES_BUFFER_SIZE = 32768;
    /**
     * Single notification id shared by every notification this service posts.
     */
    public static final int SERVICE_ID		  = 1052932;

    /**
     * Static, so it is shared by all instances of every subclass in the process.
     */
    protected static boolean isRunning  			= false;

    private final IBinder binder	    = new FileDownloadBinder();
    private AsyncDownloadTask task	    = null;
    private NotificationManager notificationManager;

    private NotificationManager manager;

    @Override
    public void onCreate()
    {
        // A second onCreate while a task is running leaves notificationManager and task unset on
        // that instance.
        if (!isRunning)
        {
            isRunning = true;
            notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            task = new AsyncDownloadTask();
            task.execute();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Starts nothing; the download begins in onCreate, so repeated start requests do not start
        // another task.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // cancel(true) also interrupts the worker thread; the task then stops at its next
        // isCancelled check or at interrupted I/O.
        if (task != null && !task.isCancelled())
            task.cancel(true);

        isRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Returning null by default makes the task fall back to text notifications; a subclass can
     * return a custom layout built from the 1-based current file number and the byte counts.
     */
    protected RemoteViews getProgressView(int currentNumFile, int totalNumFiles, int currentReceivedBytes, int totalNumBytes)
    {
        return null;
    }

    /**
     * Activity class opened when a notification is tapped.
     */
    protected abstract Class<?> getIntentForLatestInfo();

    private class AsyncDownloadTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Maps each remote URL to its local path; filled in onPreExecute, on the main thread,
         * before doInBackground runs.
         */
        private HashMap<String,String> targetFiles = null;
        /**
         * Counts completed files and also gives the 1-based number of the file in progress as
         * successCount + 1.
         */
        private int 	successCount;
        private int		numTotalFiles;
        private HashMap<String,String> failedFiles = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            successCount = 0;

            targetFiles = getTargetFiles();

            numTotalFiles 				= targetFiles.size();
            failedFiles					= new HashMap<String,String>();


        }
        /**
         * Opens a separate connection only to read Content-Length. Returns -1 when the header is
         * absent, when the connection fails, or when the URL is not HTTP(S), since the cast then
         * throws.
         */
        public int getFileSizeAtURL( URL url )
        {

            int filesize = -1;
            try {
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                http.setConnectTimeout(getConnectTimeout());
                http.setReadTimeout(getReadTimeout());
                filesize = http.getContentLength();
                http.disconnect();
            }catch(Exception e) {
                // non http or https case like ftp
                // return -1 which means something is wrong
            }
            return filesize ;
        }
        @Override
        protected Void doInBackground(Void... params)
        {
            // Iterates in HashMap order, so files are fetched in no fixed order; an exception
            // fails only its own entry, and the loop moves on.
            for (Map.Entry<String, String> entry : targetFiles.entrySet()) {
                String remoteFilepath = entry.getKey();
                String localFilepath = entry.getValue();

                try
                {
                    if (isCancelled())
                        break;

                    URL targetURL = new URL(remoteFilepath);
                    int filesize = getFileSizeAtURL(targetURL);

                    // A size of 0 or -1 marks the file failed without downloading it, so a server
                    // that sends no Content-Length counts as a failure.
                    if (filesize > 0)
                    {
                        URLConnection conn = targetURL.openConnection();
                        conn.setConnectTimeout(getConnectTimeout());
                        conn.setReadTimeout(getReadTimeout());

                        BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                        FileOutputStream fos    = new FileOutputStream(new File(localFilepath));

                        int byteRead = 0;
                        int bytesWritten = 0;
                        byte[] bytes = new byte[BYTES_BUFFER_SIZE];
                        int count = 0 ;

                        while (true)
                        {
                            if (isCancelled())
                                break;

                            byteRead = bis.read(bytes);

                            if (byteRead == -1)
                                break;

                            bytesWritten += byteRead;
                            fos.write(bytes, 0, byteRead);

                            if (isCancelled())
                                break;
                            // count starts at 0, so the first chunk posts an update, and after
                            // each reset to 0 every 20th read posts another.
                            if ( count%20 == 0) { // update to notification every 20*bytesize
                                RemoteViews remoteView = getProgressView(successCount+1, numTotalFiles, bytesWritten, filesize);

                                if (remoteView == null)
                                {
                                    String fileListDownloading = String.format("Download Progress (%d / %d)", successCount+1, numTotalFiles);
                                    String strBytesDownloaded = String.format("%s / %s", getStringByteSize(bytesWritten), getStringByteSize(filesize));

                                    if (!isCancelled())
                                        showNotification("Downloading File(s)", fileListDownloading, strBytesDownloaded);
                                }
                                else
                                {
                                    if (!isCancelled())
                                        showNotification(remoteView, "Downloading File(s)");
                                }
                                count = 0;
                            }
                            count++;
                        }

                        fos.close();
                        bis.close();

                        // On cancel the partial file is left on disk and the method returns early;
                        // AsyncTask then calls onCancelled instead of onPostExecute.
                        if (isCancelled())
                            return null;

                        successCount ++;
                    }
                    else
                    {
                        failedFiles.put(remoteFilepath,localFilepath);
                    }
                }
                catch (Exception e)
                {
                    // The name shown is the last path segment of the URL text.
                    showNotification("Download Failed", "Download Progress", String.format("Failed: %s", new File(remoteFilepath).getName()));
                    failedFiles.put(remoteFilepath,localFilepath);
                }
            }

            return null;
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            showNotification("Download Cancelled", "Download Progress", "Cancelled");
        }

        @Override
        protected void onPostExecute(Void param)
        {
            super.onPostExecute(param);

            onFinishDownload(successCount, failedFiles);

            String strFinish = null;

            // Example: 5 target files with 3 successes gives "Finished (2 download(s) failed)".
            if (successCount != numTotalFiles)
                strFinish = String.format("Finished (%d download(s) failed)", numTotalFiles - successCount);
            else
                strFinish = "Finished";

            showNotification("Download Finished", "Download Progress", strFinish);
        }
    }

    protected abstract int getNotificationFlag();
    protected abstract int getNotificationIcon();

    protected abstract void onFinishDownload(int successCount, HashMap<String,String> failedFiles);

    protected abstract  HashMap<String,String> getTargetFiles();

    /**
     * The message is the ticker and sub text, details1 the title and details2 the text. The
     * notification can be dismissed.
     */
    protected void showNotification(String message, String details1, String details2)
    {
        // Tapping opens the activity from getIntentForLatestInfo; FLAG_IMMUTABLE keeps that intent
        // fixed.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, getIntentForLatestInfo()), PendingIntent.FLAG_IMMUTABLE);
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification.Builder builder = new Notification.Builder(this);

        builder.setAutoCancel(false);
        builder.setTicker(message);
        builder.setContentTitle(details1);
        builder.setContentText(details2);
        builder.setSmallIcon(getNotificationIcon());
        builder.setContentIntent(contentIntent);
        builder.setOngoing(false);
        builder.setSubText(message);   //API level 16
        // Sets the count shown with the notification to 100, whatever the progress.
        builder.setNumber(100);

        Notification notification = builder.build();
        manager.notify(SERVICE_ID, notification);
    }

    protected void showNotification(RemoteViews remoteView, String message)
    {
        // Builds the notification with the legacy Notification constructor and replaces all its
        // flags with getNotificationFlag. Uses notificationManager, which onCreate sets in the
        // same branch that starts the task.
        Notification notification = new Notification(getNotificationIcon(), message, System.currentTimeMillis());

        notification.contentView	  = remoteView;
        notification.contentIntent    = PendingIntent.getActivity(this, 0, new Intent(this, getIntentForLatestInfo()), PendingIntent.FLAG_IMMUTABLE);
        notification.flags 	  		  = getNotificationFlag();

        notificationManager.notify(SERVICE_ID, notification);
    }

    protected int getConnectTimeout()
    {
        // Milliseconds, used for both the size check and the download connection; subclasses can
        // override.
        return 1000;
    }

    protected int getReadTimeout()
    {
        return 1000;
    }

    /**
     * Both thresholds are strict: 1048576 bytes shows 1024.0 KB and 1024 shows 1024 B. Example:
     * 2500000 gives 2.4 MB. Formatting follows the default locale.
     */
    protected String getStringByteSize(int numBytes)
    {
        if (numBytes > 1048576)
            return String.format("%.1f MB", (float)numBytes/1048576);
        else if (numBytes > 1024)
            return String.format("%.1f KB", (float)numBytes/1024);

        return String.format("%d B", numBytes);
    }

}
