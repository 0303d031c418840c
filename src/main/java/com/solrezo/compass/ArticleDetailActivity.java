/*
 * Shows one article's web page. onCreate parses the Article from the JSON "article" extra that
 * AdapterArticle puts on the intent, then loads its url in a WebView, adding a mode query that
 * matches night_mode. An empty url shows the empty view instead. The inner WebViewClient keeps
 * link navigation inside the same WebView and hides the progress bar when a page finishes, so the
 * bar stays up from launch until the first page ends.
 */
package com.solrezo.compass;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.util.Objects;

public class ArticleDetailActivity extends AppCompatActivity {
    private Activity act;
    WebView webView;
    LinearLayout emptyView,articleLayout;
    ProgressBar progressBar;
    /**
     * Static, so every instance of this activity shares the last theme index read.
     */
    static int index = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.set_language(getBaseContext());
        // The theme is applied only on API 26 and above; older devices keep the theme declared for
        // the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            set_theme();
        setContentView(R.layout.activity_blog_detail);
        act = this;
        new AdAdmob(act,AdAdmob.BANNER_FULLSCREEN_ADS,null);
        Objects.requireNonNull(this.getSupportActionBar()).setTitle(R.string.knowledge_center);
        Objects.requireNonNull(this.getSupportActionBar()).setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setElevation(10);
        emptyView = findViewById(R.id.emptyView);
        articleLayout = findViewById(R.id.articleLayout);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webview_page);
        boolean night_mode = MainActivity.getPref(act, "night_mode", false);
        if(night_mode){
            articleLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.darkBg));
        }
        else{
            articleLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.white));
        }
        // Set before any loadUrl so the first page's finish event reaches this client and hides
        // the progress bar.
        webView.setWebViewClient(new mywebviewclient());
        webView.getSettings().setJavaScriptEnabled(true);
        Intent intent = getIntent();
        String json = intent.getStringExtra("article");
        Gson gson = new Gson();
        // Convert JSON string to object
        Article article = gson.fromJson(json, Article.class);
        String url = article.url;
        String title = article.title;
        // With an empty url no page ever finishes, so the progress bar is hidden here by hand.
        if (!url.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            if(night_mode){
                // Plain string concatenation: a url ending in /post becomes /post?mode=dark, or
                // /post?mode=light in the other branch.
                webView.loadUrl(url+"?mode=dark");
            }
            else{
                webView.loadUrl(url+"?mode=light");
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

    }
    private void set_theme() {
        index = Integer.parseInt( 1 == MainActivity.ADMOD ? MainActivity.getPref(getApplicationContext(), "theme101", "0") : MainActivity.getPref(getApplicationContext(), "theme101", "0"));
        setTheme(MainActivity.theme_coll[index]);
        getWindow().setNavigationBarColor(MainActivity.theme_coll2[index]);  // Bottom buttons bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    private class mywebviewclient extends WebViewClient {
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Loading the URL here and returning true keeps tapped links inside this WebView instead
         * of handing them to another app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs for every finished page, including later link navigations; the bar is never
            // shown again once hidden.
            progressBar.setVisibility(View.GONE);

        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

    }
}
