/*
 * Shows the payment options for one fee voucher, whose number arrives in the "VoucherNo" intent
 * extra and is kept in sVoucherNo. onCreate sends a user without an account id or username back to
 * App, tags crash reports with the signed-in user, and closes the screen with a toast when
 * Common.isOffline reports no connection. Each payVia method passes the same voucher number, under
 * the same "VoucherNo" key, to one gateway screen. The download menu item hands a PDF link for the
 * voucher to PdfViewer.
 */
package com.zalmelix.kgs_connect;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class PayOnline extends AppCompatActivity {
    /**
     * Set once in onCreate. It is null when the launching intent had no "VoucherNo" extra, and
     * string concatenation then puts the text "null" into the URLs and file name below.
     */
    protected String sVoucherNo;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_online);

        // Both App fields must be non-empty for this screen to be used; otherwise the App activity
        // is started and this one is finished.
        if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase("")) {
            startActivity(new Intent(getApplicationContext(), App.class));
            finish();
        }

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sVoucherNo = getIntent().getStringExtra("VoucherNo");

        // None of the gateway screens can load without a connection, so the user is told and this
        // screen closes.
        if (Common.isOffline(this)) {
            Toast.makeText(this, "Internet is required to perform this action", Toast.LENGTH_LONG).show();
            finish();
        }
    }
	
	@Override public boolean onCreateOptionsMenu(@NonNull Menu menu) {
		getMenuInflater().inflate(R.menu.download, menu);
		return true;
	}
	
	@Override public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.iDownload) {
            // For voucher V the link is sServer + "download-fee.php?FeeId=V" and the file name is
            // "Fee Voucher - V.pdf". After PdfViewer is started, control falls through to
            // super.onOptionsItemSelected, and its result is returned.
            String sURL = App.sServer + "download-fee.php?FeeId=" + sVoucherNo;
            String sFileName = "Fee Voucher - " + sVoucherNo + ".pdf";

            Intent intent = new Intent(this, PdfViewer.class);
            intent.putExtra("Title", "Fee Voucher");
            intent.putExtra("URL", sURL);
            intent.putExtra("FileName", sFileName);
            startActivity(intent);
        } else if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
	}

    /**
     * The public void (View) signature is the form a layout onClick attribute calls. Every payVia
     * method differs only in its target activity, which reads the voucher number back from the
     * "VoucherNo" extra.
     */
    public void payViaAlpha(View view) {
        Intent intent = new Intent(this, PayViaAlpha.class);
        intent.putExtra("VoucherNo", sVoucherNo);
        startActivity(intent);
    }

    public void payViaBlinq(View view) {
        Intent intent = new Intent(this, PayViaBlinq.class);
        intent.putExtra("VoucherNo", sVoucherNo);
        startActivity(intent);
    }

    public void payViaCard(View view) {
        Intent intent = new Intent(this, PayViaCard.class);
        intent.putExtra("VoucherNo", sVoucherNo);
        startActivity(intent);
    }

    public void payViaJazzCash(View view) {
        Intent intent = new Intent(this, PayViaJazzCash.class);
        intent.putExtra("VoucherNo", sVoucherNo);
        startActivity(intent);
    }

    public void payViaKuickPay(View view) {
        Intent intent = new Intent(this, PayViaKuickPay.class);
        intent.putExtra("VoucherNo", sVoucherNo);
        startActivity(intent);
    }
}
