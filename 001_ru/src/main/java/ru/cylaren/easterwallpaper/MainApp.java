/*
 * Application singleton that sets up crash reporting, a main-thread Handler, the payment client
 * and a tracker at startup, then serves as shared state for the screens and the wallpaper.
 * loadTariff rebuilds the payment client and fetches a tariff, which DialogActivity displays and
 * BuyClickListener confirms. onPaymentResult receives the outcome, writes a charge flag to the
 * "Easter" preferences and increments chargeCount. Other classes reach all of this through the
 * static instance, so nothing may use it before onCreate has set it.
 */
package ru.cylaren.easterwallpaper;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.Toast;

import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentCallback;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentResult;
import com.belvaren.sdk.monetization.PaymentStatus;
import com.belvaren.sdk.monetization.errors.PromotionException;

import org.acra.ACRA;

public class MainApp extends Application implements PaymentCallback {

    /**
     * Stays null until a Monetization is constructed in loadTariff. If the constructor throws, the
     * field keeps its previous value.
     */
    public Monetization monetizer = null;
    /**
     * volatile makes each write visible to other threads without locking.
     */
    public volatile int chargeCount = 0;
    public volatile int tapCount = 0;
    /**
     * Because this is null, BuyRunnable takes the tariff-and-dialog path.
     */
    static final String storeUrl = null;

    /**
     * Null until onCreate assigns it.
     */
    public static MainApp instance;

    /**
     * Created in onCreate on the main thread, so every runnable posted through it runs on the UI
     * thread.
     */
    Handler uiHandler;

    /**
     * Holds the result of the last successful fetchPaymentInfo. It is null before any fetch
     * succeeds, after a failed fetch, and after DialogActivity is destroyed.
     */
    public PaymentResult tariff = null;

    static int getPrice() {
        // The same 1000 that DialogActivity falls back to when there is no tariff.
        return 1000;
    }

    @Override
    public final void onPaymentResult(PaymentMethod method, PaymentStatus status, String transactionId) {
        // Only MONEY_CHARGED and CANCELLED are handled; any other status does nothing.
        if (status.equals(PaymentStatus.MONEY_CHARGED)) {
            SharedPreferences.Editor ed = getSharedPreferences("Easter", Context.MODE_PRIVATE).edit();
            // Stores 1001 under "charge". commit writes synchronously and notifies registered
            // listeners, so an open WallpaperSettings reruns updateViews.
            ed.putInt("charge", 1001);
            ed.commit();
            chargeCount++;
            Toast.makeText(this, "You charged!!!", Toast.LENGTH_LONG).show();
            if (tracker != null) {
	            tracker.a("paid", transactionId, method.toString());
            }
        } else if (status.equals(PaymentStatus.CANCELLED)) {
            Toast.makeText(this, "You dont charged:(", Toast.LENGTH_LONG).show();
	        if (tracker != null) {
	            tracker.a("paid false", transactionId, method.toString());
	        }
        }
    }

    // Recreates the payment client and fetches the tariff; silent mode skips the network check and toasts.
    final boolean loadTariff(boolean silent) {
        if (!silent) {
	        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	        // A network that is merely available also counts as connected.
	        boolean isConnected = activeNetwork != null && (activeNetwork.isConnectedOrConnecting() || activeNetwork.isAvailable());

	        if (!isConnected) {
	            Toast.makeText(MainApp.instance, "Internet connection is not present", Toast.LENGTH_SHORT).show();
	            return false;
	        }
        }

        Monetization m = monetizer;
        // Cleared first, so every failure path below returns with tariff null and never leaves an
        // older tariff behind.
        tariff = null;

        try {
            if (m != null) {
                m.initialize(MainApp.instance);
	        }
            // m is switched to the new client so the fetch below uses it.
            monetizer = new Monetization(this, this);
            m = monetizer;
        } catch (PromotionException e) {
            if (!silent)
                Toast.makeText(this, "Your country is not  available", Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            // Both an exception and a null result count as failure, so the method returns true
            // only when a tariff is present.
            tariff = m.fetchPaymentInfo("USD", Integer.valueOf(100), Integer.valueOf(50), Integer.valueOf(100));
        } catch (Exception e) {
            if (!silent)
                Toast.makeText(this, "Cant find tariff", Toast.LENGTH_SHORT).show();
            tariff = null;
            return false;
        }
        if (tariff == null) {
            if (!silent)
                Toast.makeText(this, "Cant find tariff", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public final void countTap() {
        tapCount++;
    }

    // Called by the wallpaper on its game thread when an egg breaks: an analytics event only.
    static void onPrizeOpened() {
        if (instance.tracker != null) {
            instance.tracker.a("prize opened", "", "");
        }
    }

    @Override
    public void onCreate() {
        // ACRA.init runs before super.onCreate so crashes in the rest of startup are reported.
        ACRA.init(this);
		super.onCreate();
        // Must be set before loadTariff, which passes MainApp.instance to initialize and shows its
        // toasts through it.
        instance = this;
        uiHandler = new Handler();
        // Silent mode at startup: there is no network check and no toasts, and a failure only
        // leaves tariff null.
        loadTariff(true);
		tracker = com.google.android.apps.analytics.g.a();
		tracker.d();
		tracker.a("UA-XXXXXXXX-X", this);
	    if (tracker != null) {
		    tracker.a("app create", "", "");
	    }
    }
    
    /**
     * Null until onCreate assigns it; the code in these files checks it for null before each use
     * elsewhere.
     */
    com.google.android.apps.analytics.g tracker;
}
