/*
 * Posts a single status-bar notification with a custom layout and wires its tap and dismissal to
 * NotificationBroadcastReceiver. A sendNotification call first builds two broadcast
 * PendingIntents, one for tapping and one for clearing. It then chooses a builder by platform
 * level: on 8.0 and above it registers the channel first, because channel notifications need it;
 * below that it uses the compat builder. Both paths post under id 1 through the shared, lazily
 * fetched NotificationManager, and cancelNotification removes that same id.
 */
package com.smart.android.smartcus.modules;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.blankj.utilcode.util.TimeUtils;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.base.NotificationBroadcastReceiver;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PushNotification extends ContextWrapper {
    /**
     * Channel id shared by the channel created in createNotificationChannel and the 8.0+ builder;
     * the two must stay equal or the notification has no channel to post to.
     */
    public static final String id = "channel_8";
    public static final String name="channel_name_8";
    /**
     * Cached system service; read it only through getManager, which fills it on first use.
     */
    private NotificationManager manager;

    public PushNotification(Context base) {
        super(base);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createNotificationChannel() {
        // Registering a channel whose id already exists does not add a second one, so
        // sendNotification can call this on every send.
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(true);
        channel.enableVibration(true);

        getManager().createNotificationChannel(channel); //创建 channel
    }

    /**
     * 获取 NotificationManager 对象
     */
    public NotificationManager getManager() {
        // Every call site goes through here, so the system service is looked up at most once per
        // instance.
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); //manager 从系统服务得到
        }
        return manager;
    }

    /**
     * 8.0及以上 Channel Notification
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getChannelNotification(String Noticontent, String NotiExtcontent, PendingIntent MsgIntent, PendingIntent DisIntent) {
        // 获取 remoteViews
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.top_notification);
        remoteViews.setImageViewResource(R.id.notify_logo, R.mipmap.ic_launcher);  //图标
        remoteViews.setTextViewText(R.id.notify_title, Noticontent); //标题
        remoteViews.setTextViewText(R.id.notify_content, NotiExtcontent); //内容
        // The time is formatted once, when the notification is built, and does not advance
        // afterwards; a send at 14:05 shows "14:05" until the notification is replaced.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.CHINA);
        remoteViews.setTextViewText(R.id.notify_time, TimeUtils.millis2String(System.currentTimeMillis(), sdf)); //利用TimeUtils在通知最右侧添加时间

        // 获取 notification对象
        Notification.Builder builder = new Notification.Builder(getApplicationContext(), id);
        builder.setSmallIcon(R.mipmap.ic_launcher);  //小图标
        // With ongoing set, the user cannot swipe the notification away; it is removed by a tap
        // (auto-cancel) or by cancelNotification.
        builder.setOngoing(true);  //禁止滑动删除
        builder.setAutoCancel(true);
        builder.setSound(RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(), RingtoneManager.TYPE_NOTIFICATION)); //设置自带通知声音
        builder.setContentIntent(MsgIntent);  //通知点击事件
        builder.setDeleteIntent(DisIntent); //单独设置 Notification被清除的监听
        builder.setTicker(Noticontent);  //当通知被创建或修改时，在状态栏上显示的提示信息
        // Only the expanded view uses the custom layout; the collapsed view keeps the system
        // default.
        builder.setCustomBigContentView(remoteViews);  //设置自定义下拉通知view(用 remoteViews)

        return builder;
    }

    /**
     * 7.1及以下 Notification
     */
    public NotificationCompat.Builder getNotification_25(String Noticontent, String NotiExtcontent, PendingIntent MsgIntent, PendingIntent DisIntent) {
        // 获取 remoteViews
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.top_notification);

        remoteViews.setImageViewResource(R.id.notify_logo, R.mipmap.ic_launcher);  //图标
        remoteViews.setTextViewText(R.id.notify_title, Noticontent); //标题
        remoteViews.setTextViewText(R.id.notify_content, NotiExtcontent); //内容
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.CHINA);
        remoteViews.setTextViewText(R.id.notify_time, TimeUtils.millis2String(System.currentTimeMillis(), sdf)); //利用TimeUtils在通知最右侧添加时间

        // 获取 notification对象
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setSmallIcon(R.mipmap.ic_launcher);   //小图标
        builder.setOngoing(true);  //禁止滑动删除
        builder.setAutoCancel(true);
        builder.setSound(RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(), RingtoneManager.TYPE_NOTIFICATION)); //设置铃声
        builder.setContentIntent(MsgIntent);  //通知点击事件
        builder.setDeleteIntent(DisIntent);  //单独设置 Notification被清除的监听
        builder.setTicker(Noticontent);  //当通知被创建或修改时，在状态栏上显示的提示信息
        // This builder is given no channel id, so sendNotification uses it only below 8.0.
        builder.setCustomBigContentView(remoteViews);  //设置自定义下拉通知view

        return builder;
    }

    // 发送通知
    public void sendNotification(String Noticontent, String NotiExtcontent, String action) {
        // The action comes from the caller. The receiver can tell a tap from a dismissal by the
        // action and by the "type" extra, which is 1 here and 0 on the cancel intent.
        final Intent MsgIntent = new Intent(this, NotificationBroadcastReceiver.class);
        MsgIntent.setAction(action);
        MsgIntent.putExtra("type", 1);
        // Both PendingIntents use request code 0 but carry different actions, so the system keeps
        // them apart. FLAG_ONE_SHOT lets each one fire only once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, MsgIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        //通知被清除时的广播
        final Intent disMsgIntent = new Intent(this, NotificationBroadcastReceiver.class);
        disMsgIntent.setAction("notification_cancelled");
        disMsgIntent.putExtra("type", 0);
        PendingIntent disPendingIntent = PendingIntent.getBroadcast(this, 0, disMsgIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // 处理版本8.0及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 步骤一：创建通知渠道
            createNotificationChannel();
            // 步骤二：创建通知栏
            Notification notification = getChannelNotification(Noticontent, NotiExtcontent, pendingIntent, disPendingIntent).build();
            // The fixed id 1 means each send replaces the previous notification rather than
            // stacking a new one.
            getManager().notify(1, notification);
        } else {
            Notification notification = getNotification_25(Noticontent, NotiExtcontent, pendingIntent, disPendingIntent).build();
            getManager().notify(1, notification);
        }
    }

    /**
     * Same flow as the three-argument overload, but the tap intent also carries the given url as
     * an extra for the receiver.
     */
    public void sendNotification(String Noticontent, String NotiExtcontent, String action, String url) {
        final Intent MsgIntent = new Intent(this, NotificationBroadcastReceiver.class);
        MsgIntent.setAction(action);
        MsgIntent.putExtra("type", 1);
        MsgIntent.putExtra("url",url);
        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new extras.
        // Without it, a second send with the same action could still deliver the earlier url.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, MsgIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        //通知被清除时的广播
        final Intent disMsgIntent = new Intent(this, NotificationBroadcastReceiver.class);
        disMsgIntent.setAction("notification_cancelled");
        disMsgIntent.putExtra("type", 0);
        MsgIntent.putExtra("url",url);
        PendingIntent disPendingIntent = PendingIntent.getBroadcast(this, 0, disMsgIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // 处理版本8.0及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 步骤一：创建通知渠道
            createNotificationChannel();
            // 步骤二：创建通知栏
            Notification notification = getChannelNotification(Noticontent, NotiExtcontent, pendingIntent, disPendingIntent).build();
            getManager().notify(1, notification);
        } else {
            Notification notification = getNotification_25(Noticontent, NotiExtcontent, pendingIntent, disPendingIntent).build();
            getManager().notify(1, notification);
        }
    }

    //清除通知
    public void cancelNotification() {
        // Clears only id 1, the id every send path posts under.
        getManager().cancel(1);
    }
}
