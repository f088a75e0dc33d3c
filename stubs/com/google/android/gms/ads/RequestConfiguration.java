// Stand-in for Google Mobile Ads' RequestConfiguration: an empty settings object.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {

    private RequestConfiguration() {
    }

    public static class Builder {

        public Builder() {
        }

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
