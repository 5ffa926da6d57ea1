// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): the
// answer of an HttpConnect request (a text body or a bitmap, with the SDK's result code).
package com.evmerel.account.oauth.base;

import android.graphics.Bitmap;

public interface HttpResponed {
    void respond(HttpConnect httpConnect, Object tag, int resonCode, String body);

    void respond(HttpConnect httpConnect, Object tag, int resonCode, Bitmap bitmap);
}
