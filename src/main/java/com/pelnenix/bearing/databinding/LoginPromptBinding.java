/*
 * Declares the event icon, title, log-in button and not-now button of the login prompt, plus its
 * LoginPromptViewModel slot. inflate builds the binding from the layout through DataBindingUtil.
 * setViewModel is implemented by LoginPromptBindingImpl, which stores the model that getViewModel
 * then returns.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Binding of layout/login_prompt.xml: the prompt to log in when an event opens. */
public abstract class LoginPromptBinding extends ViewDataBinding {
    public final android.widget.ImageView loginPromptEventIcon;
    public final android.widget.Button loginPromptLogin;
    public final android.widget.Button loginPromptNotNow;
    public final android.widget.TextView loginPromptTitle;
    protected com.pelnenix.bearing.client.account.LoginPromptViewModel mViewModel;

    /**
     * Keeps the four views passed in by the implementing class. localFieldCount goes unchanged to
     * ViewDataBinding and is 0 for LoginPromptBindingImpl.
     */
    protected LoginPromptBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, android.widget.ImageView loginPromptEventIcon, android.widget.Button loginPromptLogin, android.widget.Button loginPromptNotNow, android.widget.TextView loginPromptTitle) {
        super(bindingComponent, root, localFieldCount);
        this.loginPromptEventIcon = loginPromptEventIcon;
        this.loginPromptLogin = loginPromptLogin;
        this.loginPromptNotNow = loginPromptNotNow;
        this.loginPromptTitle = loginPromptTitle;
    }

    public static LoginPromptBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, com.pelnenix.bearing.R.layout.login_prompt, root, attachToRoot);
    }

    /**
     * LoginPromptBindingImpl stores the model, marks it dirty and schedules a rebind, so icon and
     * title follow on the next bind.
     */
    public abstract void setViewModel(com.pelnenix.bearing.client.account.LoginPromptViewModel viewModel);

    public com.pelnenix.bearing.client.account.LoginPromptViewModel getViewModel() {
        return mViewModel;
    }
}
