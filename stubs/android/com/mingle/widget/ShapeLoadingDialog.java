/*
 * Stand-in for the ShapeLoadingDialog library (com.mingle.shapeloading), which no registry here
 * serves: a plain dialog with a spinner and a line of text.
 */
package com.mingle.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ShapeLoadingDialog extends Dialog {
    private final TextView text;

    public ShapeLoadingDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        text = new TextView(context);
        layout.addView(text);
        setContentView(layout);
        setCancelable(false);
    }

    public void setLoadingText(CharSequence loadingText) {
        text.setText(loadingText);
    }
}
