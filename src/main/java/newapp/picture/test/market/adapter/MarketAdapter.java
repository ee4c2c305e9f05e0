/*
 * Supplies the rows of a list of market posts held in a MarketList, binding each post's thumbnail,
 * text, poster line and one action button. The constructor sets the image options and init reads
 * the signed-in user's values that getView needs later. A post whose userId matches the signed-in
 * user gets a delete button; any other post gets a button that opens the message-and-report
 * dialog. When the server confirms a delete, DeleteTask's callback calls removeMarket, which drops
 * the post and refreshes the list. getLastIdx gives the idx of the last post so a caller can ask
 * ListTask for the next page.
 */
package newapp.picture.test.market.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import newapp.picture.test.R;
import newapp.picture.test.common.PhotoActivity;
import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.market.task.DeleteTask;
import newapp.picture.test.market.dialog.MarketDialog;
import newapp.picture.test.market.model.Market;
import newapp.picture.test.market.model.MarketList;
import newapp.picture.test.message.popup.MessagePopup;

public class MarketAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Backing list of posts; init swaps a null for an empty MarketList, so getCount and getMarket
     * never see null.
     */
    private MarketList markets;
    /**
     * Signed-in user's id, compared with each post's userId to pick the delete or the message
     * button.
     */
    private String myId;
    /**
     * Holds the session's secret key, not a user id; it is passed as the sender argument to
     * MessagePopup.
     */
    private String userId;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected DisplayImageOptions displayOptions;
    // current user's fields joined with "///"
    private String deviceInfo;

    public MarketAdapter(Context context, MarketList markets) {
        // The loading, empty-URI and failure cases all show the same empty drawable.
        // resetViewBeforeLoading clears a recycled row's old thumbnail before the new one arrives.
        // Images are downsampled by powers of two and cached in memory and on disk.
        this.displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty).showImageForEmptyUri(R.drawable.empty).showImageOnFail(R.drawable.empty).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).resetViewBeforeLoading(true).delayBeforeLoading(0).cacheInMemory(true).cacheOnDisk(true).build();
        this.context = context;
        this.markets = markets;
        // init reads both context and markets, so it has to run after they are assigned.
        this.init();
    }

    private void init() {
        if (this.markets == null) this.markets = new MarketList();
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = ImageLoader.getInstance();
        // The shared loader is configured once; the displayImage calls in getView need it
        // initialized.
        if (!this.imageLoader.isInited()) AppHelper.initImageLoader(this.context);
        UserSession session = UserSession.getInstance(this.context);
        this.userId = session.getSecretKey();
        this.myId = session.getUserId();
        // Same "///"-joined layout that getView builds for the other user's targetInfo, so the
        // dialog receives both sides in one format.
        this.deviceInfo = session.getUserId() + "///" + session.getNickname() + "///" + session.getGender() + "///" + session.getRegion();
    }

    public Market getMarket(int idx) {
        return this.markets.get(idx);
    }

    public MarketList getMarkets() {
        return this.markets;
    }

    /**
     * Matches by the post's idx, not by object identity. If the idx is not found the list is
     * unchanged, but the view is still refreshed.
     */
    public void removeMarket(Market remove) {
        int idx = this.markets.indexOfMarketId(remove.idx);
        if (idx != -1) {
            this.markets.remove(idx);
        }
        notifyDataSetChanged();
    }

    /**
     * An empty list returns 0, which ListTask treats as a first-page request because it sends
     * lastIdx only when it is above 0. If the last post's idx is "1532", this returns 1532. A
     * non-numeric idx makes parseInt throw.
     */
    public int getLastIdx() {
        int lastIdx = 0;
        if (getCount() > 0) {
            lastIdx = Integer.parseInt(getMarket(getCount() - 1).idx);
        }
        return lastIdx;
    }

    public int getCount() {
        return this.markets.size();
    }

    public Object getItem(int position) {
        return getMarket(position);
    }

    /**
     * The id is only the position, so it shifts when removeMarket drops an earlier row.
     */
    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * Caches a row's child views on the row's tag so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        Button action;
        TextView content;
        TextView info;
        ImageView photo;
        TextView photoCheck;

        ViewHolder() {}
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            // attachToRoot is false because the ListView adds the returned row itself.
            convertView = this.inflater.inflate(R.layout.item_market, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.photo = (ImageView) convertView.findViewById(R.id.photo_iv);
            viewHolder.photoCheck = (TextView) convertView.findViewById(R.id.photo_check_tv);
            viewHolder.content = (TextView) convertView.findViewById(R.id.content_tv);
            viewHolder.info = (TextView) convertView.findViewById(R.id.info_tv);
            viewHolder.action = (Button) convertView.findViewById(R.id.action_btn);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final Market model = getMarket(position);
        // cancel a pending load on a recycled view
        if (this.imageLoader.getLoadingUriForView(viewHolder.photo) != null) this.imageLoader.cancelDisplayTask(viewHolder.photo);
        // photoState "Y" shows the thumbnail, "C" shows the check text in its place, and any other
        // value hides both.
        if (model.photoState.equals("Y")) {
            viewHolder.photo.setVisibility(View.VISIBLE);
            viewHolder.photoCheck.setVisibility(View.GONE);
            final String imgUrl = model.getPhotoUrl();
            // Clears the click handler a recycled row kept from its previous post. The new handler
            // is set only once the thumbnail has loaded, so a failed load leaves the photo
            // unclickable.
            viewHolder.photo.setOnClickListener(null);
            // The list shows the thumbnail variant, and a tap opens PhotoActivity with the full
            // URL.
            this.imageLoader.displayImage(imgUrl + "&type=thumbNail", viewHolder.photo, this.displayOptions, new SimpleImageLoadingListener() {
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    view.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Intent i = new Intent(MarketAdapter.this.context, PhotoActivity.class);
                            i.putExtra("url", imgUrl);
                            MarketAdapter.this.context.startActivity(i);
                        }
                    });
                }
            });
        } else if (model.photoState.equals("C")) {
            viewHolder.photo.setVisibility(View.GONE);
            viewHolder.photoCheck.setVisibility(View.VISIBLE);
        } else {
            viewHolder.photo.setVisibility(View.GONE);
            viewHolder.photoCheck.setVisibility(View.GONE);
        }
        viewHolder.content.setText(model.content);
        // A gender equal to "남" gets #6699FF for the nickname; any other value gets #FF66FF.
        String sexColor = model.getGender().equals("남") ? "#6699FF" : "#FF66FF";
        // Rounds to whole kilometres, half up: "3.6" gives 4 and "2.5" gives 3. A non-numeric
        // distance throws.
        final long distance = Math.round(Double.parseDouble(model.distance));
        // Label and nickname are HTML-escaped because the text goes through Html.fromHtml. Age and
        // distance are inserted as they are. For label "A", nickname "Kim", age 25 and distance 4
        // this gives "A <font color=\"#6699FF\">Kim</font> 25 4km" for the blue case.
        String text = ((TextUtils.htmlEncode(model.label) + " <font color=\"" + sexColor + "\">" + TextUtils.htmlEncode(model.nickname) + "</font> ") + model.age + " ") + distance + "km";
        viewHolder.info.setText(Html.fromHtml(text));
        if (model.userId.equals(this.myId)) {
            viewHolder.action.setText("삭제");
            viewHolder.action.setTextColor(Color.parseColor("#CC0033"));
            viewHolder.action.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MarketDialog.showDeleteDialog(MarketAdapter.this.context, model, new ResultCallback<DeleteTask>() {
                        @Override
                        public void onResult(DeleteTask result) {
                            // Removes the post only if the server confirmed the delete. The
                            // captured model is looked up by idx, so this still works after rows
                            // above it have moved.
                            if (result.isDeleted()) MarketAdapter.this.removeMarket(model);
                        }
                    });
                }
            });
        } else {
            viewHolder.action.setText("쪽지쓰기");
            viewHolder.action.setTextColor(Color.parseColor("#000000"));
            viewHolder.action.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // For nickname "Kim" and age 25 the title is "Kim (25)".
                    String reportTitle = model.nickname + " (" + model.age + ")";
                    String targetInfo = model.userId + "///" + model.nickname + "///" + model.getGender() + "///" + model.getRegion() + "///" + distance;
                    String reportContent = "#" + model.idx + "\n";
                    // posts with a photo replace the id line with a photo marker
                    if (!model.photoState.equals("N")) reportContent = "[사진]\n";
                    // Reads the texts back from the row's views at click time. The info line is
                    // the rendered text, so the font tag is already gone.
                    reportContent += "내용: " + viewHolder.content.getText().toString() + "\n";
                    reportContent += "작성자: " + viewHolder.info.getText().toString() + "\n";
                    MessagePopup.showSendWithReportDialog(MarketAdapter.this.context, reportTitle, "Market", MarketAdapter.this.userId, MarketAdapter.this.deviceInfo, targetInfo, reportContent);
                }
            });
        }
        return convertView;
    }
}
