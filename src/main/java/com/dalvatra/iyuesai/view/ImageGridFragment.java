/*
 * Shows the album grid with a selection counter title and done and back buttons, passing all work
 * to the owning ImageGridActivity. Views are looked up in onActivityCreated; afterwards the
 * activity's focus handler calls initData to attach an adapter. The grid's scroll state is
 * forwarded to the activity, which uses it to put off image loading while scrolling. Done finishes
 * the selection with DONE and back with BACK.
 */
package com.dalvatra.iyuesai.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;

public class ImageGridFragment extends Fragment {
    private static final int LOGLEVEL = 4;
    private static final String TAG = "ImageGridFragment";
    ImageGridActivity mActivity;
    TextView mTitle, mAction;
    GridView mGridView;
    View mLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.image_grid_fragment, container, false);
        return mLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        __initView();
        __initEvent();
    }

    private void __initView() {
        mTitle = (TextView) mLayout.findViewById(R.id.txtTitle);
        // The cast means this fragment works only inside ImageGridActivity.
        mActivity = (ImageGridActivity) getActivity();
        mGridView = (GridView) mLayout.findViewById(R.id.gridImages);
        mAction = (TextView) mLayout.findViewById(R.id.txtAction);
        mAction.setText("完成");
        mAction.setVisibility(View.VISIBLE);
        // Starts from the count the caller passed in, e.g. "3/9" when 3 were already chosen.
        setTitle(mActivity.mSelectedNum, 9);

        mLayout.findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.finishSelect(ImageGridActivity.BACK);
            }
        });
    }

    public void setTitle(int sel, int total) {
        mTitle.setText(String.format("%d/%d", sel, total));
    }

    private void __initEvent() {
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Idle clears the scroll flag, which makes the activity redraw the grid; fling and
                // finger drag both set it.
                switch (scrollState) {
                    // 当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                        mActivity.setScrollState(false);
                        break;
                    }
                    // 正在滚动
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
                        mActivity.setScrollState(true);
                        break;
                    }
                    // 手指拖动
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
                        mActivity.setScrollState(true);
                        break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DONE and BACK go back to the caller as the result code.
                mActivity.finishSelect(ImageGridActivity.DONE);
            }
        });
    }

    /**
     * initData has to run after onActivityCreated, since mGridView is looked up there; each call
     * attaches a newly built adapter.
     */
    void initData() {
        mGridView.setAdapter(mActivity.initAdapter());
    }
}
