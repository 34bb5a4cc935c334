// Stand-in for the old WeChat SDK (not served): the content of a shared message.
package com.tencent.mm.sdk.modelmsg;

public interface IMediaObject {
}
