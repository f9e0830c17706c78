/*
 * Feeds a RecyclerView with post entries held as string maps, followed by one trailing footer row.
 * Binding fills each post row and wires its like icon. A click on that icon starts a background
 * thread that posts a form through OkHttp, and the asynchronous reply goes to one of two Handlers:
 * one toasts an error, the other writes the new like count and state back into the shared list and
 * requests a payload-only rebind. A long press opens a bottom dialog whose menu can save the post
 * as a .cpc file under tool.ProjectFile, after checking that the path stays inside that folder.
 * The like request and the error toast both use the context stored when view holders are created,
 * so holders must exist before any like is sent.
 */
package com.code.piano.pressed.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.code.piano.pressed.Json.Parent;
import com.code.piano.pressed.R;
import com.code.piano.pressed.animation.slide;
import com.code.piano.pressed.tool;
import com.zmide.debug.tool.GlideCircle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class homeAdapter extends RecyclerView.Adapter<homeAdapter.ViewHolder> {
    /**
     * Backing rows, read by keys such as "nickname", "head", "hot", "uid", "id", "title",
     * "context" and "piano"; adapter positions index straight into this list.
     */
    private ArrayList<Map<String, String>> list_view = new ArrayList<>();
    /**
     * Holds the most recently created holder; onCreateViewHolder overwrites it each time and
     * returns it.
     */
    private ViewHolder viewHolder;
    private Context context;
    /**
     * Both Handlers use the no-argument constructor, so they bind to the Looper of the thread that
     * builds the adapter; building the adapter on the main thread is what lets their toasts and
     * list edits run there.
     */
    Handler error = new ErrorHandler();
    Handler update = new UpdateHandler();

    public homeAdapter() {
        super();
    }



    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Cached for Glide, for the like request's SharedPreferences and for ErrorHandler's
        // toasts; it is refreshed on every holder creation.
        context = parent.getContext();
        // Type 0 is a post row; any other type, here the footer's -1 from getItemViewType,
        // inflates the footer layout.
        if(viewType == 0){
            @SuppressLint("InflateParams") View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list, parent, false);
            viewHolder = new ViewHolder(view, viewType);
        }else {
            @SuppressLint("InflateParams") View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.foot, parent, false);
            viewHolder = new ViewHolder(view, viewType);
        }
        return viewHolder;
    }




    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            holder.like.setText(list_view.get(position).get("hot"));
            // The mark shows as liked when "uid" is present and is not the literal "unlike"; a
            // null value and "unlike" both give li_mark.
            if(list_view.get(position).get("uid")!=null && !"unlike".equals(list_view.get(position).get("uid"))){
                holder.mark.setImageResource(R.drawable.li_marked);
            }else{
                holder.mark.setImageResource(R.drawable.li_mark);
            }
        }
    }



    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The footer position gets no binding, and its holder has none of the post views, so only
        // type 0 may touch them.
        if(getItemViewType(position)==0){
            Map<String, String> currentItem = list_view.get(position);
            // Concatenating with "" turns a missing nickname into the text "null" instead of
            // passing null to setText.
            holder.name.setText(currentItem.get("nickname") + "");
            // equals is called on the "head" value, so every post map needs that key. The literal
            // "default.png" selects the bundled avatar; any other value is loaded as a Glide
            // source and cropped through GlideCircle.
            if(currentItem.get("head").equals("default.png")){
                holder.head.setImageResource(R.drawable.default_head);
            }else{
                Glide.with(context).load(currentItem.get("head")).transform(new GlideCircle(context)).into(holder.head);
            }
            holder.time.setText(currentItem.get("btime"));
            holder.detail.setText(currentItem.get("context"));
            holder.like.setText(currentItem.get("hot"));
            if(currentItem.get("uid")!=null && !"unlike".equals(currentItem.get("uid"))){
                holder.mark.setImageResource(R.drawable.li_marked);
            }else{
                holder.mark.setImageResource(R.drawable.li_mark);
            }
            // The listener keeps the position from this bind, and the like reply is later written
            // back to that same index.
            holder.mark.setOnClickListener(new LikeClickListener(position));
            holder.comment.setText(currentItem.get("post"));
            holder.Title.setText(currentItem.get("title"));
            holder.piano.setText(currentItem.get("piano"));
            holder.post.setOnClickListener(new PostClickListener());
            holder.more.setOnClickListener(new MoreClickListener());
            holder.click.setOnClickListener(new ItemClickListener());
            // A long press opens the import dialog for this row, while a short click on the same
            // view shows the placeholder toast.
            holder.click.setOnLongClickListener(new ItemLongClickListener(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        // Only the last position is the footer. With 3 posts the count is 4, so positions 0 to 2
        // return 0 and position 3 returns -1. The super call's result is discarded.
        return position >= getItemCount() - 1?-1:0;
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer, so an empty list still shows a single footer row.
        return list_view.size() + 1;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void addData(ArrayList<Map<String, String>> list){
        // Appends without notifying, so the caller must call a notify method afterwards for the
        // new rows to appear.
        this.list_view.addAll(list);
    }

    public void changeAll(ArrayList<Map<String, String>> list_view){
        // Keeps the caller's list object rather than copying it, so later edits the caller makes
        // to it are seen here; no notify happens either.
        this.list_view = list_view;
    }

    public void like(String id, int position){
        // Each like starts a new thread; the request itself is then queued on OkHttp's dispatcher,
        // and its callback runs off the main thread.
        new LikeThread(id, position).start();
    }

    /**
     * Resolves the directory implied by tool.ProjectFile and checks whether it is an ancestor of
     * the file's canonical parent. Appending "x" and taking the parent makes a trailing separator
     * matter: "/sdcard/piano/" gives "/sdcard/piano", but "/sdcard/piano" gives "/sdcard". A title
     * like "../a" canonicalises to a parent above the base, no ancestor matches and false is
     * returned. A null parent falls back to the working directory.
     */
    private static boolean isInProjectFolder(File file) throws IOException {
        File baseDir = new File(tool.ProjectFile + "x").getParentFile();
        File base = (baseDir == null ? new File(".") : baseDir).getCanonicalFile();
        // The walk starts from the parent, so the base itself can never be the target file; any
        // subfolder depth below the base still matches.
        for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
            if (f.equals(base)) {
                return true;
            }
        }
        return false;
    }



    class LikeThread extends Thread{
        private SharedPreferences sp;
        private final String id;
        private final int position;

        LikeThread(String id, int position) {
            super();
            this.id = id;
            this.position = position;
        }
        public void run(){
            FormBody.Builder builder = new FormBody.Builder();
            // The token is read from the private "ini" preferences on each run; a missing token is
            // sent as an empty string.
            sp = context.getSharedPreferences("ini", Context.MODE_PRIVATE);
            builder.add("token", sp.getString("token" ,""));
            builder.add("id", id);
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url("https://v.server.example/index.php/index/like").post(builder.build()).build();
            Call call = client.newCall(request);
            // enqueue returns at once, so the thread ends right after queuing; the position
            // travels into the callback so the reply updates the matching row.
            call.enqueue(new LikeRequestCallback(position));
        }

        class LikeRequestCallback implements Callback {
            private int code;
            private final int position;

            LikeRequestCallback(int position) {
                super();
                this.position = position;
                code = -1;
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures and unparsable replies both end here with the same fixed toast,
                // routed through the error Handler because this callback is not on the main
                // thread.
                Message msg = Message.obtain();
                msg.obj = "服务器连接失败";
                error.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read whole as a string. If Parent.read returns null, the reply is
                // treated as a failure and the raw text is wrapped in an IOException, which
                // onFailure does not read.
                String data = response.body().string();
                Parent parent = Parent.read(data);
                if (parent == null) {
                    onFailure(call, new IOException(data));
                    return;
                }
                // Code 0 is success; any other code shows the server's msg text as a toast.
                switch (parent.code) {
                    // what carries the row index and obj carries the reply's data map, from which
                    // UpdateHandler reads "likes" and "result".
                    case 0:
                        // 列表只在主线程改
                        update.obtainMessage(position, parent.data).sendToTarget();
                        break;
                    default:
                        Message msg = Message.obtain();
                        msg.obj = parent.msg;
                        error.sendMessage(msg);
                        break;
                }
            }
        }
    }



    class LikeClickListener implements View.OnClickListener{
        private final int position;
        LikeClickListener(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Sends the row's "id" together with the position captured at bind time.
            like(list_view.get(position).get("id"), position);
        }
    }

    /**
     * The post, more and item-click listeners and ToastClickListener all show the same placeholder
     * toast and keep no state.
     */
    class PostClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            Toast.makeText(view.getContext(), "后续版本开放", Toast.LENGTH_SHORT).show();
        }
    }

    class MoreClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            Toast.makeText(view.getContext(), "后续版本开放", Toast.LENGTH_SHORT).show();
        }
    }
    class ToastClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            Toast.makeText(view.getContext(), "后续版本开放", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up views by type: post rows fill every field except foot, and the footer fills only
     * foot, leaving the rest null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        private TextView name;
        private TextView detail;
        private TextView time;
        private TextView like;
        private TextView comment;
        private TextView Title;
        private TextView piano;
        private ImageView head;
        private ImageView more;
        private ImageView mark;
        private ImageView post;
        private LinearLayout click;
        private TextView foot;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            if(viewType == 0) {
                click = itemView.findViewById(R.id.homeClickable);
                name = itemView.findViewById(R.id.homeName);
                detail = itemView.findViewById(R.id.homeContext);
                time = itemView.findViewById(R.id.homeTime);
                Title = itemView.findViewById(R.id.homelistTitle);
                comment = itemView.findViewById(R.id.homeComment);
                like = itemView.findViewById(R.id.homeLike);
                head = itemView.findViewById(R.id.homeHead);
                more = itemView.findViewById(R.id.homeMore);
                mark = itemView.findViewById(R.id.homeMark);
                post = itemView.findViewById(R.id.homePost);
                piano = itemView.findViewById(R.id.homelistPaino);
            }else{
                foot = itemView.findViewById(R.id.footText);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    class UpdateHandler extends Handler{
        @Override
        public void handleMessage(Message message) {
            // obj must be the data map from the like reply; the cast throws if it is not a Map.
            Map<String, String> data = (Map<String, String>) message.obj;
            // "likes" becomes the displayed count and "result" the like state that the binders
            // test against "unlike"; the "like" payload then routes the rebind to the partial
            // overload.
            list_view.get(message.what).put("hot", data.get("likes"));
            list_view.get(message.what).put("uid", data.get("result"));
            notifyItemChanged(message.what, "like");
            //更新数据
        }
    }


    @SuppressLint("SetTextI18n")
    class ItemLongClickListener implements View.OnLongClickListener{
        private final int position;
        ItemLongClickListener(int position) {
            super();
            this.position = position;
        }

        @Override
        public boolean onLongClick(View view) {
            // Builds a bottom-anchored, full-width, content-height dialog; clearing the background
            // drawable leaves only the layout's own background visible.
            Dialog dialog = new Dialog(view.getContext());
            dialog.setContentView(R.layout.dialog);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(lp);
            TextView name =  dialog.getWindow().findViewById(R.id.dialogName);
            name.setText(list_view.get(position).get("title"));
            dialog.getWindow().setBackgroundDrawable(null);
            // The dialog is shown before its panel's slide animation is started.
            dialog.show();
            slide.slideToUp(dialog.getWindow().findViewById(R.id.dialogLinearLayout1));
            ListView listView = dialog.getWindow().findViewById(R.id.dialogListView1);
            // Menu entries come from R.array.choose3; ItemMenuClickListener acts only on entries
            // equal to "导入" or "取消".
            listView.setAdapter(ArrayAdapter.createFromResource(view.getContext(), R.array.choose3, android.R.layout.simple_list_item_1));
            listView.setOnItemClickListener(new ItemMenuClickListener(position, view, dialog));
            // Returning true consumes the long press, so the view's click listener does not also
            // fire.
            return true;
        }

        class ItemMenuClickListener implements AdapterView.OnItemClickListener{
            private final int position;
            private final View itemView;
            private final Dialog dialog;
            ItemMenuClickListener(int position, View view, Dialog dialog) {
                super();
                this.position = position;
                this.itemView = view;
                this.dialog = dialog;
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int i, long l) {
                String content = adapterView.getItemAtPosition(i).toString();
                if (content.equals("导入")) {
                    // The file name is the post title plus .cpc, placed directly under
                    // tool.ProjectFile; an existing file is never overwritten.
                    File file = new File(tool.ProjectFile + list_view.get(position).get("title") + ".cpc");
                    if (!file.exists()) {
                        try {
                            // A title whose path parts resolve outside the project folder is
                            // rejected before anything is created, which leads to the failure
                            // toast.
                            if (!isInProjectFolder(file)) {
                                throw new IOException("Invalid file name: " + file.getPath());
                            }
                            file.createNewFile();
                            tool.writeFile("/*" + list_view.get(position).get("context") + "*/" + list_view.get(position).get("piano"), tool.ProjectFile + list_view.get(position).get("title") + ".cpc");
                            Toast.makeText(this.itemView.getContext(), "导入成功！", Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(this.itemView.getContext(), "导入失败！", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this.itemView.getContext(), "文件已存在，无法导入！", Toast.LENGTH_SHORT).show();
                    }
                    // The dialog closes after every import outcome; menu entries other than the
                    // two matched strings leave it open.
                    dialog.cancel();
                } else if (content.equals("取消")) {
                    dialog.cancel();
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    class MenuLongClickListener implements View.OnLongClickListener{
        private final int position;
        MenuLongClickListener(int position) {
            super();
            this.position = position;
        }
        @Override
        public boolean onLongClick(View view) {
            Dialog dialog = new Dialog(view.getContext());
            dialog.setContentView(R.layout.dialog);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(lp);
            TextView name =  dialog.getWindow().findViewById(R.id.dialogName);
            name.setText(list_view.get(position).get("title"));
            dialog.getWindow().setBackgroundDrawable(null);
            dialog.show();
            slide.slideToUp(dialog.getWindow().findViewById(R.id.dialogLinearLayout1));
            ListView listView = dialog.getWindow().findViewById(R.id.dialogListView1);
            listView.setAdapter(ArrayAdapter.createFromResource(view.getContext(), R.array.choose3, android.R.layout.simple_list_item_1));
            listView.setOnItemClickListener(new MenuItemClickListener(position, view, dialog));
            return true;
        }

        class MenuItemClickListener implements AdapterView.OnItemClickListener{
            private final int position;
            private final View itemView;
            private final Dialog dialog;
            MenuItemClickListener(int position, View view, Dialog dialog) {
                super();
                this.position = position;
                this.itemView = view;
                this.dialog = dialog;
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int i, long l) {
                String content = adapterView.getItemAtPosition(i).toString();
                if (content.equals("导入")) {
                    File file = new File(tool.ProjectFile + list_view.get(position).get("title") + ".cpc");
                    if (!file.exists()) {
                        try {
                            if (!isInProjectFolder(file)) {
                                throw new IOException("Invalid file name: " + file.getPath());
                            }
                            file.createNewFile();
                            tool.writeFile("/*" + list_view.get(position).get("context") + "*/" + list_view.get(position).get("piano"), tool.ProjectFile + list_view.get(position).get("title") + ".cpc");
                            Toast.makeText(this.itemView.getContext(), "导入成功！", Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(this.itemView.getContext(), "导入失败！", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this.itemView.getContext(), "文件已存在，无法导入！", Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                } else if (content.equals("取消")) {
                    dialog.cancel();
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    class ErrorHandler extends Handler {
        public void handleMessage(Message message) {
            String toast = message.obj.toString();
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Placeholder for a tap on a post row; it shows the same toast as the other placeholders.
     */
    class ItemClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            Toast.makeText(view.getContext(), "后续版本开放", Toast.LENGTH_SHORT).show();
        }
    }

}
