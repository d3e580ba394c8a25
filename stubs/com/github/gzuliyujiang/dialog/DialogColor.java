// Stand-in for the AndroidPicker library's dialog colours (not served by any registry here): the text colours of
// the cancel and OK buttons of the pickers.
package com.github.gzuliyujiang.dialog;

public class DialogColor {

    int cancelTextColor = 0xFF666666;
    int okTextColor = 0xFF0099CC;

    public DialogColor cancelTextColor(int color) {
        cancelTextColor = color;
        return this;
    }

    public DialogColor okTextColor(int color) {
        okTextColor = color;
        return this;
    }
}
