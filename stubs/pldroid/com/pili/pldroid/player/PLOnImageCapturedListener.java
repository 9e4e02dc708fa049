/*
 * Stand-in for the PLDroidPlayer library (not served by any registry here): receives a frame
 * captured by PLVideoTextureView.captureImage as JPEG bytes.
 */
package com.pili.pldroid.player;

public interface PLOnImageCapturedListener {
    void onImageCaptured(byte[] data);
}
