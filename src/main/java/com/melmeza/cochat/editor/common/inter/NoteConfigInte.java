/*
 * Declares the hooks a note editor must provide: storage path, title, initial content, extra
 * intent handling and handling of a base Bean.
 */
package com.melmeza.cochat.editor.common.inter;

import com.melmeza.base.bean.Bean;

/**
 *
 * 配置笔记的存储路径，以及一些在父类不方便处理的逻辑 、以及同步笔记标题。
 */

public interface NoteConfigInte {
    String setEditorPath();
    String setEditorTitle();
    void initEditorContent();
    void handleOtherIntent();
    void handlerEditorBaseBean(Bean other);
}
