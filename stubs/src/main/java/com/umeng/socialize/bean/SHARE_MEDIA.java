// Stand-in for the Umeng share SDK enum com.umeng.socialize.bean.SHARE_MEDIA (not served on Maven Central).
// The platforms the app names or configures through PlatformConfig.
package com.umeng.socialize.bean;

/**
 * Only five of the real enum's many platforms.
 */
public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    QZONE,
    SINA
}
