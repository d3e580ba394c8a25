/*
 * The camera is opened only once the preview surface exists (surfaceCreated) and is released when
 * the surface goes (surfaceDestroyed), so takePicture can shoot only between those two calls. A
 * failure to find or open a back camera shows a toast and finishes the screen through MyApp. The
 * JPEG callback writes the bytes to the cache directory and then returns the path.
 */
package com.smart.android.smartcus;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.base.BaseActivity;
import com.smart.android.smartcus.modules.ToastUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Previews the back camera and takes one picture; the result carries the JPEG file's path in the
 * "ImagePath" extra (its EXIF orientation tells how to turn it). The caller holds the camera
 * permission.
 */
@SuppressWarnings("deprecation")
public class CameraPreviewActivity extends BaseActivity implements SurfaceHolder.Callback {
    /**
     * Non-null only from a successful open in surfaceCreated until surfaceDestroyed; takePicture
     * and surfaceDestroyed both check it.
     */
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);
        setTitle("拍照");
        showBackwardView("返回", true);

        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        surfaceView.getHolder().addCallback(this);

        findViewById(R.id.btn_take).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                takePicture();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Takes the first back-facing camera. Because of the break, info still holds that
            // camera's data when the loop ends; with no back camera, camera stays null.
            for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    camera = Camera.open(id);
                    break;
                }
            }
            if (camera == null) {
                ToastUtility.showShort("没有可用的相机");
                MyApp.getInstance().finishActivity(this);
                return;
            }
            // The screen is upright: turn the preview and the picture by the sensor's angle.
            camera.setDisplayOrientation(info.orientation);
            Camera.Parameters parameters = camera.getParameters();
            // setRotation applies the same sensor angle to the saved JPEG that
            // setDisplayOrientation applies to the preview.
            parameters.setRotation(info.orientation);
            camera.setParameters(parameters);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            ToastUtility.showShort("打开相机失败");
            MyApp.getInstance().finishActivity(this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // Preview is stopped before release, and the field is cleared so a late tap on the
            // button does nothing.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void takePicture() {
        if (camera == null) {
            return;
        }
        camera.takePicture(null, null, (data, cam) -> {
            File file = new File(getCacheDir(), "SmartCusCamera" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                ToastUtility.showShort("保存照片失败");
                // The preview stops once a picture is taken, so after a failed save it is
                // restarted to let the user try again.
                cam.startPreview();
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("ImagePath", file.getAbsolutePath());
            setResult(RESULT_OK, intent);
            MyApp.getInstance().finishActivity(CameraPreviewActivity.this);
        });
    }
}
