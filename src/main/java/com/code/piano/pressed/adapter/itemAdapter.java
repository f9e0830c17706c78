package com.code.piano.pressed.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.code.piano.pressed.R;

import java.util.ArrayList;

public class itemAdapter extends BaseAdapter {

    private String origin;

    private String Summary;

    private ArrayList<postItem> postList;

    private String pianoCode;

    Context context; //上下文环境

    public itemAdapter(ArrayList<postItem> postList, Context context){
        this.postList = postList;
        this.context = context;
    }
    /*获取列表中项目的数量*/
    @Override
    public int getCount() {
        return postList.size();
    }

    /*返回该位置的序号*/
    @Override
    public Object getItem(int i) {
        return i;
    }

    /*获取条目id*/
    @Override
    public long getItemId(int i) {
        return i;
    }

    /*返回列表项目进行填充的row view*/
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder;
//        首先来判断是否已有缓存的View，如果有就直接从缓存中获取，如果没有才执行相关的过程
        postItem item = postList.get(i); /* 获取该位置的条目 */

        // Recycled rows come back with their ViewHolder in the tag, so findViewById runs only for
        // freshly inflated rows.
        if(view == null){
            view = LayoutInflater.from(context).inflate(R.layout.f1_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.click = view.findViewById(R.id.item_click);
            viewHolder.title = view.findViewById(R.id.item_title);
            viewHolder.context = view.findViewById(R.id.item_context);
            viewHolder.time = view.findViewById(R.id.item_time);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewHolder.click.setBackgroundResource(R.drawable.card);
        }

        //将数据与控件绑定在一起
        viewHolder.title.setText(item.getTitle());


        origin = item.getContext();

        if(origin.startsWith("/*")){
            int stopSymbolIndex = origin.indexOf("*/");
            pianoCode = origin.substring(stopSymbolIndex + 2);
        }else {
            pianoCode = origin;
        }

        viewHolder.context.setText(pianoCode);

        viewHolder.time.setText(item.getTime());


        return view;
    }
}
