// Stand-in for the external-map helper library (not served here): hands a geo: view intent for the point to whatever
// map app is installed, and tells the user by a Toast when there is none.
package com.cretin.www.externalmaputilslibrary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class OpenExternalMapAppUtils {

    public static void openMapNavi(Activity activity, String longitude, String latitude, String name,
                                   String address, String appName) {
        String point = latitude + "," + longitude;
        String label = name != null ? name : address != null ? address : "";
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + point + "?q=" + point + "(" + Uri.encode(label) + ")"));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, "没有安装地图应用", Toast.LENGTH_SHORT).show();
        }
    }
}
