package com.apptimize;

import android.net.Uri;

// The app token given in the start properties, or null
class TokenHolder {
    final String token;

    TokenHolder(ConfigProvider configProvider, String token) {
        this.token = token;
    }

    // The request URL with the token as a query parameter, when there is one
    String appendTo(String url) {
        return token == null ? url : url + "?token=" + Uri.encode(token);
    }
}
