/*
 * Provides a progress dialog with its own layout, no title by default, a transparent window
 * background, and no way to cancel it. setup builds and configures the dialog without showing it,
 * and the layout is set in onCreate when it is first shown. dismiss ignores any exception, so
 * callers can close it safely after the window has gone.
 */
package com.zalmelix.kgs_connect;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

public class ProgressBox extends ProgressDialog {
	
    public ProgressBox(Context context) {
        super(context);
    }

    public static ProgressBox setup(Context context) {
        return setup(context, false);
    }
	
	@Override
	public void dismiss( ) {
		try {
			super.dismiss( );
		} catch (Exception e) {
			// Nothing needs to be done here
		}
    }	
	
    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.progress_box);
	}
	
    public static ProgressBox setup(Context context, boolean showTitle) {

        ProgressBox dialog = new ProgressBox(context);

        // A window feature has to be requested before the content view is set, and that only
        // happens in onCreate when the dialog is first shown.
        if (!showTitle) dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setCanceledOnTouchOutside(false);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setIndeterminate(true);

        dialog.setCancelable(false);

        return dialog;
    }
}
