/*
 * Receives each capture outcome: saved file path, cancellation, or error message.
 */
package com.zenbevio.camera;

interface ICameraCallback {
    void onSuccess(String filePath);
    void onCancel();
    void onError(String error);
}
