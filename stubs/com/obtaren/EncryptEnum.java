// Stand-in for the analytics SDK (com.obtaren), which no registry serves: only the members the project calls.
package com.obtaren;

public enum EncryptEnum {
    AES_CBC
}
