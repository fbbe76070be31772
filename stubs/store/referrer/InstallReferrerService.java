package store.referrer;

import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

/** Stand-in for the Play Store's install-referrer service: answers the referrer it is given. */
public class InstallReferrerService extends IGetInstallReferrerService.Stub {

    private final String referrer;

    public InstallReferrerService(String referrer) {
        this.referrer = referrer;
    }

    /** The client's call (named c in its 2.2) for the referrer details. */
    @Override
    public Bundle c(Bundle request) {
        Bundle answer = new Bundle();
        answer.putString("install_referrer", referrer);
        return answer;
    }
}
