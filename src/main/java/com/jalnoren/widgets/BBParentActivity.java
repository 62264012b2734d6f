/*
 * Base activity that fixes the setup order in onCreate: content layout, title, then initData,
 * initListener and initView. Subclasses can therefore look up views in all three hooks, and data
 * is loaded before listeners and view setup run. It also sizes views from pixel values taken from
 * a 1080-pixel-wide design, scaled to the real screen width.
 */
package com.jalnoren.widgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 界面基类
 */
public abstract class BBParentActivity extends Activity {

    /**
     * 设计稿宽度（像素）
     */
    private static final float DESIGN_WIDTH = 1080.0F;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout comes first because the init hooks find their views inside it.
        setContentView(getContentLayoutId());
        setTitle(getTitleId());
        initData();
        initListener();
        initView();
    }

    protected abstract int getContentLayoutId();

    protected abstract int getTitleId();

    protected abstract void initData();

    protected abstract void initListener();

    protected abstract void initView();

    protected View findView(int id) {
        return findViewById(id);
    }

    protected void initNormalView(View view, float width, float height, float left, float top) {
        initNormalView(view, width, height, left, top, 0.0F);
    }

    /**
     * 按设计稿像素设置控件大小和边距，并按屏幕宽度缩放
     */
    protected void initNormalView(View view, float width, float height, float left, float top,
                                  float right) {
        // For example, on a 720-pixel-wide screen the scale is about 0.667, so a design width of
        // 300 becomes (int) 200.00002 = 200.
        float scale = getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH;
        // The view must already be attached to a parent that gives it MarginLayoutParams;
        // otherwise the cast throws or params is null.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.width = (int) (width * scale);
        params.height = (int) (height * scale);
        // The bottom margin keeps its current value unscaled. The five-argument overload passes 0
        // for the right margin.
        params.setMargins((int) (left * scale), (int) (top * scale), (int) (right * scale),
                params.bottomMargin);
        view.setLayoutParams(params);
    }

    protected void initTextSize(TextView textView, int size) {
        // setTextSize(int) treats the size as sp, not design pixels, so it is not scaled like the
        // views.
        textView.setTextSize(size);
    }

    protected void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    /**
     * 返回
     */
    public void doback() {
        finish();
    }
}
