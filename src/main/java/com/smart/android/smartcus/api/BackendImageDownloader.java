package com.smart.android.smartcus.api;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.HttpUrl;

/** Universal Image Loader's downloads of http(s) pictures, each address mapped through {@link ApiUtils#toBackend};
 *  UIL still caches them under the address the app gives. */
public class BackendImageDownloader extends BaseImageDownloader {

    public BackendImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        HttpUrl url = HttpUrl.parse(imageUri);
        return super.getStreamFromNetwork(url == null ? imageUri : ApiUtils.toBackend(url).toString(), extra);
    }
}
