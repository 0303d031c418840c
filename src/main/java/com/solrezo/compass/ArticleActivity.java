/*
 * Knowledge-centre screen that downloads articles in the device language and lists them. onCreate
 * applies language and theme before inflating the layout. It shows a progress bar, starts the
 * asynchronous load, and wires a layout switch and a category spinner. When a response succeeds,
 * allArticles is refilled, the distinct categories feed the spinner, and setupRecyclerView builds
 * a fresh adapter. The switch rebuilds the adapter in grid or list form. A spinner choice filters
 * allArticles into a new list handed to the current adapter.
 */
package com.solrezo.compass;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ArticleActivity extends AppCompatActivity {
    private Activity act;
    List<Article> allArticles = new ArrayList<>();
    RecyclerView recyclerView;
    ProgressBar progressBar;
    Spinner categoryFilter;
    SwitchCompat layoutSwitch;
    AdapterArticle adapter;
    private LinearLayout ll, emptyLayout;
    boolean isGrid = false;
    /**
     * Static, so every instance of this activity shares the last theme index read.
     */
    static int index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Language and theme come before setContentView because a theme set with setTheme only
        // affects views inflated after it.
        MainActivity.set_language(getBaseContext());
        set_theme();
        setContentView(R.layout.activity_blog);
        act = this;
        new AdAdmob(act, AdAdmob.BANNER_FULLSCREEN_ADS, null);
        Objects.requireNonNull(this.getSupportActionBar()).setTitle(R.string.knowledge_center);
        Objects.requireNonNull(this.getSupportActionBar()).setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // setElevation takes pixels, not dp.
        this.getSupportActionBar().setElevation(10);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);
        categoryFilter = findViewById(R.id.categorySpinner);
        layoutSwitch = findViewById(R.id.switchLayout);
        ll = findViewById(R.id.blogLayout);
        emptyLayout = findViewById(R.id.emptyView);
        boolean night_mode = MainActivity.getPref(act, "night_mode", false);
        if (night_mode) {
            ll.setBackgroundColor(ContextCompat.getColor(this, R.color.darkBg));
        } else {
            ll.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        }
        // Starts with the spinner showing and the list hidden; the delayed task below swaps them
        // after a fixed 2000 ms whether or not the load has finished.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        loadArticles(Locale.getDefault().getLanguage());
        // A Handler built with no arguments posts to the current thread's looper, here the main
        // thread, so touching views in the task is allowed.
        new Handler().postDelayed(() -> {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }, 2000);
        layoutSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // setupRecyclerView builds a new adapter from the full allArticles, so switching
            // layout drops any category filter that was applied.
            isGrid = isChecked;
            setupRecyclerView();
        });

        categoryFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedCategory = parent.getItemAtPosition(position).toString();
                filterArticlesByCategory(selectedCategory);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        layoutSwitch.setVisibility(View.GONE);
        categoryFilter.setVisibility(View.GONE);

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
    /**
     * A new adapter is created on each call; grid mode uses two columns.
     */
    private void setupRecyclerView() {
        adapter = new AdapterArticle(this, allArticles, isGrid);

        recyclerView.setLayoutManager(isGrid ? new GridLayoutManager(this, 2) : new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void set_theme() {
        // The stored string is parsed as an index into theme_coll and theme_coll2. With the
        // default "0" both arrays are read at index 0. A non-numeric value throws
        // NumberFormatException, and a value past either array's end throws
        // ArrayIndexOutOfBoundsException.
        index = Integer.parseInt( 1 == MainActivity.ADMOD ? MainActivity.getPref(getApplicationContext(), "theme101", "0") : MainActivity.getPref(getApplicationContext(), "theme101", "0"));
        setTheme(MainActivity.theme_coll[index]);
        getWindow().setNavigationBarColor(MainActivity.theme_coll2[index]);  // Bottom buttons bar
        // setSystemUiVisibility replaces all system UI flags with this one, which asks for dark
        // navigation-bar icons.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
    private void loadArticles(String lang) {
        // Add logging interceptor
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BODY logs request and response lines, headers and bodies for every call.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();
        // Runs only on API 23 exactly. ProviderInstaller may update the platform security
        // provider. Any failure is logged, and the load goes on.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            try {
                ProviderInstaller.installIfNeeded(this);
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, new SecureRandom());
                sslContext.createSSLEngine();
            } catch (Exception e) {
                Log.e("SSL", "Failed to force TLS 1.2", e);
            }
        }

        // The base URL comes from the articles_url preference or the default; Retrofit rejects a
        // base URL that does not end in '/'.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(MainActivity.getPref(this, "articles_url", "https://articles-host.example/apps/compass/server/affiliates/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        ApiClient api = retrofit.create(ApiClient.class);
        try {
            // enqueue returns at once; on Android, Retrofit delivers these callbacks on the main
            // thread, so views can be changed inside them.
            api.getArticles(lang).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        // Expects a body shaped like {"articles": [ ... ]}, where each element
                        // maps to Article fields by name.
                        JsonArray articleArray = response.body().getAsJsonArray("articles");
                        // Cleared before refilling, so a repeated load replaces the articles
                        // instead of appending.
                        allArticles.clear();
                        // Deduplicates categories: articles tagged "news", "tips", "news" yield
                        // two spinner entries. HashSet gives no fixed order for them.
                        Set<String> categorySet = new HashSet<>();
                        // The empty view is hidden only when at least one article came back;
                        // otherwise it keeps whatever visibility the layout gave it.
                        if(!articleArray.isEmpty()){
                            emptyLayout.setVisibility(View.GONE);
                        }
                        for (JsonElement el : articleArray) {
                            Gson gson = new Gson();
                            Article article = gson.fromJson(el, Article.class);
                            allArticles.add(article);
                            categorySet.add(article.category);
                        }

                        List<String> categories = new ArrayList<>(categorySet);
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(ArticleActivity.this, android.R.layout.simple_spinner_dropdown_item, categories);
                        categoryFilter.setAdapter(adapter);
                        setupRecyclerView();
                    } else {
                        // A non-2xx status or missing body only logs the code and shows a toast;
                        // allArticles and the list stay as they were.
                        Log.e("Blog", "Response error: " + response.code());
                        Toast.makeText(ArticleActivity.this, ArticleActivity.this.getResources().getString(R.string.failed_to_load_articles), Toast.LENGTH_SHORT).show();
                     }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // Reached on network or conversion errors; nothing is retried.
                    Toast.makeText(ArticleActivity.this,ArticleActivity.this.getResources().getString(R.string.failed_to_load_articles), Toast.LENGTH_SHORT).show();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Filters from the full allArticles each time, so changing category never narrows an earlier
     * filter. Matching is exact and case-sensitive. adapter must already exist, which
     * setupRecyclerView ensures after the first successful response.
     */
    private void filterArticlesByCategory(String category) {
        List<Article> filteredList = new ArrayList<>();
        for (Article article : allArticles) {
            if (article.category.equals(category)) {
                filteredList.add(article);
            }
        }
        adapter.updateList(filteredList);
    }
}
