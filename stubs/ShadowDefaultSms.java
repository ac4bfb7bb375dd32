/*
 * Part of the host's stand-in: on a phone, Telephony.Sms.getDefaultSmsPackage answers the holder
 * of the SMS role. Robolectric 4.18.1 can't answer it that way, so this shadow asks RoleManager,
 * whose holders Robolectric's ShadowRoleManager keeps. Register it with @Config(shadows = ...).
 */
package stubs;

import android.app.role.RoleManager;
import android.content.Context;
import android.provider.Telephony;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Telephony.Sms.class)
public class ShadowDefaultSms {
    @Implementation
    protected static String getDefaultSmsPackage(Context context) {
        List<String> holders = context.getSystemService(RoleManager.class).getRoleHolders(RoleManager.ROLE_SMS);
        return holders.isEmpty() ? null : holders.get(0);
    }
}
