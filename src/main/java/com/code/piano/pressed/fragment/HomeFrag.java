/*
 * Shows a paged forum list in a RecyclerView with pull-to-refresh, a retry text and scroll
 * loading. Every load goes through refresh(page): a new thread enqueues an OkHttp POST with the
 * page number, and the callback decodes the reply into Child on OkHttp's thread. A success is
 * posted to the UI thread, where page 1 replaces the adapter's rows and later pages append to
 * them. Failures are shown only for page 1. The page counter and the loadingMore flag are shared
 * between the UI and network threads, and loadingMore keeps scroll loads to one at a time.
 */
package com.code.piano.pressed.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.code.piano.pressed.Json.Child;
import com.code.piano.pressed.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HomeFrag extends Fragment {

    private RecyclerView listView;

    private TextView refreshText;

    private ProgressBar loading;

    private SwipeRefreshLayout swipe;

    private homeAdapter msgAdapter;

    private LinearLayoutManager mLayoutManager;

    /**
     * Page number for scroll loading: the last page asked for. refresh(++page) asks for the next
     * one, so after a reset to 1 the first scroll load asks for page 2.
     */
    private int page;

    /** Whether a scroll load is on its way; no other starts until it answers. */
    private volatile boolean loadingMore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home, container, false);
        listView = view.findViewById(R.id.home_list);
        refreshText = view.findViewById(R.id.homeRefreshText);
        loading = view.findViewById(R.id.homeProgressBar);
        swipe = view.findViewById(R.id.homeSwipeRefreshLayout);

        msgAdapter = new homeAdapter();
        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        listView.setLayoutManager(mLayoutManager);
        listView.setOnScrollListener(new LoadMoreScrollListener());

        initSwipe();

        page = 1;
        refresh(1);

        return view;
    }

    /**
     * 初始化下拉刷新功能
     */
    private void initSwipe() {
        swipe.setColorSchemeResources(R.color.blue, R.color.pink, R.color.violet);
        // Pulling down and tapping the error text both restart the list from page 1.
        swipe.setOnRefreshListener(new RefreshListener());
        refreshText.setOnClickListener(new RetryClickListener());
    }

    /**
     * 显示加载界面
     */
    private void loading() {
        // Starts the request before switching to the spinner. The reply reaches the UI through
        // runOnUiThread from another thread, which posts it, so it cannot run until this method
        // has returned and the spinner is showing.
        page = 1;
        refresh(1);
        refreshText.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * 页面刷新函数
     */
    public void refresh(int pageNumber) {
        // Each call starts a fresh thread. The thread only builds and enqueues the request, so the
        // network wait happens on OkHttp's dispatcher, not on this thread.
        Thread pageLoadThread = new PageLoadThread(pageNumber);
        pageLoadThread.start();
    }

    /**
     * 错误提示函数
     */
    public void error(String message) {
        // Called from the network thread; getActivity() is null once the fragment is detached,
        // and then nothing is shown.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new ErrorDisplayTask(message));
        }
    }

    /**
     * 显示正常界面
     */
    private void normal() {
        refreshText.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
    }

    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            // Acts only while the swipe spinner is showing; PageUpdateTask or ErrorDisplayTask
            // hides the spinner again.
            if (swipe.isRefreshing()) {
                page = 1;
                refresh(1);
            }
        }

    }

    class RetryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            loading();
        }

    }

    class ErrorDisplayTask implements Runnable {
        private final String message;

        @Override
        public void run() {
            swipe.setRefreshing(false);
            refreshText.setVisibility(View.VISIBLE);
            // Every message except the empty-list text gets the retry suffix, so 服务器连接失败 becomes
            // 服务器连接失败，点我重试; tapping the text then runs loading().
            if (!message.equals("空空如也")) {
                refreshText.setText(message + "，点我重试");
            } else {
                refreshText.setText(message);
            }
            listView.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
        }

        ErrorDisplayTask(String message) {
            this.message = message;
        }

    }

    class PageLoadThread extends Thread {
        private final int pageNumber;
        private SharedPreferences sp;

        @Override
        public void run() {
            FormBody.Builder formBuilder = new FormBody.Builder();

            // The page goes as a form field: pageNumber 3 sends page=3 in the POST body.
            formBuilder.add("page", pageNumber + "");
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("http://api.example/index.php/index/forum")
                    .post(formBuilder.build())
                    .build();
            Call call = client.newCall(request);
            // enqueue returns at once and the callback runs on an OkHttp thread, so every UI
            // change below is routed through runOnUiThread.
            call.enqueue(new PageResponseCallback(pageNumber));
        }

        PageLoadThread(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        class PageResponseCallback implements Callback {
            private final int pageNumber;
            private int code;

            @Override
            public void onFailure(Call call, IOException e) {
                // A failed scroll load only frees loadingMore and leaves the shown rows as they
                // are. A failed first page replaces the list with the error text.
                if (pageNumber > 1) {
                    loadingMore = false;
                }
                if (pageNumber == 1) {
                    error("服务器连接失败");
                }

            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once into a string. That string is both parsed and, when
                // parsing gives nothing, wrapped in the IOException passed to onFailure.
                String jsonString = response.body().string();
                Gson gson = new Gson();
                Child result;
                try {
                    result = gson.fromJson(jsonString, Child.class);
                } catch (JsonParseException e) {
                    result = null;
                }
                // An empty or non-JSON body, such as an error page, counts as a failed connection.
                if (result == null) {
                    onFailure(call, new IOException(jsonString));
                    return;
                }
                // Cleared before the code check, so a scroll load that answers with a non-zero
                // code still lets the next scroll load start.
                if (pageNumber > 1) {
                    loadingMore = false;
                }
                // Read once here; null means the fragment is detached, and a successful page is
                // then dropped.
                FragmentActivity activity = getActivity();
                switch (result.code) {
                    case 0:
                        if (activity != null) {
                            activity.runOnUiThread(new PageUpdateTask(pageNumber, result));
                        }
                        break;
                    default:
                        // A non-zero code on a later page is ignored, just like a connection
                        // failure on one.
                        if (pageNumber == 1) {
                            error(result.msg);
                        }
                        break;
                }
            }

            PageResponseCallback(int pageNumber) {
                this.pageNumber = pageNumber;
                code = -1;
            }

            class PageUpdateTask implements Runnable {
                private final int pageNumber;
                private final Child result;

                @Override
                public void run() {
                    // Switches from the spinner or error text to the list before the rows change.
                    normal();
                    swipe.setRefreshing(false);
                    if (pageNumber == 1) {
                        // Page 1 from any source (first load, pull or retry) goes to changeAll;
                        // only scroll loads, page 2 and on, go to addData.
                        msgAdapter.changeAll(result.data);
                    } else {
                        msgAdapter.addData(result.data);
                    }
                    // The last fully visible row. Its top edge is kept so the row stays in place
                    // after the adapter is set again.
                    int lastShownPosition = mLayoutManager.findLastCompletelyVisibleItemPosition();
                    if (lastShownPosition != RecyclerView.NO_POSITION) {
                        View lastShownView = mLayoutManager.findViewByPosition(lastShownPosition);
                        int offset = lastShownView.getTop();
                        // scrollToPositionWithOffset after setting the adapter puts the saved row
                        // back. For example, row 12 whose top was at 300 px is laid out with its
                        // top 300 px below the list's start edge again.
                        listView.setAdapter(msgAdapter);
                        mLayoutManager.scrollToPositionWithOffset(lastShownPosition, offset);
                    } else {
                        // NO_POSITION, as with an empty list, leaves no row to keep, so the
                        // adapter is only set.
                        listView.setAdapter(msgAdapter);
                    }
                }

                PageUpdateTask(int pageNumber, Child result) {
                    this.pageNumber = pageNumber;
                    this.result = result;
                }
            }
        }


    }

    class LoadMoreScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // Only a LinearLayoutManager can report its last visible row here; any other manager
            // never triggers a scroll load.
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                // Loads the next page when the last visible row is within 4 of the end. With 20
                // items, that is position 16 or later, checked on every scroll-state change
                // while no other scroll load is on its way.
                if (!loadingMore && lastVisibleItemPosition >= msgAdapter.getItemCount() - 4) {
                    // Set before the request starts, so a second scroll-state change during the
                    // request cannot send a duplicate. The callbacks clear it for any page above
                    // 1.
                    loadingMore = true;
                    refresh(++page);
                }
            }
        }

    }

}
