package com.apptimize;

// The app token given in the start properties, or null
class TokenHolder {
    final ConfigProvider configProvider;
    final String token;

    TokenHolder(ConfigProvider configProvider, String token) {
        this.configProvider = configProvider;
        this.token = token;
    }
}
