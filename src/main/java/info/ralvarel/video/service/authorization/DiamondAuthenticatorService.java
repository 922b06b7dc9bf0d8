/*
 * Service whose onBind creates a new DiamondAuthenticator on this context for each bind and
 * returns that authenticator's binder.
 */
package info.ralvarel.video.service.authorization;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DiamondAuthenticatorService extends Service {
    private static DiamondAuthenticator sDiamondAuthenticator = null;

    @Override
    public IBinder onBind(Intent intent) {
        DiamondAuthenticator authenticator = new DiamondAuthenticator(this);
        return authenticator.getIBinder();
    }

}
