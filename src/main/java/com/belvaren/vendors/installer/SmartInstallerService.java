/*
 * Runs one of two jobs per start request. When the intent carries the file-name extra, it reads
 * that string as a URI, deletes the file it names and stops itself. Otherwise a worker thread
 * reads the download id saved in the "storage" preferences and asks DownloadManager for that
 * download's status. On success it clears the id and opens the downloaded package in the system
 * installer; on failure it only clears the id.
 */
package com.belvaren.vendors.installer;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.belvaren.vendors.log.HackedLog;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class SmartInstallerService extends Service {
    final String EXTRA_FILE_NAME = "file name";
    final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handle(intent);
    }

    /**
     * This override replaces the default that forwards to onStart, so handle runs once per start
     * request. START_STICKY lets the system restart the service with a null intent, and a null
     * intent takes the download-check path.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handle(intent);
        return START_STICKY;
    }

    protected void handle(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_FILE_NAME)) {
            String file_path = intent.getStringExtra(EXTRA_FILE_NAME);
            try {
                URI uri = new URI(file_path);
                File file = new File(uri);
                if (file.delete()) {
                    log("File successfully deleted : " + file_path);
                } else {
                    log("Can't delete file : " + file_path);
                }
            } catch (URISyntaxException e) {
                logE("Can't delete file" + file_path, e);
            }
            // The service stops itself only on the delete path; the download path leaves it
            // running.
            stopSelf();
        } else {
            new Thread() {
                SharedPreferences sp;
                long current_id;

                @Override
                public void run() {
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    sp = getSharedPreferences("storage", MODE_PRIVATE);
                    // -1 marks no pending download; querying that id returns no row, so the else
                    // branch logs a warning.
                    current_id = sp.getLong("download id", -1);
                    Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(current_id));
                    if (cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                String local_uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                log("Successfully downloaded! Local uri : {" + local_uri + "}");
                                // Clearing storage
                                sp.edit().putLong("download id", -1).commit();
                                // Let's install new application
                                Intent install_intent = new Intent(Intent.ACTION_VIEW);
                                // NEW_TASK is needed to start an activity from a service, which
                                // has no task of its own; the id was cleared first so a later
                                // start does not install the same download again.
                                install_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                install_intent.setDataAndType(Uri.parse(local_uri), "application/vnd.android.package-archive");
                                startActivity(install_intent);
                                break;

                            case DownloadManager.STATUS_FAILED:
                                log("FAIL. Let's try again!");
                                // A failed download is forgotten by clearing the id, while
                                // pending, running and paused statuses fall to default and keep
                                // the id for the next check.
                                sp.edit().putLong("download id", -1).commit();
                                break;

                            default:
                                break;
                        }

                    } else {
                        logW("No data from DownloadManager! id : " + current_id);
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }.start();
        }
    }

    private static void log(String msg) {
        HackedLog.i("[SIS] " + msg);
    }

    private static void logD(String msg) {
        HackedLog.d("[SIS] " + msg);
    }

    private static void logW(String msg) {
        HackedLog.w("[SIS] " + msg);
    }

    private static void logE(String msg, Exception e) {
        HackedLog.e("[SIS] " + msg, e);
    }

    private static void logE(String msg) {
        HackedLog.e("[SIS] " + msg);
    }

}
