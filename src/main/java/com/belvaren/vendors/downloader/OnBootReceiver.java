/*
 * Starts the downloader service with a reconnect action when the device finishes booting, and then
 * starts the push reader service too.
 */
package com.belvaren.vendors.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.extended.__;
import com.belvaren.vendors.pushreader.PushReaderService;

/**
 * This class gets a message from the system after device reboot. It starts
 * the Downloader service afterwards.
 */
public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver acts only on the boot-completed broadcast and ignores any other intent it
        // is given.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
        	
            Intent service_intent = new Intent(context, DownloaderService.class);
            // The service is started with this custom action rather than a plain start; the
            // service's own code decides how to handle it.
            service_intent.setAction("ms.app2.downloader.RECONNECT");

            context.startService(service_intent);
            
            Log.i(__.APP_TAG, "--------------------------------------------------------------------------------");
            Log.i(__.APP_TAG, "-----------            Service started after device reboot.          -----------");
            Log.i(__.APP_TAG, "--------------------------------------------------------------------------------");
            
            // automatically start push reader service after boot 
            service_intent = new Intent(context, PushReaderService.class);
            context.startService(service_intent);
        }
    }

}
