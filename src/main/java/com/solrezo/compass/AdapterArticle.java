/*
 * Shows a list of Article objects in a RecyclerView, one row per article, inflated from
 * item_article. Each bind fills the texts, starts a Picasso image load, and colours the row from
 * the night_mode preference. Tapping a row turns its article into JSON and opens
 * ArticleDetailActivity with it under the "article" extra. updateList swaps in another list and
 * redraws every row, which is how category filtering reaches the screen.
 */
package com.solrezo.compass;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdapterArticle extends RecyclerView.Adapter<AdapterArticle.ViewHolder> {
    /**
     * Held by reference and not copied, so the caller's list and this adapter see the same
     * elements until updateList replaces it.
     */
    private List<Article> articleList;
    private boolean isGrid;
    private Context context;
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, author, date;
        ImageView image;
        LinearLayout ll;

        public ViewHolder(View view) {
            super(view);
            ll = view.findViewById(R.id.llayout);
            title = view.findViewById(R.id.articleTitle);
            author = view.findViewById(R.id.articleAuthor);
            date = view.findViewById(R.id.articleDate);
            image = view.findViewById(R.id.articleImage);
        }
    }

    public AdapterArticle(Context context, List<Article> articleList, boolean isGrid) {
        this.context = context;
        this.articleList = articleList;
        this.isGrid = isGrid;
    }

    /**
     * notifyDataSetChanged rebinds all visible rows with no per-item change animations, so any
     * size or content of newList is safe to pass.
     */
    public void updateList(List<Article> newList) {
        this.articleList = newList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, 1 in grid mode or 0 in list mode; onCreateViewHolder
        // ignores viewType, so both inflate the same layout.
        return isGrid ? 1 : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // gives the row the right layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Article article = articleList.get(position);
        holder.title.setText(article.title);
        holder.author.setText(article.author);
        holder.date.setText(article.date);
        // Picasso loads the image off the main thread and sets it on this ImageView when it
        // arrives.
        Picasso.get().load(article.featured_image).into(holder.image);
        // Read on every bind, so a changed preference shows up as rows are rebound.
        boolean night_mode = MainActivity.getPref(context, "night_mode", false);
        // Both branches set all four colours because recycled holders keep the colours of whatever
        // article they showed before.
        if(night_mode){
            holder.ll.setBackgroundColor(ContextCompat.getColor(context,R.color.grayDark));
            holder.title.setTextColor(ContextCompat.getColor(context,R.color.white));
            holder.author.setTextColor(ContextCompat.getColor(context,R.color.white));
            holder.date.setTextColor(ContextCompat.getColor(context,R.color.white));
        }
        else{
            holder.ll.setBackgroundColor(ContextCompat.getColor(context,R.color.ghostWhite));
            holder.title.setTextColor(ContextCompat.getColor(context,R.color.grayDark));
            holder.author.setTextColor(ContextCompat.getColor(context,R.color.grayDark));
            holder.date.setTextColor(ContextCompat.getColor(context,R.color.grayDark));

        }
        // The lambda captures this bind's article. Article implements neither Parcelable nor
        // Serializable, so it travels as a Gson JSON string that ArticleDetailActivity parses
        // back.
        holder.itemView.setOnClickListener(v -> {
            Intent i = new Intent(context, ArticleDetailActivity.class);
            Gson gson = new Gson();
            // Convert object to JSON string
            String json = gson.toJson(article);
            i.putExtra("article", json);
            context.startActivity(i);
        });
    }

    @Override
    public int getItemCount() {
        // Counts the current list, which is the filtered one after updateList.
        return articleList.size();
    }
}
