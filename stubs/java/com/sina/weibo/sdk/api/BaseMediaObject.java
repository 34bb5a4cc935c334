// Stand-in for the Sina Weibo SDK (not served): the content of a Weibo message.
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
}
