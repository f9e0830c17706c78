/*
 * Caches a list row's click area and text views, kept as the row's tag.
 */
package com.code.piano.pressed.adapter;

import android.widget.LinearLayout;
import android.widget.TextView;

class ViewHolder {
    LinearLayout click;
    // 标题
    TextView title;
    // 内容
    TextView context;
    // 日期
    TextView time;

    public ViewHolder() {}
}
