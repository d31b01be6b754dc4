/*
 * Lets a caller learn whether an export succeeded and which file it produced.
 */
package com.ixtefen.android.vodka.opus;

import java.io.File;

/**
 * 导出回调接口
 */
public interface ExportCallback {
    void onExportComplete(boolean success, File outputFile);
}
