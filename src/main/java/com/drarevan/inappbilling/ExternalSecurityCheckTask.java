/*
 * Verifies a purchase in the background by broadcasting it for an external check and waiting for
 * the reply. doInBackground registers a receiver for the finished intent, sends the purchase, then
 * waits on a shared lock until the receiver sets the done flag and result. onPostExecute
 * broadcasts that result with the purchase as a purchased intent.
 */
package com.drarevan.inappbilling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

public class ExternalSecurityCheckTask extends AsyncTask<Void, Void, Boolean> {

	public ExternalSecurityCheckTask(Context context, Purchase purchase) {
		this.context = context;
		this.purchase = purchase;
	}

	private Context context;
	private Purchase purchase;
	ExternalCallFinishReceiver externalCallFinishedHandler;
	private final Object externalSecurityCheckLock = new Object();
	private boolean verificationResult = false;
	private boolean hasFinishedExternalCall = false;
	
	@Override
	protected Boolean doInBackground(Void... params) {
		
		synchronized (externalSecurityCheckLock) {
			hasFinishedExternalCall = false;
			verificationResult = false;
		
			externalCallFinishedHandler = new ExternalCallFinishReceiver();
			IntentFilter externalCallFinishedFilter = new IntentFilter(BillingIntents.EXTERNAL_SECURITY_CHECK_FINISHED);
	        // The receiver is registered before the verify intent is sent, so an early reply is
	        // not missed.
	        context.registerReceiver(externalCallFinishedHandler, externalCallFinishedFilter);
		
			Intent purchaseIntent = new Intent(BillingIntents.VERIFY_PURCHASE);
			purchaseIntent.putExtra(BillingIntents.PURCHASE_EXTRA, this.purchase);
			context.sendBroadcast(purchaseIntent);
			
	        try {
	        	// Block until the external check reports its result
	        	while (!hasFinishedExternalCall) {
	        		externalSecurityCheckLock.wait();
	        	}
	            return verificationResult;
	        } catch (InterruptedException e) {
	        	BillingLog.error(e.getMessage());
	        } finally {
	            // Running in finally unregisters the receiver on both the normal return and the
	            // interrupt path.
	            if (null != externalCallFinishedHandler) {
	        		context.unregisterReceiver(externalCallFinishedHandler);
	        		externalCallFinishedHandler = null;
	            }
	        }
       		// Reached only after an interrupt, so an interrupted check counts as failed.
       		return false;
		}
	}
	
	@Override
    protected void onPostExecute(Boolean verificationResult) {
		Intent purchasedIntent = new Intent(BillingIntents.PURCHASED_SKU);
		purchasedIntent.putExtra(BillingIntents.VERIFICATION_RESULT_EXTRA, verificationResult);
		purchasedIntent.putExtra(BillingIntents.PURCHASE_EXTRA, this.purchase);
		context.sendBroadcast(purchasedIntent);
	}
	
    private class ExternalCallFinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (externalSecurityCheckLock) {
    			hasFinishedExternalCall = true;
    			// A reply without this extra counts as a failed check.
    			verificationResult = intent.getBooleanExtra(BillingIntents.VERIFICATION_RESULT_EXTRA, false);
   				externalSecurityCheckLock.notify();
			}
		}
    }
}
