/*
 * Binds MessageListItem entries from a MessageList to item_message_list rows for the conversation
 * list. The activity fills the list through getMessageList and calls notifyDataSetChanged, which
 * also re-sorts it by date. getView reuses rows through a ViewHolder, clears photo state left by
 * recycling, and shows a Universal Image Loader thumbnail, a photo-check label or the sex avatar.
 * Items without photo info start a PhotoCheckTask, whose success stores the info on the item and
 * refreshes the adapter. Each row also shows the unread badge, a blocked or friend mark, relative
 * time and the last message on one line.
 */
package newapp.picture.test.message.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import newapp.picture.test.R;
import newapp.picture.test.common.PhotoActivity;
import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.common.util.TimeFormatter;
import newapp.picture.test.data.AppInitializer;
import newapp.picture.test.message.model.MessageList;
import newapp.picture.test.message.model.MessageListItem;
import newapp.picture.test.profile.request.ProfilePhotoParams;
import newapp.picture.test.profile.task.PhotoCheckTask;

public class MessageListAdapter extends BaseAdapter
{
    //----------------------------------------
    // 멤버 변수
    //----------------------------------------

    private Context context;                // 컨텍스트
    private LayoutInflater inflater;        // 인플레이터

    /**
     * Returned by reference from getMessageList, and callers change it directly; the adapter only
     * reads it.
     */
    private MessageList messageList;        // 쪽지 리스트

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built once per adapter; the empty drawable covers loading, a missing URI and failure,
     * resetViewBeforeLoading clears a recycled bitmap before loading, and images are cached in
     * memory and on disk.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.empty)
            .showImageForEmptyUri(R.drawable.empty)
            .showImageOnFail(R.drawable.empty)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .resetViewBeforeLoading(true)
            .delayBeforeLoading(0)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    //----------------------------------------
    // 내부 메소드
    //----------------------------------------

    /** 초기화한다. */
    private void initialize ()
    {
        // A null list from the constructor is replaced with a new empty one, so getCount and
        // getView never see null.
        if (messageList == null)
            messageList = new MessageList();

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader = ImageLoader.getInstance();
        // AppHelper.initImageLoader runs only when isInited() returns false, and before any row is bound.
        if (!imageLoader.isInited())
            AppHelper.initImageLoader(context);
    }

    //----------------------------------------
    // 유틸리티 메소드
    //----------------------------------------

    /**
     * 쪽지를 반환한다.
     *
     * @param position  쪽지 위치
     *
     * @return  쪽지
     */
    public MessageListItem getMessageItem (int position)
    {
        // Throws IndexOutOfBoundsException for a position outside the list; the ListView only asks
        // for positions below getCount.
        return messageList.get(position);
    }

    /** 쪽지 목록을 반환한다. */
    public MessageList getMessageList ()
    {
        return messageList;
    }

    //----------------------------------------
    // 기본 메소드
    //----------------------------------------

    /**
     *  생성자
     *
     * @param context       컨텍스트
     * @param messageList   쪽지 리스트
     */
    public MessageListAdapter (Context context, MessageList messageList)
    {
        this.context = context;
        this.messageList = messageList;

        initialize();
    }


    public void notifyDataSetChanged ()
    {
        super.notifyDataSetChanged();

        // The notification only requests a layout, which runs after this method returns, so rows
        // are drawn from the order sortByDate leaves, not from refreshList's query order.
        messageList.sortByDate();
    }

    public int getCount ()
    {
        return messageList.size();
    }

    public Object getItem (int position)
    {
        return getMessageItem(position);
    }

    public long getItemId (int position)
    {
        // Position doubles as id, so ids shift whenever the list is re-sorted.
        return position;
    }

    public View getView (int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // Rows are inflated only when none can be recycled; the holder kept in the tag spares the
        // ten findViewById calls on reuse.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.item_message_list, parent, false);

            holder = new ViewHolder();

            holder.photoView = (ImageView)convertView.findViewById(R.id.photo_iv);
            holder.photoCheckView = (TextView)convertView.findViewById(R.id.photo_check_tv);
            holder.unConfirmCntView = (TextView)convertView.findViewById(R.id.un_confirm_cnt_tv);
            holder.messageLayout = (LinearLayout)convertView.findViewById(R.id.msg_ll);
            holder.nicknameView = (TextView)convertView.findViewById(R.id.nickname_tv);
            holder.profileView = (TextView)convertView.findViewById(R.id.profile_tv);
            holder.distanceView = (TextView)convertView.findViewById(R.id.distance_tv);
            holder.friendView = (TextView)convertView.findViewById(R.id.friend_tv);
            holder.regDateView = (TextView)convertView.findViewById(R.id.reg_date_tv);
            holder.contentView = (TextView)convertView.findViewById(R.id.content_tv);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        // Final so that the photo-check callback can write into this item.
        final MessageListItem item = getMessageItem(position);

        // Reset on every bind because a recycled row may still show the photo state of another
        // item, or hold its photo click. Unclickable again, a tap on the photo opens the
        // conversation like the rest of the row.
        holder.photoView.setVisibility(View.VISIBLE);
        holder.photoCheckView.setVisibility(View.GONE);
        holder.photoView.setOnClickListener(null);
        holder.photoView.setClickable(false);

        // 남성일 경우
        if (item.sex.equals("M") )
        {
            // The avatar set here stays as the picture when there is no photo, and until a
            // thumbnail finishes loading.
            holder.photoView.setImageResource(R.drawable.avatar_m);
            holder.nicknameView.setTextColor(Color.parseColor("#6699FF"));
            holder.profileView.setText(String.format("남%s세", AppHelper.calcAge(item.birthYear)));
        }

        // 여성일 경우
        else
        {
            holder.photoView.setImageResource(R.drawable.avatar_f);
            holder.nicknameView.setTextColor(Color.parseColor("#FF66FF"));
            holder.profileView.setText(String.format("여%s세", AppHelper.calcAge(item.birthYear)));
        }

        // Cancelling a load still bound to this recycled view keeps an earlier item's thumbnail
        // from landing on this row.
        if (imageLoader.getLoadingUriForView(holder.photoView)!= null)
            imageLoader.cancelDisplayTask(holder.photoView);

        // 프로필 사진을 로딩한다
        if (item.photoChecked)         // 사진 정보를 이미 가져온 경우
        {
            // With photoYn other than Y the avatar set above is left in place.
            if (item.photoYn.equals("Y"))   //사진이 있는지 확인
            {
                // 확인해서 보여준 경우
                if (item.photoConfirmYn.equals("Y"))
                {
                    // The thumbnail is requested by appending &type=thumbNail to photoUri, while
                    // the full-size viewer gets the plain photoUri.
                    ProfilePhotoParams params = new ProfilePhotoParams();
                    params.setPhotoData(item.targetId, item.photoDate);

                    final String photoUri = params.photoUri;
                    imageLoader.displayImage(photoUri + "&type=thumbNail", holder.photoView, displayOptions, new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete (String imageUri, View view, Bitmap loadedImage)
                        {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            // Attached only when the load completes, so a failed load keeps the
                            // photo unclickable.
                            view.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick (View v)
                                {
                                    Intent intent = new Intent(context, PhotoActivity.class);
                                    intent.putExtra("url", photoUri);
                                    context.startActivity(intent);
                                }

                            });
                        }

                    });
                }

                // 아직 확인하지 않은 경우
                else
                {
                    // Both views are reset at the top of getView, so the next bind of this row
                    // starts from the photo again.
                    holder.photoView.setVisibility(View.GONE);
                    holder.photoCheckView.setVisibility(View.VISIBLE);
                }
            }
        }

        // 사진 정보가 없으면 가져온다
        else
        {
            // 상대방의 프로필 사진을 가져옴
            PhotoCheckTask task = new PhotoCheckTask(context, item.targetId, new ResultCallback<PhotoCheckTask>() {

                @Override
                public void onResult (PhotoCheckTask task)
                {
                    // 데이터를 갱신한다
                    if (task.isSucceeded())
                    {
                        item.photoChecked = true;
                        item.photoYn = task.getPhotoYn();    //사진이 있는지
                        item.photoConfirmYn = task.getPhotoConfirmYn(); //확인했는지
                        item.photoDate = task.getPhotoDate();
                        // The result is written into item itself, so it reaches the right row even
                        // after re-sorting; the rebind then goes through the photoChecked branch.
                        MessageListAdapter.this.notifyDataSetChanged();
                    }
                }
            });

            task.execute();
        }

        // A count of 0 hides the badge and uses the off background; any other count, e.g. 3, shows
        // "3" with the on background.
        if (item.unreadCount == 0)
        {
            holder.unConfirmCntView.setVisibility(View.GONE);
            holder.messageLayout.setBackgroundResource(R.drawable.chat_item_bg_off);
        }
        else
        {
            holder.unConfirmCntView.setVisibility(View.VISIBLE);
            holder.unConfirmCntView.setText(Integer.toString(item.unreadCount));
            holder.messageLayout.setBackgroundResource(R.drawable.chat_item_bg_on);
        }

        holder.nicknameView.setText(item.nickname);
        holder.distanceView.setText(item.distance);

        // Blocked is checked first, so a target that is both blocked and a friend is shown as
        // blocked.
        if(AppInitializer.isBlocked(item.targetId) == true)
        {
            holder.friendView.setVisibility(View.VISIBLE);
            holder.friendView.setTextColor(Color.parseColor("#FF0000"));
            holder.friendView.setText("※차단");
        }
        else if(AppInitializer.isFriend(item.targetId) == true)
        {
            holder.friendView.setVisibility(View.VISIBLE);
            holder.friendView.setTextColor(Color.parseColor("#FF6600"));
            holder.friendView.setText("♥친구");
        }
        else
        {
            holder.friendView.setVisibility(View.GONE);
        }

        // 날짜를 표시한다
        TimeFormatter formatter = new TimeFormatter();
        // A new TimeFormatter per row turns item.date into the relative text shown.
        formatter.setDate(item.date);

        String text = formatter.formatRelativeTime();
        holder.regDateView.setText(text);
        // Newlines become spaces so the last message stays on one line; a null lastMessage throws
        // here.
        holder.contentView.setText(item.lastMessage.replace("\n", " "));

        return convertView;
    }

    //----------------------------------------
    // 서브 클래스
    //----------------------------------------

    class ViewHolder
    {
        public ImageView photoView;             // 사진 뷰
        public TextView photoCheckView;         // 사진 보기 뷰

        public TextView unConfirmCntView;       // 안 읽음 카운트 뷰
        public LinearLayout messageLayout;      // 쪽지 아이템 레이아웃

        public TextView nicknameView;           // 닉네임 뷰
        public TextView profileView;            // 프로필 뷰
        public TextView distanceView;           // 거리 뷰
        public TextView friendView;             // 친구 뷰

        public TextView regDateView;            // 날짜 뷰
        public TextView contentView;            // 내용 뷰
    }
}
