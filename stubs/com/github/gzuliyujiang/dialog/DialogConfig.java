// Stand-in for the AndroidPicker library's dialog settings (not served by any registry here): the style and colours
// every picker dialog takes when it is made.
package com.github.gzuliyujiang.dialog;

public class DialogConfig {

    static int dialogStyle;
    static DialogColor dialogColor = new DialogColor();

    /** 0: the dialog sits at the bottom of the screen; any other value: in the middle. */
    public static void setDialogStyle(int style) {
        dialogStyle = style;
    }

    public static void setDialogColor(DialogColor color) {
        dialogColor = color;
    }
}
