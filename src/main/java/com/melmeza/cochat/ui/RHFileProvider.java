package com.melmeza.cochat.ui;

import android.support.v4.content.FileProvider;

/**
 * FileProvider subclass used to share app files through content URIs.
 */
public class RHFileProvider extends FileProvider {
}
