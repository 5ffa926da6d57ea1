// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): the
// outcome of a BaseRequest.
package com.evmerel.account.oauth.base;

public interface IRequestListener {
    void onRequestFailed();

    void onRequestSuccess();
}
