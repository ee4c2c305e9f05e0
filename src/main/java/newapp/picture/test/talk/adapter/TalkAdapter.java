/*
 * Backs a ListView of talk posts held in a TalkList, building each row from item_talk with a
 * ViewHolder kept in the row's tag. Each row shows the post text, a region, name, age and distance
 * line, either the attached photo or the author's profile photo as a thumbnail, the profile photo
 * again, and one action button. Thumbnails load through the shared ImageLoader with memory and
 * disk caching, and tapping a loaded one opens PhotoActivity with the full URI. The button offers
 * deletion through TalkEventDialog on the user's own posts, removing the post after a successful
 * delete, and opens a message popup to the author on everyone else's.
 */
package newapp.picture.test.talk.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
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
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.profile.request.ProfilePhotoParams;
import newapp.picture.test.message.popup.MessagePopup;
import newapp.picture.test.talk.dialog.TalkEventDialog;
import newapp.picture.test.talk.model.Talk;
import newapp.picture.test.talk.model.TalkList;
import newapp.picture.test.talk.task.DeleteTalkTask;

public class TalkAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Shows the empty drawable while loading, for an empty URI and on failure; resetting before
	 * loading clears a recycled row's old image.
	 */
	protected DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.empty)
	.showImageForEmptyUri(R.drawable.empty)
	.showImageOnFail(R.drawable.empty)
	.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	.resetViewBeforeLoading(true)
	.delayBeforeLoading(0)
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.build();

	/**
	 * The adapter changes this list in place, and getTalks returns the same instance.
	 */
	private TalkList talks;
	private Context context;
	private String userName;
	private String userId;
	private String userKey;

	public TalkAdapter(Context context, TalkList talks) {
		this.context = context;
		this.talks = talks;

		initState();
	}

	private void initState() {
		// A null list is replaced with an empty one so getCount and getView never see null.
		if (talks == null) {
			talks = new TalkList();
		}
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			AppHelper.initImageLoader(context);
		}
		UserSession session = UserSession.getInstance(context);
		userName = session.getNickname();
		userId = session.getUserId();
		// Sender key for the message popup: user id u1, nickname N, gender G and age 30 give
		// "u1///N///G///30".
		this.userKey = userId + "///" + session.getNickname() + "///" + session.getGender() + "///" + session.getAge();

	}

	public Talk getTalk(int i) {
		return this.talks.get(i);
	}
	
	public TalkList getTalks(){
		return this.talks;
	}
	
	/**
	 * Matches by id through indexOfId, so another Talk object with the same id is removed too; the
	 * list is refreshed even when nothing matched.
	 */
	public void removeTalk(Talk talk) {
		int index = talks.indexOfId(talk.id);
		if (index != -1) {
			talks.remove(index);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Ids are numeric strings, and parseInt throws on anything else. With ids "12", "9", "5" in
	 * list order this returns 5; an empty list gives 0.
	 */
	public int getLastTalkId() {
		int id;
		if (getCount() > 0) {
			id = Integer.parseInt(getTalk(getCount() - 1).id);
		} else {
			id = 0;
		}
		return id;
	}

	@Override
	public int getCount() {
		return this.talks.size();
	}

	@Override
	public Object getItem(int position) {
		return getTalk(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an item's id shifts after a removal above it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_talk, parent, false);
			vh = new ViewHolder();
			vh.photoView = (ImageView) convertView.findViewById(R.id.photo_iv);
			vh.checkView = (TextView) convertView.findViewById(R.id.photo_check_tv);
			vh.contentView = (TextView) convertView.findViewById(R.id.content_tv);
			vh.infoView = (TextView) convertView.findViewById(R.id.info_tv);				
			vh.profileView = (ImageView) convertView.findViewById(R.id.profile_photo_iv);
			vh.profileCheckView = (TextView) convertView.findViewById(R.id.profile_photo_check_tv);
			vh.actionButton = (Button) convertView.findViewById(R.id.action_btn);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}		
		final ViewHolder viewHolder = vh;
		Talk talk = getTalk(position);
		// A recycled row's ImageView may still be bound to a load for an earlier post; cancelling
		// it keeps that late result out of this row.
		if (imageLoader.getLoadingUriForView(viewHolder.photoView) != null) {
			imageLoader.cancelDisplayTask(viewHolder.photoView);
		}		

		// "Y" shows the attached photo and "C" shows the check label. Any other status shows the
		// author's profile photo only when the post opted in and the photo exists and is
		// confirmed. An opted-in photo that is not yet confirmed shows the check label, and in
		// every other case both views are hidden.
		if (talk.photoStatus.equals("Y")) {
			viewHolder.photoView.setVisibility(View.VISIBLE);
			viewHolder.checkView.setVisibility(View.GONE);
			final String photoUri = talk.getPhotoUri();
			// The list loads the thumbnail variant, but the click opens the URI without the
			// suffix; the click listener is attached only after the thumbnail loaded.
			imageLoader.displayImage(photoUri + "&type=thumbNail", viewHolder.photoView, displayOptions, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);							
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context, PhotoActivity.class);
									intent.putExtra("url", photoUri);
									context.startActivity(intent);
								}
							});
						}
			});
		} else if (talk.photoStatus.equals("C")) {
			viewHolder.photoView.setVisibility(View.GONE);
			viewHolder.checkView.setVisibility(View.VISIBLE);
		} else {
			if (talk.showProfileYn.equals("Y") && talk.profilePhotoYn.equals("Y")) {						
				if (talk.profileConfirmYn.equals("Y")) {
					viewHolder.photoView.setVisibility(View.VISIBLE);
					viewHolder.checkView.setVisibility(View.GONE);
					ProfilePhotoParams photoParams = new ProfilePhotoParams();
					photoParams.setPhotoData(talk.userId, talk.photoDate);					
					final String photoUri = photoParams.photoUri;
					imageLoader.displayImage(photoUri + "&type=thumbNail", viewHolder.photoView, displayOptions, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);							
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context, PhotoActivity.class);
									intent.putExtra("url", photoUri);
									context.startActivity(intent);
								}
							});
						}
					});
				} else {
					viewHolder.photoView.setVisibility(View.GONE);
					viewHolder.checkView.setVisibility(View.VISIBLE);
				}
			} else {
				viewHolder.photoView.setVisibility(View.GONE);
				viewHolder.checkView.setVisibility(View.GONE);
			}
		}

		viewHolder.contentView.setText(talk.content);
		
		String nameColor;
		if (talk.getGender().equals("남")) {
			nameColor = "#6699FF";
		} else {
			nameColor = "#FF66FF";
		}
		// distance arrives as a decimal string and is rounded to whole km, so "3.6" shows as 4km
		// and "2.5" as 3km.
		long distance = Math.round(Double.parseDouble(talk.distance));
		// Html.fromHtml renders the font tag so only the name is colored, blue for "남" and pink
		// otherwise.
		String infoHtml =  talk.region + " <font color=\"" + nameColor + "\">" + talk.name + "</font>"
					+ " " + talk.age + " " + distance + "km"; 
		viewHolder.infoView.setText(Html.fromHtml(infoHtml));

		
		if (imageLoader.getLoadingUriForView(viewHolder.profileView) != null) {
			imageLoader.cancelDisplayTask(viewHolder.profileView);
		}
		// Both profile views are hidden first because a recycled row may still show another post's
		// state.
		viewHolder.profileView.setVisibility(View.GONE);
		viewHolder.profileCheckView.setVisibility(View.GONE);
		if (talk.profilePhotoYn.equals("Y")) {
			if (talk.profileConfirmYn.equals("Y")) {
				viewHolder.profileView.setVisibility(View.VISIBLE);
				ProfilePhotoParams photoParams = new ProfilePhotoParams();
				photoParams.setPhotoData(talk.userId, talk.photoDate);					
				final String photoUri = photoParams.photoUri;
				imageLoader.displayImage(photoUri + "&type=thumbNail", viewHolder.profileView, displayOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);							
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, PhotoActivity.class);
								intent.putExtra("url", photoUri);
								context.startActivity(intent);
							}
						});
					}
				});
			} else {
				viewHolder.profileCheckView.setVisibility(View.VISIBLE);
			}
		}		

		// Ownership is decided by comparing the post's userId with the session id read in
		// initState.
		if (talk.userId.equals(userId)) {			
			viewHolder.actionButton.setText("삭제");
			viewHolder.actionButton.setTextColor(Color.parseColor("#CC0033"));
			viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TalkEventDialog.show(context, talk, new ResultCallback<DeleteTalkTask>() {						
						@Override
						public void onResult(DeleteTalkTask deleteTalkTask) {
							if (deleteTalkTask.isDeleted()) {
								// Removal from the adapter happens only after the server reports
								// the post deleted.
								removeTalk(talk);
							}
						}
					});
				}
			});
		} else {
			viewHolder.actionButton.setText("쪽지쓰기");
			viewHolder.actionButton.setTextColor(Color.parseColor("#000000"));
			viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The subject is "name (age)", and the recipient id joins userId, name,
					// gender, region and rounded distance with ///. The body quotes the row's
					// visible text and starts with "#id"; when photoStatus is not "N", that first
					// line is the photo marker instead.
					String subject = talk.name + " ("+ talk.age + ")";
					String id = talk.userId + "///" + talk.name + "///" + talk.getGender() + "///" + talk.getRegion() + "///" + distance;
					String body = "#" + talk.id + "\n";
					if (!talk.photoStatus.equals("N")) {
						body = "[사진]\n";
					}

					body += "내용: " + viewHolder.contentView.getText().toString() + "\n";
					body += "작성자: " + viewHolder.infoView.getText().toString() + "\n";
					
					MessagePopup.showSendWithReportDialog(context, subject, "Talk",  userName, userKey, id, body);
				}
			});
		}
		
		return convertView;
	}	

	/**
	 * Child views of one row, looked up once at inflation and reused whenever the row is recycled.
	 */
	class ViewHolder {
		ImageView photoView;
		TextView checkView;
		TextView contentView;
		TextView infoView;

		ImageView profileView;
		TextView profileCheckView;
		Button actionButton;
	}
}
