// Stand-in for the yjing image edit library (SaveImageTaskInte): told when the edited image has been written.
package com.yjing.imageeditlibrary.editimage;

/**
 * result is true when the image was saved to the output path.
 */
public interface SaveImageTaskInte {

    void completed(Boolean result);
}
