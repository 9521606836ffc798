/*
 * Callback contract for events delivered with a type string and payload bean.
 */
package com.melmeza.function.eventlistener.listener;

import com.melmeza.base.bean.Bean;

public interface RhEventListener {

    void onEvent(String type,Bean datas);

}
