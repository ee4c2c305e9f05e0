/*
 * Binds each nearby user in an item list to a row showing a photo or avatar, nickname with gender
 * and age, intro, distance and an action button. The list is filled elsewhere, followed by a call
 * to notifyDataSetChanged; the adapter only reads it. Rows are recycled through a ViewHolder, so
 * getView resets state a previous user may have left. The current user's id, nickname and a packed
 * info string are read once from UserSession at construction and reused for the message dialog.
 */
package newapp.picture.test.around.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import newapp.picture.test.around.model.AroundItem;
import newapp.picture.test.around.model.AroundItemList;
import newapp.picture.test.common.PhotoActivity;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.common.util.TimeFormatter;
import newapp.picture.test.message.popup.MessagePopup;
import newapp.picture.test.profile.request.ProfilePhotoParams;

public class AroundAdapter extends BaseAdapter {
	private String myUserId;
	private String myNickname;
	private String myInfo;
	
	private LayoutInflater inflater;
	
	/**
	 * One loader for all rows; the options show an empty placeholder while loading, for an empty
	 * URI and on failure, and cache both in memory and on disk.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.empty)
		.showImageForEmptyUri(R.drawable.empty)
		.showImageOnFail(R.drawable.empty)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.resetViewBeforeLoading(true).delayBeforeLoading(0)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
	
	private Context context;
	private AroundItemList items;
	
	/**
	 * Read in getView for every row, so it must be set before the list holds any row.
	 */
	private String category;
	
	public AroundAdapter(Context context, AroundItemList items) {
		this.context = context;
		this.items = items;
		
		initialize();
	}
	
	private void initialize() {
		// A null list is replaced by an empty one, so getItems never returns null and callers can
		// fill it in place.
		if (items == null) items = new AroundItemList();
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		imageLoader = ImageLoader.getInstance();
        // The loader is set up here only if nothing has initialised it yet.
        if (!imageLoader.isInited()) {
        	AppHelper.initImageLoader(context);
        }
        
        UserSession userStore = UserSession.getInstance(context);
        myNickname = userStore.getNickname();
        myUserId = userStore.getUserId();
        // Sender info for the message dialog: user id, nickname, gender and age joined by triple
        // slashes.
        myInfo = myUserId + "///" + userStore.getNickname() + "///" + userStore.getGender() + "///" + userStore.getAge();
	}
	
	public AroundItem getAroundItem(int position) {
		return items.get(position);
	}
	
	public AroundItemList getItems() {
		return items;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return getAroundItem(position);
	}

	/**
	 * Ids are row positions, not user ids.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	class ViewHolder {
		ImageView photo;
		TextView checkText;
		TextView profileText;
		TextView introText;
		TextView distanceText;
		Button actionButton;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_around, parent, false);
			
			holder = new ViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.photo_iv);
			holder.checkText = (TextView) convertView.findViewById(R.id.photo_check_tv);
			holder.profileText = (TextView) convertView.findViewById(R.id.profile_tv);
			holder.introText = (TextView) convertView.findViewById(R.id.intro_tv);
			holder.distanceText = (TextView) convertView.findViewById(R.id.distance_tv);
			holder.actionButton = (Button) convertView.findViewById(R.id.action_btn);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		AroundItem item = getAroundItem(position);

		// set image
		holder.photo.setVisibility(View.VISIBLE);
    	// Visibility is reset because a recycled row may have hidden the photo for an unconfirmed
    	// one.
    	holder.checkText.setVisibility(View.GONE);
    	// A recycled row may still hold another user's enlarge handler.
    	holder.photo.setOnClickListener(null);
    	// Gender 남 selects the male avatar and a blue name; any other value selects the female
    	// ones. The avatar stays as the fallback when no photo loads.
    	if (item.gender.equals("남")) {
    		holder.photo.setImageResource(R.drawable.avatar_m);
    		holder.profileText.setTextColor(Color.parseColor("#6699FF"));
    	} else {
        	holder.photo.setImageResource(R.drawable.avatar_f);
        	holder.profileText.setTextColor(Color.parseColor("#FF66FF"));
        }

		// Cancels a load still pending for the user this view showed before, so a late image
		// cannot land on this row.
		if (imageLoader.getLoadingUriForView(holder.photo) != null) {
			imageLoader.cancelDisplayTask(holder.photo);
		}

		// A confirmed photo loads its thumbnail; a photo awaiting confirmation hides the image and
		// shows the check text; no photo keeps the avatar.
		if (item.photoYn.equals("Y")) {
			if (item.photoConfirmYn.equals("Y")) {
				final ProfilePhotoParams params = new ProfilePhotoParams();
				params.setPhotoData(item.userId, item.photoName);
				final String photoUri = params.photoUri;
		
				// The handler that opens the full photo is attached only once the thumbnail has
				// loaded, so a failed load leaves the photo not clickable.
				imageLoader.displayImage(photoUri + "&type=thumbNail", holder.photo, displayOptions, 
					new SimpleImageLoadingListener() {
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						view.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(context, PhotoActivity.class);
								intent.putExtra("url", photoUri);
								context.startActivity(intent);
							}
						});	
					}
				});
			} else {
				holder.photo.setVisibility(View.GONE);
		    	holder.checkText.setVisibility(View.VISIBLE);
			}
		}
		
		// set profile
		holder.profileText.setText(
				String.format("%s (%s%s세)", item.nickname, item.gender, AppHelper.calcAge(item.birth)));

		// set intro
		holder.introText.setText(item.intro);
		
		// show last access time for recent categories
		if (category.equals("recentF") || category.equals("recentM")) {
			// Appends a relative last access time on a new line below the intro.
			holder.introText.setText(holder.introText.getText() + "\n" +
				new TimeFormatter(item.lastAccess).formatRelativeTime() + " 접속");
		}

		// set distance
		holder.distanceText.setText(AppHelper.distanceKm(item.latitude, item.longitude) + "km");
		
		// set action button
		if (item.userId.equals(myUserId)) {
			// The user's own row gets a label and a cleared handler, so a recycled row keeps no
			// other user's send action.
			holder.actionButton.setText("나");
			holder.actionButton.setBackgroundResource(R.drawable.btn_bg_off);
			holder.actionButton.setOnClickListener(null);
		} else {
			holder.actionButton.setText("쪽지\n쓰기");
			holder.actionButton.setBackgroundResource(R.drawable.btn_bg_x);
			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Title and recipient info are built at click time; the info joins id,
					// nickname, gender, age and distance in km with triple slashes.
					final String msgTitle = String.format("%s (%s%s세)", item.nickname, item.gender, AppHelper.calcAge(item.birth));
					final String msgConf = item.userId + "///" + item.nickname + "///" + item.gender + "///" + 
						AppHelper.calcAge(item.birth) + "///" + AppHelper.distanceKm(item.latitude, item.longitude);
					MessagePopup.showSendDialog(context, msgTitle, "Around", myNickname, myInfo, msgConf);
				}
			});
		}
		
		return convertView;
	}
}
