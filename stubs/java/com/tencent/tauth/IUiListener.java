/*
 * Stand-in for the Tencent QQ open SDK's share listener. The app passes null; the stand-in share
 * gets no answer back from QQ, so there are no callbacks.
 */
package com.tencent.tauth;

/**
 * The SDK's interface declares onComplete, onError and onCancel.
 */
public interface IUiListener {
}
