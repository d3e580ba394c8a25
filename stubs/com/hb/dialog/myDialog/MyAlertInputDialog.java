// Stand-in for the hb BaseDialog library's MyAlertInputDialog (not served by any registry here): MyAlertDialog with an
// edit field in place of the message. Its buttons only run their listeners: the callers check getResult() and
// close the dialog themselves (it stays open while the input is refused).
package com.hb.dialog.myDialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

public class MyAlertInputDialog extends MyAlertDialog {

    private final EditText edit;

    public MyAlertInputDialog(Context context) {
        super(context);
        closeOnClick = false;
        edit = new EditText(context);
        edit.setSingleLine(true);
        content.addView(edit, 2);
    }

    @Override
    public MyAlertInputDialog builder() {
        return this;
    }

    @Override
    public MyAlertInputDialog setTitle(String text) {
        super.setTitle(text);
        return this;
    }

    /** The hint shown in the empty edit field (callers pass what is to be typed, e.g. a room name). */
    public MyAlertInputDialog setEditText(String hint) {
        edit.setHint(hint);
        return this;
    }

    @Override
    public MyAlertInputDialog setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    @Override
    public MyAlertInputDialog setPositiveButton(String text, View.OnClickListener listener) {
        super.setPositiveButton(text, listener);
        return this;
    }

    @Override
    public MyAlertInputDialog setNegativeButton(String text, View.OnClickListener listener) {
        super.setNegativeButton(text, listener);
        return this;
    }

    /** The text typed in the edit field. */
    public String getResult() {
        return edit.getText().toString();
    }
}
