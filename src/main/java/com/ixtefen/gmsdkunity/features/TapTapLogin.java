/*
 * Builds TapTap login parameters from Unity's integer scope codes. Each code is mapped through the
 * converter enum to the name of a static String constant, and that constant's value is read by
 * reflection from the scope class. The collected list goes to the params class's List constructor,
 * which is also reached by reflection. A failed lookup is logged and skipped rather than stopping
 * the build.
 */
package com.ixtefen.gmsdkunity.features;

import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.gmsdkunity.utils.ReflectUtil;
import com.ixtefen.sdk.android.login.model.LoginParams;

import java.util.ArrayList;
import java.util.List;

public class TapTapLogin {
    private static final String CLASS_SCOPE =
            "com.ixtefen.sdk.android.login.taptap.model.TapTapLoginScope";
    private static final String CLASS_PARAMS =
            "com.ixtefen.sdk.android.login.taptap.model.TaptapLoginParams";

    private static final Class<?> sScopeClass = ReflectUtil.findClass(CLASS_SCOPE);

    public static LoginParams getLoginParams(LoginDelegate.CompatibleLoginParams params) {
        List<String> list = new ArrayList<>();
        if (params.scopes != null) {
            for (Integer scope : params.scopes) {
                // Codes are enum ordinals: 0 is basic info, 1 public profile, 2 user friends, 3
                // email. Null, negative or too-large codes are dropped silently, and a repeated
                // code adds its scope twice. A non-null but empty collection yields an empty list,
                // not the defaults.
                if (scope != null && scope >= 0 && scope < TapTapLoginScopeConverter.values().length) {
                    switch (TapTapLoginScopeConverter.values()[scope]) {
                        case ScopeBasicInfo:
                            addScope(list, "SCOPE_BASIC_INFO");
                            break;
                        case ScopePublicProfile:
                            addScope(list, "SCOPE_PUBLIC_PROFILE");
                            break;
                        case ScopeUserFriends:
                            addScope(list, "SCOPE_USER_FRIENDS");
                            break;
                        case ScopeEmail:
                            addScope(list, "SCOPE_EMAIL");
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            // Only a null scopes field gets the default of basic info plus public profile.
            addScope(list, "SCOPE_BASIC_INFO");
            addScope(list, "SCOPE_PUBLIC_PROFILE");
        }
        // When the constructed object is missing or not a LoginParams, the failure is logged and
        // null is returned.
        Object instance = ReflectUtil.newInstance(CLASS_PARAMS, new Class[]{List.class}, new Object[]{list});
        if (instance instanceof LoginParams) {
            return (LoginParams) instance;
        }
        SdkUnity.log("TapTapLogin create params fail");
        return null;
    }

    /**
     * constant must name a static field of the scope class; a missing field or a non-String value
     * is logged and nothing is added.
     */
    private static void addScope(List<String> list, String constant) {
        Object value = ReflectUtil.getStaticField(sScopeClass, constant);
        if (value instanceof String) {
            list.add((String) value);
        } else {
            SdkUnity.log("TapTapLogin addScope fail: " + constant);
        }
    }

    /**
     * Declaration order defines the integer codes read above, so reordering or inserting entries
     * changes what each code means.
     */
    public enum TapTapLoginScopeConverter {
        ScopeBasicInfo,
        ScopePublicProfile,
        ScopeUserFriends,
        ScopeEmail,
    }
}
