/*
 * Turns the Facebook permission keys in the compatible login parameters, which are enum ordinals,
 * into Facebook login parameters that list the matching permissions.
 */
package com.ixtefen.gmsdkunity.features;

import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.sdk.android.login.facebook.model.FacebookLoginParams;
import com.ixtefen.sdk.android.login.facebook.model.FacebookPermission;
import com.ixtefen.sdk.android.login.model.LoginParams;

import java.util.ArrayList;
import java.util.List;

public class FacebookLogin {
  public static LoginParams getLoginParams(LoginDelegate.CompatibleLoginParams p) {
    List<FacebookPermission> permissions = new ArrayList<>();
    List<Integer> keys = p.getFacebookPermissions();
    // No requested permissions means every permission is requested
    for (FacebookPermission permission : FacebookPermission.values()) {
      // Only a null key list selects every permission, while an empty list selects none. Keys
      // matching no ordinal are ignored, results follow enum declaration order, and duplicate keys
      // still add a permission once.
      if (keys == null || keys.contains(permission.ordinal())) {
        permissions.add(permission);
      }
    }

    return new FacebookLoginParams(permissions);
  }
}
