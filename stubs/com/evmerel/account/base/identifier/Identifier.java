// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): the
// device-identifier source that InIdentifier implements.
package com.evmerel.account.base.identifier;

import android.content.Context;

public interface Identifier {
    void init(Context context);

    boolean isSupported();

    String getOAID();

    String getVAID();

    String getAAID();
}
