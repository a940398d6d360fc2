/*
 * Lists previously read articles, newest first, in a RecyclerView backed by a Realm query. The
 * constructor starts an asynchronous query, and each change delivery replaces items and triggers a
 * full rebind, so the list is empty until the first delivery. onBindViewHolder() fills a row from
 * a ReadItemModel; tapping a row that has a link greys its text and opens it through
 * activity.showNewsItem() as a new NewsItem carrying only the title and link. Images load through
 * Picasso with rounded corners and are scaled down to imageWidth.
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

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.DataBase.ReadItemManager;
import it.lannorio.localnews.FeedBaseViewHolder;
import it.lannorio.localnews.R;
import it.lannorio.localnews.RealmModels.ReadItemModel;
import it.lannorio.localnews.models.NewsItem;
import it.lannorio.localnews.transformations.RoundedCornersTransformation;
import it.lannorio.localnews.utils.MyLog;

public class HistoryAdapter extends RecyclerView.Adapter<FeedBaseViewHolder> implements View.OnClickListener {
    /**
     * Live results, assigned only by the change listener and null until its first call.
     */
    public RealmResults<ReadItemModel> items;
    /**
     * Created lazily on the first bind and then reused for every row.
     */
    public Transformation transformation;
    public final LayoutInflater inflater;
    public MainActivity activity;
    public final int imageWidth;

    public HistoryAdapter(Activity activity) {
        super();

        // Requires a MainActivity: the cast throws ClassCastException otherwise, and binding uses
        // its prettyTime and showNewsItem().
        this.activity = (MainActivity) activity;
        inflater = activity.getLayoutInflater();

        // The returned instance is discarded; only the call itself is made.
        ReadItemManager.getInstance();
        // If no Realm is available, no query runs, items stays null and getItemCount() returns 0.
        Realm realm = ReadItemModel.getReadItemRealm();

        if (realm != null) {
            // Newest read items first, refreshed whenever the results change
            realm.where(ReadItemModel.class).sort("readAt", Sort.DESCENDING).findAllAsync().addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<ReadItemModel>>() {
                @Override
                public void onChange(RealmResults<ReadItemModel> object, OrderedCollectionChangeSet changeSet) {
                    // Every change delivery replaces items with the latest results and then calls
                    // notifyDataSetChanged().
                    items = object;
                    notifyDataSetChanged();
                }
            });
        }

        // Target thumbnail width in pixels. resize(imageWidth, 0) keeps the aspect ratio, and
        // onlyScaleDown() leaves smaller images at their own size.
        imageWidth = activity.getResources().getDimensionPixelSize(R.dimen.list_item_image_width);
    }

    @Override
    public void onBindViewHolder(FeedBaseViewHolder holder, int position) {
        if (items != null && items.size() >= position) {
            final ReadItemModel item = items.get(position);
            if (item != null) {
                final FeedBaseViewHolder fholder = holder;

                if (item.getTitle() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        holder.title.setText(Html.fromHtml(item.getTitle(), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        holder.title.setText(Html.fromHtml(item.getTitle()));
                    }
                }
                if (item.getNewsfeed() != null) {
                    holder.category.setText(item.getNewsfeed());
                }
                if (item.getPubDate() != null) {
                    holder.date.setText(activity.prettyTime.format(item.getPubDate()));
                }

                if (item.getLink() != null) {
                    holder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fholder.title.setTextColor(Color.LTGRAY);
                            fholder.category.setTextColor(Color.LTGRAY);
                            fholder.date.setTextColor(Color.LTGRAY);

                            NewsItem newsItem = new NewsItem();
                            newsItem.title = item.getTitle();
                            newsItem.link = item.getLink();
                            activity.showNewsItem(newsItem);
                        }
                    });
                }
                // Colours are reset to black on every bind, because a recycled holder may have
                // been greyed by an earlier tap. History rows are not shown in a separate read
                // colour.
                holder.title.setTextColor(Color.BLACK);
                holder.category.setTextColor(Color.BLACK);
                holder.date.setTextColor(Color.BLACK);

                if (transformation == null) {
                    transformation = new RoundedCornersTransformation(activity.getResources().getDimensionPixelSize(R.dimen.list_item_round_corner_radius_rounded_theme), 0);
                }
                if (item.getImage() != null && !item.getImage().isEmpty()) {
                    fholder.image.setVisibility(View.VISIBLE);
                    // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888. On failure the
                    // callback hides the image view, despite the error drawable being set.
                    Picasso.get().load(item.getImage()).config(Bitmap.Config.RGB_565).error(R.mipmap.ic_launcher).resize(imageWidth, 0).onlyScaleDown().transform(transformation).into(fholder.image, new Callback() {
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
                    // Clearing the bitmap and padding stops a recycled holder from showing a
                    // previous row's image.
                    fholder.image.setVisibility(View.GONE);
                    fholder.image.setImageBitmap(null);
                    fholder.image.setPadding(0, 0, 0, 0);
                }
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
            return items.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not identities of the stored items.
        return (long) position;
    }

    @Override
    public void onClick(View v) {

    }

}
