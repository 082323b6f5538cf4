/*
 * Shows a payment gateway page for one voucher inside a WebView, with a progress box covering the
 * screen while pages load. onCreate guards against a missing login, tags crash reports, and reads
 * the voucher number from the "VoucherNo" extra that PayOnline sends. It then configures the
 * WebView and loads a page whose path is built from the Common.md5 result for that number. The
 * WebViewClient shows pbWorking on each page start and dismisses it when the page finishes. On a
 * load error it shows a toast and closes the screen.
 */
package com.zalmelix.kgs_connect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class PayViaAlpha extends AppCompatActivity {
    /**
     * Created in onCreate before the WebView client is attached, so every callback below finds it
     * set.
     */
    protected ProgressBox pbWorking;
    protected String sVoucherNo;

    public WebView paymentWebView;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_via_alpha);

        // The return stops the rest of onCreate, so no WebView or progress box is set up for a
        // logged-out user.
        if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase("")) {
            startActivity(new Intent(getApplicationContext(), App.class));
            finish();
            return;
        }

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Pay via Alpha");

        sVoucherNo = getIntent().getStringExtra("VoucherNo");

        pbWorking = ProgressBox.setup(this);
        // Shown at once so the screen stays covered until the first page finishes loading.
        pbWorking.show();

        paymentWebView = findViewById(R.id.wvPayments);

        WebSettings webSettings = paymentWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLightTouchEnabled(true);
        // With LOAD_NO_CACHE, every load goes to the network instead of reusing stored responses.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // String.replace removes every "parents/" from the server base, then pay/, the Common.md5
        // result for the voucher and a trailing slash are appended. A base without "parents/" is
        // used unchanged. PayViaCard and PayViaJazzCash build this same URL.
        paymentWebView.loadUrl(App.sServer.replace("parents/", "") + "pay/" + Common.md5(sVoucherNo) + "/");
        paymentWebView.clearCache(true);
        paymentWebView.clearHistory();
        paymentWebView.setVerticalScrollBarEnabled(false);
        paymentWebView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // Dismisses the box only while it is showing, because several page loads, such as
                // redirects, can finish one after another.
                if (PayViaAlpha.this.pbWorking != null && PayViaAlpha.this.pbWorking.isShowing())
                    PayViaAlpha.this.pbWorking.dismiss();

                super.onPageFinished(view, url);
            }
            
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

				// Runs for every page start, including navigations inside the gateway, so the box
				// comes back between pages.
				PayViaAlpha.this.pbWorking.show();
            }
            
            @Override public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				
                if (PayViaAlpha.this.pbWorking != null && PayViaAlpha.this.pbWorking.isShowing())
                    PayViaAlpha.this.pbWorking.dismiss();
				
                // Every error reported through this callback ends the payment screen and returns
                // to the screen that launched it.
                Toast.makeText(getBaseContext(), "Failed to connect with the Payment Gateway.", Toast.LENGTH_LONG).show();
                finish();
			}
        });
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's up arrow acts like Back; returning true marks the item as handled.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
