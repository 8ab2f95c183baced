// Stand-in for Google Mobile Ads' ResponseInfo: the response id and the adapter responses.
package com.google.android.gms.ads;

import java.util.List;

public final class ResponseInfo {
    private final String responseId;
    private final List<AdapterResponseInfo> adapterResponses;

    public ResponseInfo(String responseId, List<AdapterResponseInfo> adapterResponses) {
        this.responseId = responseId;
        this.adapterResponses = adapterResponses;
    }

    public String getResponseId() {
        return responseId;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return adapterResponses;
    }
}
