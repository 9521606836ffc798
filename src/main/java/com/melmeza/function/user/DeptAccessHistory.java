/*
 * Public mutable holder grouping a department Bean, its OutBean data, a position and a query flag.
 */
package com.melmeza.function.user;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;

public class DeptAccessHistory {
    public Bean dept;
    public OutBean data;
    public int position =0;
    public boolean isQuery = false;
}
