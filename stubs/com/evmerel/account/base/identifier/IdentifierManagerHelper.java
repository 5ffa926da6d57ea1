// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): the
// holder of the SDK's device-identifier source; init reads the identifiers once through
// InIdentifier (the tree's implementation of Identifier).
package com.evmerel.account.base.identifier;

import android.content.Context;

public class IdentifierManagerHelper {
    private static final IdentifierManagerHelper INSTANCE = new IdentifierManagerHelper();
    private final Identifier identifier = new InIdentifier();

    public static IdentifierManagerHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        identifier.init(context);
    }
}
