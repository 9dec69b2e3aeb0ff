/*
 * Shows the page named by the "currentWebsite" extra in a WebView, with toolbar buttons chosen by
 * the "addBackBtn" and "addHomeBtn" extras. The system back press and the toolbar menu button
 * share one order: first let the fullscreen client take the press, then go back in the web
 * history, and only then finish. The fullscreen client is built from the main panel, the video
 * container, a loading view and the WebView. Its listener hides the home button and forces the
 * back button while fullscreen, and toggles the fullscreen and keep-screen-on window flags.
 */
package nl.brivilio.receptenmaker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;

import dev.chrisbanes.insetter.Insetter;
import dev.chrisbanes.insetter.Side;

public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {
   /**
    * Read from the starting intent. These values are restored each time fullscreen ends.
    */
   private boolean showBackButton;
   private boolean showHomeButton;
   /**
    * Created in onCreate. Both back paths ask it first, so it must exist before any back press
    * arrives.
    */
   private FullscreenChromeClient fullscreenClient;

   /**
    * While fullscreen, the home button is hidden and the back button is shown whatever the extras
    * say; otherwise the extras decide.
    */
   private void updateToolbar(boolean isFullscreen) {
      UiHelper.setupToolbar(this,
          this,
          isFullscreen ? false : this.showHomeButton,
          isFullscreen ? true : this.showBackButton,
          false,
          "");
   }

   public void onClick(View v) {
      if(v.getId() == UiHelper.menuButtonId) {
         VideoEnabledWebView webView = findViewById(R.id.webView);
         // A true result means the client took the press, and the web history and the activity are
         // left alone.
         if(this.fullscreenClient.handleBackPress()) {
            return;
         }

         if(webView.canGoBack()) {
            webView.goBack();
         } else {
            this.finish();
         }
      } else if(v.getId() == UiHelper.titleViewId) {
         Intent intent = new Intent(this, MenuActivity.class);
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
         this.startActivity(intent);
         this.finish();
      }
   }

   public void onCreate(Bundle savedInstanceState) {
      UiHelper.setupStatusBar(this);
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_webview);

      // The callback is enabled from the start, so every back press goes through this chain.
      // finish() is reached only when neither the client nor the history takes the press.
      getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
         @Override
         public void handleOnBackPressed() {
            VideoEnabledWebView webView = findViewById(R.id.webView);
            if (fullscreenClient.handleBackPress()) {
               return;
            } else if(webView.canGoBack()) {
               webView.goBack();
               return;
            }

            finish();
         }
      });

      Insetter.builder()
          .padding(WindowInsetsCompat.Type.statusBars(), Side.TOP)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.TOP)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
          .applyToView(findViewById(R.id.titleView));

      Insetter.builder()
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
          .applyToView(findViewById(R.id.headerBar));

      Insetter.builder()
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
          .applyToView(findViewById(R.id.progressView));


      // The video container is also padded below the status bar, unlike the main panels.
      Insetter.builder()
          .padding(WindowInsetsCompat.Type.statusBars(), Side.TOP)
          .consume(WindowInsetsCompat.Type.navigationBars())
          .padding(WindowInsetsCompat.Type.ime(), Side.BOTTOM)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
          .applyToView(findViewById(R.id.videoContainer));

      Insetter.builder()
          .consume(WindowInsetsCompat.Type.navigationBars())
          .padding(WindowInsetsCompat.Type.ime(), Side.BOTTOM)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
          .applyToView(findViewById(R.id.backgroundPanel));

      // The starting intent must carry extras. A missing boolean key reads as false.
      this.showBackButton = this.getIntent().getExtras().getBoolean("addBackBtn");
      this.showHomeButton = this.getIntent().getExtras().getBoolean("addHomeBtn");
      UiHelper.setupToolbar(this,
          this,
          this.showHomeButton,
          this.showBackButton,
          false,
          "");
      VideoEnabledWebView webView = findViewById(R.id.webView);
      webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
      LinkWebViewClient webViewClient = new LinkWebViewClient(this);
      webViewClient.setProgressBar(findViewById(R.id.progressBar));
      // Scripts and DOM storage are switched on for the loaded pages.
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setDomStorageEnabled(true);
      webView.setWebViewClient(webViewClient);
      webView.loadUrl(this.getIntent().getExtras().getString("currentWebsite"));
      webView.getSettings().setSupportMultipleWindows(true);
      webView.getSettings().setBuiltInZoomControls(true);
      webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
      webView.getSettings().setUseWideViewPort(true);
      View nonVideoView = findViewById(R.id.mainPanel);
      ViewGroup videoLayout = findViewById(R.id.videoContainer);
      View loadingView = this.getLayoutInflater().inflate(R.layout.video_progress, null);
      this.fullscreenClient = new FullscreenChromeClient(nonVideoView, videoLayout, loadingView, webView) {
         // view.getUrl() is the current page of the WebView that asked for the window, not the new
         // window's target. Returning true reports the request as handled.
         public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(view.getUrl()));
            view.getContext().startActivity(browserIntent);
            return true;
         }
      };
      this.fullscreenClient.setFullscreenListener(new FullscreenChromeClient.FullscreenListener() {
         public void onFullscreenChanged(boolean isFullscreen) {
            if(isFullscreen) {
               updateToolbar(true);
               WindowManager.LayoutParams attrs = getWindow().getAttributes();
               // FLAG_FULLSCREEN hides the status bar, KEEP_SCREEN_ON stops the screen sleeping
               // during playback, and LOW_PROFILE dims the system bars.
               attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
               getWindow().setAttributes(attrs);
               getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
               updateToolbar(false);
               WindowManager.LayoutParams attrs = getWindow().getAttributes();
               // Each flag is cleared on its own, and the system UI is then made fully visible
               // again.
               attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
               attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
               getWindow().setAttributes(attrs);
               getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

         }
      });
      webView.setWebChromeClient(this.fullscreenClient);
      // Both values are set after loadUrl. homeUrl gets the same start address that was passed to
      // loadUrl.
      webViewClient.openExternally = this.getIntent().getExtras().getBoolean("openBrowserOnClick");
      webViewClient.homeUrl = this.getIntent().getExtras().getString("currentWebsite");
   }
}
