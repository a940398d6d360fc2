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

import com.squareup.picasso.p;

import io.realm.e;
import io.realm.f;
import io.realm.i;

import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.DataBase.ReadItemManager;
import it.lannorio.localnews.FeedBaseViewHolder;
import it.lannorio.localnews.R;
import it.lannorio.localnews.RealmModels.ReadItemModel;
import it.lannorio.localnews.models.NewsItem;
import it.lannorio.localnews.transformations.RoundedCornersTransformation;
import it.lannorio.localnews.utils.MyLog;

import unnamed.ek0;
import unnamed.g20;
import unnamed.l7;
import unnamed.q90;

/**
 * Lists read items from the Realm store, newest first. The list is empty until the query's change
 * listener delivers results.
 */
public class HistoryAdapter extends RecyclerView.h<FeedBaseViewHolder> implements View.OnClickListener {
    public q90<ReadItemModel> items;
    public ek0 transformation;
    public final LayoutInflater inflater;
    public MainActivity activity;
    public final int imageWidth;

    public HistoryAdapter(Activity activity) {
        super();

        this.activity = (MainActivity) activity;
        inflater = activity.getLayoutInflater();

        ReadItemManager.getInstance();
        // If no Realm is available, no query runs, items stays null and g() returns 0.
        f realm = ReadItemModel.getReadItemRealm();

        if (realm != null) {
            // Newest read items first, refreshed whenever the results change
            realm.D0(ReadItemModel.class).p("ts", i.DESCENDING).i().d(new g20<q90<ReadItemModel>>() {
                @Override
                public void a(q90<ReadItemModel> object, e changeSet) {
                    // Every change delivery replaces items with the latest results and then calls
                    // l().
                    items = object;
                    l();
                }
            });
        }

        imageWidth = activity.getResources().getDimensionPixelSize(R.dimen.list_item_image_width);
    }

    @Override
    public void p(FeedBaseViewHolder holder, int position) {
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
                    holder.date.setText(activity.locationHelper.formatDate(item.getPubDate()));
                }

                if (item.getLink() != null) {
                    // Clicking greys the row at once and opens the item as a NewsItem with only
                    // title and link set.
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
                // Recycled holders may still carry grey text from an earlier click, so every bind
                // resets the colours to black.
                holder.title.setTextColor(Color.BLACK);
                holder.category.setTextColor(Color.BLACK);
                holder.date.setTextColor(Color.BLACK);

                // Created on first bind and shared by all later rows.
                if (transformation == null) {
                    transformation = new RoundedCornersTransformation(activity.getResources().getDimensionPixelSize(R.dimen.list_item_round_corner_radius_rounded_theme), 0);
                }
                if (item.getImage() != null && !item.getImage().isEmpty()) {
                    fholder.image.setVisibility(View.VISIBLE);
                    // RGB_565 has no alpha and uses half the memory of ARGB_8888. If loading
                    // fails, the image view is hidden.
                    p.g().j(item.getImage()).b(Bitmap.Config.RGB_565).d(R.mipmap.ic_launcher).h(imageWidth, 0).g().i(transformation).f(fholder.image, new l7() {
                        @Override
                        public void a(Exception e) {
                            fholder.image.setVisibility(View.GONE);
                            MyLog.debugWithThrowable("Picasso", "Image onError", e);
                        }

                        @Override
                        public void b() {
                        }
                    });
                } else {
                    // Clears the bitmap and padding so a recycled holder shows nothing from a
                    // previous row.
                    fholder.image.setVisibility(View.GONE);
                    fholder.image.setImageBitmap(null);
                    fholder.image.setPadding(0, 0, 0, 0);
                }
            }
        }
    }

    @Override
    public FeedBaseViewHolder r(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_rounded, parent, false);
        return new FeedBaseViewHolder(view);
    }

    @Override
    public int g() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    /**
     * Ids are positions, so they change whenever results are reordered.
     */
    @Override
    public long h(int position) {
        return (long) position;
    }

    @Override
    public void onClick(View v) {

    }

}
