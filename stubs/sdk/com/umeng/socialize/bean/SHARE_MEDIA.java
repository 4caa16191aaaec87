// Plain stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves.
// Written from the app's callers: only the platforms the app shares to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ,
    QZONE,
    SINA,
    WEIXIN,
    WEIXIN_CIRCLE
}
