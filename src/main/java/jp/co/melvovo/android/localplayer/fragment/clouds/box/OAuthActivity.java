/*
 * Runs the Box OAuth sign-in inside an embedded web view and reports the outcome to the caller
 * through the activity result. onCreate takes the shared BoxnetService from the application,
 * prepares the OAuthWebView, and starts authentication while a cancellable progress dialog shows
 * status. The listener from createAuthListener changes the dialog text for each flow event and
 * error, and dismisses the dialog once a page finishes loading. On OAUTH_CREATED it saves the
 * token data through the service and finishes with RESULT_OK. The service's connections are
 * released when the activity is destroyed.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxandroidlibv2.viewlisteners.OAuthWebViewListener;
import com.box.boxandroidlibv2.views.OAuthWebView;
import com.box.boxjavalibv2.authorization.IAuthEvent;
import com.box.boxjavalibv2.authorization.IAuthFlowMessage;
import com.box.boxjavalibv2.authorization.OAuthDataMessage;
import com.box.boxjavalibv2.events.OAuthEvent;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.util.LogUtil;

public class OAuthActivity extends Activity {
  /** 
   * ログ用の識別タグ
   */
  final static String TAG = OAuthActivity.class.getSimpleName();

  /**
   * Assigned in onCreate before startAuthentication asks it for a client; onDestroy then releases
   * its connections.
   */
  BoxnetService boxnetService;

  private OAuthWebView webView;
  /**
   * Null whenever no dialog is showing; after dismissProgress resets it, status updates from the
   * listener are dropped.
   */
  ProgressDialog progressDialog;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.oauth_web_view);

    MyApplication app = (MyApplication)getApplication();
    boxnetService = app.getBoxnetService();

    // setupWebView has to run first, because initializeAuthFlow gives the web view its client
    // credentials before authenticate is handed that view.
    setupWebView();
    startAuthentication();
  }

  @Override
  protected void onDestroy(){
    boxnetService.releaseConnections();
    super.onDestroy();
  }

  private void setupWebView() {
    webView = (OAuthWebView) findViewById(R.id.webviewOAuth);
    webView.setAllowShowingRedirectPage(false);
    webView.initializeAuthFlow(this, "YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET");
  }

  private void startAuthentication() {
    // A dialog is created and shown only when none exists, but authentication is restarted on
    // every call.
    if(progressDialog == null){
      progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.msg_auth_read_data));
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      // Cancelling sets RESULT_CANCELED and finishes; the token-saving path finishes with
      // RESULT_OK.
      progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
          setResult(RESULT_CANCELED);
          finish();
        }
      });
      progressDialog.show();
    }
    // Progress, errors and the final tokens all come back through the listener from
    // createAuthListener rather than as a return value.
    boxnetService.getClient(this).authenticate(webView, false, createAuthListener());
  }

  final void setProgressMessage(String message){
    if(progressDialog != null){
      progressDialog.setMessage(message);
    }
  }
  
  final void dismissProgress(){
    if(progressDialog != null){
      progressDialog.dismiss();
      progressDialog = null;
    }
  }
  
  private OAuthWebViewListener createAuthListener() {
    return new OAuthWebViewListener() {

      @Override
      public void onAuthFlowMessage(IAuthFlowMessage message) {
        LogUtil.d(TAG, "message:" + message.getData());
        setProgressMessage(getString(R.string.msg_auth_complete_data));
      }

      @Override
      public void onAuthFlowException(Exception exception) {
        LogUtil.d(TAG, "exception:" + exception.getClass().getCanonicalName());
        setProgressMessage(getString(R.string.msg_auth_agent_error, exception.getMessage()));
      }

      @Override
      public void onAuthFlowEvent(IAuthEvent event, IAuthFlowMessage message) {
        LogUtil.d(TAG, "event:" + event.toString() + " message:" + message.getData());
        // On the success path the message is cast to OAuthDataMessage and the tokens are masked in
        // the log. The data is then stored through the service, and finishing with RESULT_OK also
        // leads to the connection release in onDestroy.
        if(event == OAuthEvent.OAUTH_CREATED){
          OAuthDataMessage m = (OAuthDataMessage)message;
          LogUtil.d(TAG, "access_token:***\n" + "refresh_token:***");
          BoxAndroidOAuthData d = new BoxAndroidOAuthData(m.getData());
          boxnetService.saveAuthData(OAuthActivity.this, d);
          setResult(RESULT_OK);
          finish();
        }else if(event == OAuthEvent.PAGE_FINISHED){
          // The first finished page hides the dialog so the sign-in form can be used; after that,
          // setProgressMessage does nothing.
          dismissProgress();
        }else if(event == OAuthEvent.PAGE_STARTED){
          setProgressMessage(getString(R.string.msg_auth_page_started));
        }else if(event == OAuthEvent.OAUTH_CODE_RECEIVED){
          setProgressMessage(getString(R.string.msg_auth_recv_code));
        }else if(event == OAuthEvent.AUTH_REQUEST_RECEIVED){
          setProgressMessage(getString(R.string.msg_auth_recv_request));
        }
      }

      // Web and SSL errors only change the dialog text and never finish the activity, so the user
      // has to cancel to leave. Once the dialog is gone, these messages are not shown at all.
      @Override
      public void onError(int errorCode, String description, String failingUrl) {
        LogUtil.d(TAG, "event:" + description);
        setProgressMessage(getString(R.string.msg_auth_agent_error, description));
      }

      @Override
      public void onSslError(SslError error, boolean isPrimary) {
        LogUtil.d(TAG, "sslError:" + error.toString());
        setProgressMessage(getString(R.string.msg_auth_ssl_error, error.toString()));
      }
    };
  }
}
