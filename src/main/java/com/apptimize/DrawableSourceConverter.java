package com.apptimize;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;

// A drawable change's value: in JSON the URL of an image, as a value the drawable source of the bitmap that the page
// host downloaded from it.
class DrawableSourceConverter implements Converter<String, DrawableSource> {
    private final PageHost pageHost;

    DrawableSourceConverter(PageHost pageHost) {
        this.pageHost = pageHost;
    }

    @Override
    public String toJson(DrawableSource value) {
        return value.getKey();
    }

    @Override
    public DrawableSource fromJson(String url) throws JSONException {
        byte[] data;
        try {
            data = pageHost.cache.get(new URI(url));
        } catch (URISyntaxException e) {
            data = null;
        }
        if (data == null) {
            throw new JSONException("No image stored for " + url);
        }
        return DrawableVisitors.wrap(new BitmapDrawable(pageHost.getResources(),
                BitmapFactory.decodeByteArray(data, 0, data.length)));
    }

    @Override
    public Class<String> getJsonType() {
        return String.class;
    }

    @Override
    public Class<DrawableSource> getPropertyType() {
        return DrawableSource.class;
    }
}
