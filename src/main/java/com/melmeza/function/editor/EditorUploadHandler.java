/*
 * Upload callback that adds an onStart hook to ShortConnHandler.
 */
package com.melmeza.function.editor;

import com.melmeza.base.http.ShortConnHandler;

public interface EditorUploadHandler extends ShortConnHandler {
    void onStart();
}
