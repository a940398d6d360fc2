/*
 * Shows one feed's articles, parsed from a JSON array of NewsItem, in a RecyclerView. The
 * constructor parses and de-duplicates the items, then asks ReadItemManager to load read state
 * back to the earliest item date, so that onBindViewHolder() can grey out articles already read.
 * Binding fills the title, feed name, relative date and a rounded, scaled-down image. Tapping a
 * row that has a link greys it and opens it through activity.showNewsItem().
 */
package it.lannorio.localnews.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.DataBase.ReadItemManager;
import it.lannorio.localnews.FeedBaseViewHolder;
import it.lannorio.localnews.Globals;
import it.lannorio.localnews.MobileServices;
import it.lannorio.localnews.R;
import it.lannorio.localnews.models.NewsItem;
import it.lannorio.localnews.transformations.RoundedCornersTransformation;
import it.lannorio.localnews.utils.MyLog;

import java.util.ArrayList;
import java.util.Date;

import com.google.gson.JsonSyntaxException;

public class SingleFeedAdapter extends RecyclerView.Adapter<FeedBaseViewHolder> implements View.OnClickListener {

    /**
     * Parsed items after de-duplication; null when parsing threw.
     */
    public NewsItem[] items;
    public final LayoutInflater inflater;
    public Transformation transformation;
    public MainActivity activity;
    public final ReadItemManager readItemManager;
    public final int imageWidth;

    public SingleFeedAdapter(Activity activity, String json) {
        super();

        // The shared Globals instance supplies the Gson used for parsing.
        Globals instance = Globals.getInstance(activity);
        this.activity = (MainActivity) activity;

        inflater = activity.getLayoutInflater();

        readItemManager = ReadItemManager.getInstance();

        try {
            // If parsing throws, items stays null and getItemCount() returns 0.
            items = instance.gson.fromJson(json, NewsItem[].class);
            ArrayList<NewsItem> usedItems = new ArrayList<>();
            Date lastDate = null;
            if (items != null && items.length > 0) {
                // lastDate starts at the first item's date, which is always kept, and the loop
                // moves it to the earliest non-null date among kept items. Example: dates of 3, 1
                // and 5 days ago end at 5 days ago.
                lastDate = items[0].date;
            }
            Boolean hasDuplicated = false;
            // Drop items whose link, or whose title and image, repeat an earlier item
            for (int i = 0; items != null && i < items.length; i++) {
                Boolean duplicate = false;
                for (NewsItem used : usedItems) {
                    // && binds tighter than ||, so a matching link alone marks a duplicate.
                    // Otherwise titles must match and the images must be both null or equal.
                    // Example: two items with different links, the same title and no images keep
                    // only the first.
                    if (used.link != null && used.link.equals(items[i].link) || (used.title != null && used.title.equals(items[i].title) && (used.img == null && items[i].img == null || used.img != null && used.img.equals(items[i].img)))) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    usedItems.add(items[i]);

                    if (items[i].date != null && (lastDate == null || lastDate.after(items[i].date))) {
                        lastDate = items[i].date;
                    }
                } else {
                    hasDuplicated = true;
                }
            }

            // The array is rebuilt only when something was dropped; otherwise the parsed array is
            // kept as it is.
            if (hasDuplicated) {
                items = usedItems.toArray(new NewsItem[usedItems.size()]);
            }

            if (items != null && items.length > 0) {
                // Without a date, load the read state of the last day
                if (lastDate == null) {
                    Date date = new Date();
                    // One day in milliseconds, 24 × 3600 × 1000 = 86,400,000, computed in long
                    // arithmetic through the L suffixes.
                    lastDate = new Date(date.getTime() - (24L * 3600L * 1000L));
                }

                // Read state is loaded only for a non-empty list. isRead() in onBindViewHolder() relies on this.
                readItemManager.loadReadItems(lastDate);
            }
        } catch (IllegalStateException | JsonSyntaxException e) {
            // The whole JSON text and the exception are logged, and construction still completes
            // with items as last assigned.
            MobileServices.logMessage("Bad Json: " + json);
            MobileServices.logException(e);
        }

        imageWidth = activity.getResources().getDimensionPixelSize(R.dimen.list_item_image_width);
    }

    @Override
    public void onBindViewHolder(FeedBaseViewHolder holder, int position) {

        if (items != null && items.length >= position) {
            final NewsItem item = items[position];
            if (item.title != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.title.setText(Html.fromHtml(item.title, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    holder.title.setText(Html.fromHtml(item.title));
                }
            }
            if (item.newsfeed != null) {
                holder.category.setText(item.newsfeed);
            }
            if (item.date != null) {
                holder.date.setText(activity.prettyTime.format(item.date));
            }

            if (item.link != null) {
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.title.setTextColor(Color.LTGRAY);
                        holder.category.setTextColor(Color.LTGRAY);
                        holder.date.setTextColor(Color.LTGRAY);

                        activity.showNewsItem(item);
                    }
                });
            }
            // Read items draw in light grey and unread ones in black. Both colours are set on
            // every bind because holders are recycled.
            if (readItemManager.isRead(item)) {
                holder.title.setTextColor(Color.LTGRAY);
                holder.category.setTextColor(Color.LTGRAY);
                holder.date.setTextColor(Color.LTGRAY);
            } else {
                holder.title.setTextColor(Color.BLACK);
                holder.category.setTextColor(Color.BLACK);
                holder.date.setTextColor(Color.BLACK);
            }

            if (item.img != null && !item.img.isEmpty()) {
                final FeedBaseViewHolder fholder = holder;
                holder.image.setVisibility(View.VISIBLE);

                if (transformation == null) {
                    transformation = new RoundedCornersTransformation(activity.getResources().getDimensionPixelSize(R.dimen.list_item_round_corner_radius_rounded_theme), 0);
                }
                // RGB_565 halves the memory per pixel compared with ARGB_8888. A failed load hides
                // the image view from the callback.
                Picasso.get().load(item.img).config(Bitmap.Config.RGB_565).error(R.mipmap.ic_launcher).resize(imageWidth, 0).onlyScaleDown().transform(transformation).into(holder.image, new Callback() {
                    @Override
                    public void onError(Exception e) {
                        fholder.image.setVisibility(View.GONE);
                        MyLog.debugWithThrowable("Picasso", "Image onError", e);
                    }

                    @Override
                    public void onSuccess() {

                    }
                });
            } else {
                // Clearing the bitmap and padding stops a recycled holder from showing another
                // row's image.
                holder.image.setVisibility(View.GONE);
                holder.image.setImageBitmap(null);
                holder.image.setPadding(0, 0, 0, 0);
            }
        }
    }

    @Override
    public FeedBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_rounded, parent, false);
        return new FeedBaseViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.length;
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the array is replaced.
        return (long) position;
    }

    @Override
    public void onClick(View v) {

    }

}
