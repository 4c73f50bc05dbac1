/*
 * Screen for composing a post with optional photo. onCreate builds the view model first, because
 * the data binding and the text watcher both refer to it. It then sets the layout through data
 * binding, the toolbar, and the edit box watcher. The photo fragment reports its view model
 * through onStateChanged. Permission results are forwarded to a PermissionManager that is created
 * lazily.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.widget.EditText;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.util.SimpleTextWatcher;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.databinding.SocialPostActivityBinding;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.analytics.TrackedParameterType;

public class SocialPostActivity extends BaseToolbarActivity
        implements SocialPostPhotoFragment.StateListener, ManagedPermissionActivity {

    private SocialPostActivityViewModel viewModel;
    private PermissionManager permissionsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViewModel must run first, or the binding and the watcher would receive a null view
        // model.
        initViewModel();
        initDataBinding();
        initToolbar();
        initEditText();
    }

    private void initEditText() {
        final EditText editText = (EditText) findViewById(R.id.social_post_edit_box);
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String text) {
                viewModel.setText(text);
            }
        });
    }

    private void initToolbar() {
        initActionBar();
        setTitle(R.string.universal_post);
        showCancelButton();
    }

    private void initDataBinding() {
        // The content view comes from data binding here rather than from specifyContentViewId.
        final SocialPostActivityBinding binding = DataBindingUtil.setContentView(this, R.layout.social_post_activity);
        binding.setViewModel(viewModel);
    }

    @Override
    public PermissionManager getPermissionManager() {
        // Created on first use and then reused, so the same manager receives both the requests and
        // the results.
        if (permissionsManager == null) {
            permissionsManager = new PermissionManager(this);
        }
        return permissionsManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected int specifyContentViewId() { return -1; }

    @Override
    public void onStateChanged(SocialPostPhotoFragmentViewModel photoFragmentViewModel) {
        viewModel.setFragmentViewModel(photoFragmentViewModel);
    }

    private void initViewModel() {
        // The edit box starts with the event's hashtags, so the remaining character count begins
        // reduced by their length.
        String hashtags = EventSetting.settingValueForName("hashtags");
        // The analytics context arrives as an extra keyed by the enum's string form, and it may be
        // null.
        String metricsContext = getIntent().getStringExtra(TrackedParameterType.ACTION_CONTEXT.toString());
        viewModel = new SocialPostActivityViewModel(
                getResources().getInteger(R.integer.social_sharing_comment_char_limit), metricsContext);
        viewModel.setText(hashtags);
        // The target table and oid may be absent, in which case the shared item carries nulls.
        viewModel.setEntityTableName(getIntent().getStringExtra("entity_table_name"));
        viewModel.setEntityOid(getIntent().getStringExtra("entity_oid"));
    }
}
