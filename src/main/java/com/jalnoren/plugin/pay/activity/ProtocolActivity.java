/*
 * Agreement screen that only supplies its layout and title to BBParentActivity's onCreate. The
 * three init hooks do nothing, so the layout's own content is shown unchanged.
 */
package com.jalnoren.plugin.pay.activity;

import com.jalnoren.plugin.pay.R;
import com.jalnoren.widgets.BBParentActivity;

/**
 * 服务协议界面
 */
public class ProtocolActivity extends BBParentActivity {

    @Override
    protected int getContentLayoutId() {
        return R.layout.act_protocol;
    }

    @Override
    protected int getTitleId() {
        return R.string.title_protocol;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initView() {
    }
}
