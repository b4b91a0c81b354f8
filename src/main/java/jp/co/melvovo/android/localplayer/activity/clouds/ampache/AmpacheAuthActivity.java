package jp.co.melvovo.android.localplayer.activity.clouds.ampache;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.activity.BaseActivity;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheService;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * Sign-in form of the Ampache account: server URL (with the URLs used before), user, password,
 * API path and page size. The values are saved only after the server accepted them.
 */
public class AmpacheAuthActivity extends BaseActivity {
    static final String logTag = AmpacheAuthActivity.class.getSimpleName();

    AmpacheService service;
    AutoCompleteTextView editServerUrl;
    EditText editUser;
    EditText editPassword;
    EditText editApiPath;
    EditText editLimit;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_ampache_auth;
    }

    @Override
    public void initView() {
        setSupportActionBar(toolbar);
        setTitle(R.string.label_ampache);
        service = ((MyApplication) getApplication()).getAmpacheService();

        editServerUrl = (AutoCompleteTextView) findViewById(R.id.editServerUrl);
        editUser = (EditText) findViewById(R.id.editUser);
        editPassword = (EditText) findViewById(R.id.editPassword);
        editApiPath = (EditText) findViewById(R.id.editApiPath);
        editLimit = (EditText) findViewById(R.id.editLimit);

        editServerUrl.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                service.getServerUrls(service.getServerId())));
        editServerUrl.setText(service.getServerUrl());
        editUser.setText(service.getUserId());
        editPassword.setText(service.getPassword());
        editApiPath.setText(service.getApiPath());
        editLimit.setText(String.valueOf(service.getLimit()));

        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    void signIn() {
        final String serverUrl = editServerUrl.getText().toString().trim();
        final String user = editUser.getText().toString();
        final String password = editPassword.getText().toString();
        final String apiPath = editApiPath.getText().toString().trim();
        final int limit = MiscUtils.toInt(editLimit.getText().toString().trim());
        service.authenticate(serverUrl, apiPath, user, password, new AmpacheService.AmpacheCallback() {
            @Override
            public void onSuccess() {
                service.setServerUrl(serverUrl);
                service.setUserId(user);
                service.setPassword(password);
                service.setApiPath(apiPath);
                if (limit > 0) {
                    service.setLimit(limit);
                }
                service.saveConfig(service.getServerId());
                Toast.makeText(AmpacheAuthActivity.this, R.string.msg_auth_complete_data, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(Throwable throwable) {
                LogUtil.d(logTag, "authenticate:" + throwable);
                Toast.makeText(AmpacheAuthActivity.this, R.string.error_authfailed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
