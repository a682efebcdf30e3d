package com.umeng.socialize.bean;

/** Stand-in for Umeng social's SHARE_MEDIA: the platforms the app signs in with. */
public enum SHARE_MEDIA {
    SINA, QQ
}
