/*
 * Receives Firebase Cloud Messaging callbacks: new device tokens and incoming data messages. When
 * the token changes, onNewToken hands it to sendTokenToServer, which registers it with the backend
 * using an auth token. If there is no auth token or the call fails, scheduleTokenRegistration
 * queues a WorkManager job that retries once the network is up. onMessageReceived copies the
 * message data into a Bundle and tests a chain of string flags in a fixed order. The first flag
 * equal to "true" decides the result: a membership or app notification, a link notification, or
 * refresh requests sent to TaskUIService.
 */
package com.telsarel.telsarel.fcm;

import app.data.StampCard;
import app.data.MembershipDatabase;
import app.mapper.UserPreferences;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Data;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telsarel.telsarel.Home;
import com.telsarel.telsarel.Membership;
import com.telsarel.telsarel.R;
import com.telsarel.telsarel.utilities.TaskUIService;
import com.telsarel.telsarel.utilities.AuthTokenHelper;

import events.BusinessChangedEvent;
import de.greenrobot.event.EventBus;
import devicemodel.UserDeviceInfo;
import device.UserDeviceInfoApi;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Has no fields. The only state the callbacks share is the registered token in UserPreferences and
 * the uniquely named job in WorkManager.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	/**
	 * Runs synchronously: fetchTokenBlocking and execute() both block the calling thread, so this
	 * must be called off the main thread, as onNewToken is. It ends in one of three ways: it
	 * stores the token the server echoes back, it queues a retry, or it stops on a null reply.
	 */
	private void sendTokenToServer(final String token)
	{
		String authToken = AuthTokenHelper.fetchTokenBlocking();

		// Without an auth token the backend call cannot carry an Authorization header, so
		// registration is deferred to the worker instead.
		if (authToken == null)
		{
			scheduleTokenRegistration(token);
			return;
		}

		// The anonymous initializer below captures this copy. It applies the copy to every request
		// this API client builds.
		final String finalAuthToken = authToken;

		UserDeviceInfoApi api = new UserDeviceInfoApi.UserDeviceInfoApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
				new HttpRequestInitializer()
				{
					@Override
					public void initialize(HttpRequest request)
					{
						// The token goes into the Authorization header exactly as returned, with
						// no scheme prefix added here.
						request.getHeaders().setAuthorization(finalAuthToken);
					}
				}).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

		// Starts as an empty request object. After execute() the variable holds the server's reply
		// instead, which is what gets checked and stored.
		UserDeviceInfo gcmToken = new UserDeviceInfo();

		try
		{
			// Platform 0 is sent as a fixed code. The device name is form-encoded, so a space
			// becomes '+', and "maker model" is sent as "maker+model".
			// UnsupportedEncodingException extends IOException, so an encoding failure is caught
			// by the same handler below.
			gcmToken = api.insertUserDeviceInfo(gcmToken.setToken(token)
					.setPlatform(0).setDeviceName(URLEncoder.encode(Build.MANUFACTURER + " " + Build.PRODUCT, "UTF-8"))).execute();

			// The registered token is stored only on a non-null reply, as Home compares it with the
			// current token; a null reply leaves the stored value untouched and schedules no retry.
			if (gcmToken != null)
			{
				UserPreferences.getInstance().setFirebaseMessagingId(gcmToken.getToken());
			}
		}
		catch (IOException e)
		{
			// Network and HTTP failures both land here and requeue the same token, so it is not
			// lost until a later attempt succeeds.
			scheduleTokenRegistration(token);
		}
	}

	/**
	 * Passes the token to MyListenableWorker through the input keys "RegisterGCMToken" and
	 * "Token". Those key names must match what the worker reads.
	 */
	private void scheduleTokenRegistration(String token)
	{
		Data input = new Data.Builder()
				.putBoolean("RegisterGCMToken", true)
				.putString("Token", token)
				.build();

		// Requiring CONNECTED means the job waits while the device is offline, rather than failing
		// at once.
		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();

		// The zero initial delay lets the job run as soon as the constraint holds. The exponential
		// backoff starts at 30 seconds and roughly doubles on each retry the worker requests:
		// about 30 s, 60 s, 120 s, and so on.
		OneTimeWorkRequest connectivity = (new OneTimeWorkRequest.Builder(MyListenableWorker.class))
				.setInputData(input)
				.setInitialDelay(0L, TimeUnit.SECONDS)
				.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30 * 1000, TimeUnit.MILLISECONDS)
				.setConstraints(constraints)
				.build();

		// Unique work with REPLACE means a newer token cancels any pending job for an older one.
		// At most one registration job is queued at a time.
		WorkManager.getInstance(this).enqueueUniqueWork("RegisterGCMToken", ExistingWorkPolicy.REPLACE, connectivity);
	}

	/**
	 * Every message data value arrives as a string, and the flags are compared to "true" exactly,
	 * so "True" or "1" matches nothing. Flags are tested in this order: MembershipMessage,
	 * MembershipMessageURL, TelsarelMessage, TelsarelMessageURL, ClaimedGift, ReferralSuccess.
	 * Only the first match acts. A message with no matching flag is ignored.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		FirebaseAuth mAuth = FirebaseAuth.getInstance();
		// Read once up front. Only the two membership branches use it, and both need a signed-in
		// user to look up the card.
		FirebaseUser currentUser = mAuth.getCurrentUser();

		String from = remoteMessage.getFrom();
		Bundle data = new Bundle();

		// The data map is copied into a Bundle so that later branches can read values by key and
		// pass them on. Because the source is a Map, keys are unique.
		for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet())
		{
			String key = entry.getKey();
			String value = entry.getValue();

			data.putString(key, value);
		}

		// Debug text is built but never logged.
		new StringBuilder().append("From: ").append(from);
		new StringBuilder().append("Message: ").append(data.getString("message"));

		// Messages sent to a topic do nothing here. Only messages sent directly to the device
		// reach the flag chain.
		if (from != null && from.startsWith("/topics/"))
		{
			// message received from some topic.
		} else
			{
				//Membership Messages
				if(data.get("MembershipMessage") != null && data.get("MembershipMessage").equals("true"))
				{
					// Dropped when no user is signed in. Throws if "BusinessID" is missing or not a
					// number. Without a local card the message is dropped, as in the URL branch below.
					if (currentUser == null)
					{
						return;
					}
					// Cards are looked up by the user's uid plus the business ID, so one
					// business's card can differ per signed-in account.
					StampCard stampCard = MembershipDatabase.getMembership(currentUser.getUid(), Long.valueOf(data.getString("BusinessID")));
					if (stampCard == null)
					{
						return;
					}

					Intent intent = new Intent(this, Membership.class);
					// NEW_TASK is needed because a Service has no activity task of its own.
					// CLEAR_TASK makes the tapped notification replace whatever task was open.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

					// Each card field gets its own extra. The key names are the contract with the
					// code that reads this Intent, so renaming a key here needs the same change on
					// the reading side.
					intent.putExtra("_id", stampCard.getId());
					intent.putExtra("type", stampCard.getType());
					intent.putExtra("notifications_limit", stampCard.getNotificationsLimit());
					intent.putExtra("private_member_id", stampCard.getPrivateMemberId());
					intent.putExtra("membership_status_id", stampCard.getMembershipStatusId());
					intent.putExtra("update_date", stampCard.getUpdateDate());
					intent.putExtra("bonus_reward_position", stampCard.getBonusRewardPosition());
					intent.putExtra("card_expiry_date", stampCard.getCardExpiryDate());
					intent.putExtra("feedback_last_date", stampCard.getFeedbackLastDate());
					intent.putExtra("feedback_stamps_received", stampCard.getFeedbackStampsReceived());
					intent.putExtra("number_of_stamps_on_card", stampCard.getNumberOfStampsOnCard());
					intent.putExtra("rewards_balance", stampCard.getRewardsBalance());
					intent.putExtra("stamp_last_date", stampCard.getStampLastDate());
					intent.putExtra("stamps_received", stampCard.getStampsReceived());
					intent.putExtra("points_balance", stampCard.getPointsBalance());
					intent.putExtra("points_received_after_last_feedback", stampCard.getPointsReceivedAfterLastFeedback());
					intent.putExtra("total_points_received", stampCard.getTotalPointsReceived());
					intent.putExtra("business_id", stampCard.getBusinessId());
					intent.putExtra("end_user_id", stampCard.getEndUserId());
					intent.putExtra("bonus_membership_reward_stamps_id", stampCard.getBonusMembershipRewardStampsId());
					intent.putExtra("bonus_membership_reward_stamps_description", stampCard.getBonusMembershipRewardStampsDescription());
					intent.putExtra("membership_reward_stamps_id", stampCard.getMembershipRewardStampsId());
					intent.putExtra("membership_reward_stamps_description", stampCard.getMembershipRewardStampsDescription());
					intent.putExtra("total_stamps_received", stampCard.getTotalStampsReceived());
					intent.putExtra("business_business_name", stampCard.getBusinessName());
					intent.putExtra("business_booking_url", stampCard.getBusinessBookingUrl());
					intent.putExtra("business_business_logo_url", stampCard.getBusinessLogoUrl());
					intent.putExtra("business_business_background_url", stampCard.getBusinessBackgroundUrl());
					intent.putExtra("business_business_description", stampCard.getBusinessDescription());
					intent.putExtra("business_main_text_color", stampCard.getBusinessMainTextColor());
					intent.putExtra("business_background_color", stampCard.getBusinessBackgroundColor());
					intent.putExtra("business_secondary_color", stampCard.getBusinessSecondaryColor());
					intent.putExtra("business_activate_facebook", stampCard.getBusinessActivateFacebook());
					intent.putExtra("business_activate_instagram", stampCard.getBusinessActivateInstagram());
					intent.putExtra("business_feedback_frequency", stampCard.getBusinessFeedbackFrequency());
					intent.putExtra("business_feedback_points", stampCard.getBusinessFeedbackPoints());
					intent.putExtra("business_feedback_reactivation_points", stampCard.getBusinessFeedbackReactivationPoints());
					intent.putExtra("business_points_per_currency", stampCard.getBusinessPointsPerCurrency());
					intent.putExtra("business_points_to_collect_for_referral", stampCard.getBusinessPointsToCollectForReferral());
					intent.putExtra("business_when_points_are_collected", stampCard.getBusinessWhenPointsAreCollected());
					intent.putExtra("business_avg_currency_collected_per_stamp", stampCard.getBusinessAvgCurrencyCollectedPerStamp());
					intent.putExtra("business_bonus_reward_position", stampCard.getBusinessBonusRewardPosition());
					intent.putExtra("business_card_valid_for", stampCard.getBusinessCardValidFor());
					intent.putExtra("business_feedback_max_stamps", stampCard.getBusinessFeedbackMaxStamps());
					intent.putExtra("business_feedback_stamps", stampCard.getBusinessFeedbackStamps());
					intent.putExtra("business_stamp_description", stampCard.getBusinessStampDescription());
					intent.putExtra("business_stamp_frequency", stampCard.getBusinessStampFrequency());
					intent.putExtra("business_number_of_stamps_on_card", stampCard.getBusinessNumberOfStampsOnCard());
					intent.putExtra("business_stamps_to_collect_for_referral", stampCard.getBusinessStampsToCollectForReferral());
					intent.putExtra("business_echoss_brand_key", stampCard.getBusinessEchossBrandKey());
					intent.putExtra("business_business_category_id", stampCard.getBusinessCategoryId());
					intent.putExtra("business_business_group_id", stampCard.getBusinessGroupId());
					intent.putExtra("business_membership_reward_referral_description", stampCard.getBusinessMembershipRewardReferralDescription());
					intent.putExtra("business_bonus_membership_reward_stamps_id", stampCard.getBusinessBonusMembershipRewardStampsId());
					intent.putExtra("business_bonus_membership_reward_stamps_description", stampCard.getBusinessBonusMembershipRewardStampsDescription());
					intent.putExtra("business_membership_reward_stamps_id", stampCard.getBusinessMembershipRewardStampsId());
					intent.putExtra("business_membership_reward_stamps_description", stampCard.getBusinessMembershipRewardStampsDescription());
					intent.putExtra("group_button_img_url", stampCard.getGroupButtonImgUrl());

					// The local_* values carry on-device sync and notification state alongside the
					// server fields.
					intent.putExtra("local_synced_status", stampCard.getLocalSyncedStatus());
					intent.putExtra("local_points_not_synced", stampCard.getLocalPointsNotSynced());
					intent.putExtra("local_stamps_not_synced", stampCard.getLocalStampsNotSynced());
					intent.putExtra("local_reward_expired_notification_date", stampCard.getLocalRewardExpiredNotificationDate());

					// Each image blob is attached only when present and at most 300000 bytes. A
					// larger image is simply left out, which keeps the Intent's extras small
					// enough to pass to the system.
					if((stampCard.getLocalBusinessBackgroundBlob()) != null && ((stampCard.getLocalBusinessBackgroundBlob()).length <= 300000))
					{
						intent.putExtra("local_business_background_blob", stampCard.getLocalBusinessBackgroundBlob());
					}

					if((stampCard.getLocalBusinessLogoBlob()) != null && ((stampCard.getLocalBusinessLogoBlob()).length <= 300000))
					{
						intent.putExtra("local_business_logo_blob", stampCard.getLocalBusinessLogoBlob());
					}

					if((stampCard.getLocalGroupButtonImgBlob()) != null && ((stampCard.getLocalGroupButtonImgBlob()).length <= 300000))
					{
						intent.putExtra("local_group_button_img_blob", stampCard.getLocalGroupButtonImgBlob());
					}

					// The message text travels with the Intent too, separate from the
					// notification's own text.
					intent.putExtra("Message", data.getString("Message"));

					PendingIntent pendingIntent;

					// addParentStack adds the parent activities declared for Membership in the
					// manifest. Back from Membership then goes to its parent rather than leaving
					// the app.
					TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
					taskStackBuilder.addParentStack(Membership.class);
					taskStackBuilder.addNextIntent(intent);



					// The request code is taken from the business ID, so each business has its own
					// PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras with the latest
					// card data for that business.
					pendingIntent = taskStackBuilder.getPendingIntent(Long.valueOf(data.getString("BusinessID")).intValue(),
							PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

					// The ID is epoch seconds modulo Integer.MAX_VALUE. For example,
					// 1,700,000,000,000 ms becomes 1,700,000,000, which is below the limit and
					// unchanged. Two notifications posted within the same second share an ID, so
					// the later one replaces the earlier.
					int notificationId = (int) (new Date().getTime()/1000L%Integer.MAX_VALUE);

					// The pattern reads: wait 0 ms, vibrate 500, pause 500, vibrate 500.
					long[] pattern = {0, 500, 500, 500};

					Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

					// "default" is only a placeholder channel. On Android O and later it is
					// overwritten by setChannelId below, and earlier versions ignore channels.
					NotificationCompat.Builder notification = new NotificationCompat.Builder(this,"default")
							.setSmallIcon(R.drawable.telsarel_y_small_logo_white_transaprent)
							.setColor(getResources().getColor(R.color.telsarel))
							.setContentTitle(stampCard.getBusinessName())
							.setContentText(data.getString("Message"))
							.setAutoCancel(true)
							.setOnlyAlertOnce(true)
							.setLights(Color.BLUE, 1000, 1000)
							.setSound(notificationSound)
							.setVibrate(pattern)
							.setContentIntent(pendingIntent)
							.setStyle(new NotificationCompat.BigTextStyle()
									.bigText(data.getString("Message")));

					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

					// Creating a channel that already exists does not reset settings the user
					// changed, so calling this on every message is harmless.
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
					{
						NotificationChannel channel = new NotificationChannel("membership", "Stampora Membership Messages", NotificationManager.IMPORTANCE_HIGH);
						notificationManager.createNotificationChannel(channel);
						notification.setChannelId("membership");
					}

					// Posting with an ID that is still showing replaces that notification.
					// setOnlyAlertOnce then keeps the replacement from sounding or vibrating
					// again.
					notificationManager.notify(notificationId, notification.build());
				}
				else
				{
					//Membership Messages with URL Link to Open new activity
					if(data.get("MembershipMessageURL") != null && data.get("MembershipMessageURL").equals("true"))
					{
						// This branch needs a signed-in user and a numeric BusinessID, just like
						// the membership branch. The card is used only for the notification title.
						if (currentUser == null)
						{
							return;
						}
						StampCard stampCard = MembershipDatabase.getMembership(currentUser.getUid(), Long.valueOf(data.getString("BusinessID")));

						// With no local card for this business, nothing is shown and the message
						// is dropped.
						if(stampCard != null)
						{
							// ACTION_VIEW with the MessageURL lets the system pick the app that
							// handles the link. The branch expects MessageURL to be present.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(data.getString("MessageURL")));
							int notificationId = (int) (new Date().getTime() / 1000L % Integer.MAX_VALUE);

							PendingIntent pendingIntent;

							// FLAG_IMMUTABLE only exists from API 23 (M), so older versions pass
							// 0.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
							{
								// Request code 0 is shared, but the Intent's data URI is part of
								// PendingIntent matching. Different URLs therefore get separate
								// PendingIntents, while the same URL reuses the existing one.
								pendingIntent = PendingIntent.getActivity(this, 0,
										intent, 0);
							}
							else
							{
								pendingIntent = PendingIntent.getActivity(this, 0,
										intent, PendingIntent.FLAG_IMMUTABLE);
							}

							long[] pattern = {0, 500, 500, 500};

							Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

							NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "default")
									.setSmallIcon(R.drawable.telsarel_y_small_logo_white_transaprent)
									.setColor(getResources().getColor(R.color.telsarel))
									.setContentTitle(stampCard.getBusinessName())
									.setContentText(data.getString("Message"))
									.setAutoCancel(true)
									.setOnlyAlertOnce(true)
									.setLights(Color.BLUE, 1000, 1000)
									.setSound(notificationSound)
									.setVibrate(pattern)
									.setContentIntent(pendingIntent)
									.setStyle(new NotificationCompat.BigTextStyle()
											.bigText(data.getString("Message")));

							// The channel setup and posting below follow the same steps as the
							// membership notification above.
							NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

							if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
							{
								NotificationChannel channel = new NotificationChannel("membership", "Stampora Membership Messages", NotificationManager.IMPORTANCE_HIGH);
								notificationManager.createNotificationChannel(channel);
								notification.setChannelId("membership");
							}

							notificationManager.notify(notificationId, notification.build());
						}
					}
					else
					{
						//App Messages
						if(data.get("TelsarelMessage") != null && data.get("TelsarelMessage").equals("true"))
						{
							// App-wide messages need no signed-in user or card. The title is the
							// app name, and tapping opens Home with the TelsarelMessage flag and
							// the text in extras.
							Bundle extras = new Bundle();

							extras.putBoolean("TelsarelMessage", true);
							extras.putString("Message", data.getString("Message"));

							Intent intent = new Intent(this, Home.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.putExtras(extras);

							PendingIntent pendingIntent;

							TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
							// No parent stack is added, because Home is the only activity in this
							// back stack.
							taskStackBuilder.addNextIntent(intent);

							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
							{
								// All app messages share request code 311. FLAG_UPDATE_CURRENT
								// makes them share one PendingIntent carrying the latest extras,
								// so tapping any older app notification opens Home with the newest
								// message.
								pendingIntent = taskStackBuilder.getPendingIntent(311,
										PendingIntent.FLAG_UPDATE_CURRENT);
							}
							else
							{
								pendingIntent = taskStackBuilder.getPendingIntent(311,
										PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
							}

							int notificationId = (int) (new Date().getTime() / 1000L % Integer.MAX_VALUE);

							long[] pattern = {0, 500, 500, 500};

							Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

							// When Message is missing, nothing is posted, although the
							// PendingIntent above has already been created or updated.
							if (data.getString("Message") != null)
							{
								NotificationCompat.Builder notification = new NotificationCompat.Builder(this,"default")
										.setSmallIcon(R.drawable.telsarel_y_small_logo_white_transaprent)
										.setColor(getResources().getColor(R.color.telsarel))
										.setContentTitle(getResources().getString(R.string.app_name))
										.setContentText(data.getString("Message"))
										.setAutoCancel(true)
										.setOnlyAlertOnce(true)
										.setLights(Color.BLUE, 1000, 1000)
										.setSound(notificationSound)
										.setVibrate(pattern)
										.setContentIntent(pendingIntent)
										.setStyle(new NotificationCompat.BigTextStyle()
												.bigText(data.getString("Message")));

								NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

								if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
								{
									// App messages use a separate "generic" channel, so users can
									// silence them apart from membership messages.
									NotificationChannel channel = new NotificationChannel("generic", "Stampora Messages", NotificationManager.IMPORTANCE_HIGH);
									notificationManager.createNotificationChannel(channel);
									notification.setChannelId("generic");
								}

								notificationManager.notify(notificationId, notification.build());
							}
						}
						else
						{
							//App Messages with URL Link to Open new activity
							if(data.get("TelsarelMessageURL") != null && data.get("TelsarelMessageURL").equals("true"))
							{
								// Unlike the membership link branch, this one needs no signed-in
								// user or card. It also expects MessageURL to be set.
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(data.getString("MessageURL")));
								int notificationId = (int) (new Date().getTime() / 1000L % Integer.MAX_VALUE);

								PendingIntent pendingIntent;

								// Same API split as the membership link branch: FLAG_IMMUTABLE is
								// only passed from M onward.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
								{
									pendingIntent = PendingIntent.getActivity(this, 0,
											intent, 0);
								}
								else
								{
									pendingIntent = PendingIntent.getActivity(this, 0,
											intent, PendingIntent.FLAG_IMMUTABLE);
								}

								long[] pattern = {0, 500, 500, 500};

								Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

								// The title is the app name because there is no business card here
								// to take a name from.
								NotificationCompat.Builder notification = new NotificationCompat.Builder(this,"default")
										.setSmallIcon(R.drawable.telsarel_y_small_logo_white_transaprent)
										.setColor(getResources().getColor(R.color.telsarel))
										.setContentTitle(getResources().getString(R.string.app_name))
										.setContentText(data.getString("Message"))
										.setAutoCancel(true)
										.setOnlyAlertOnce(true)
										.setLights(Color.BLUE, 1000, 1000)
										.setSound(notificationSound)
										.setVibrate(pattern)
										.setContentIntent(pendingIntent)
										.setStyle(new NotificationCompat.BigTextStyle()
												.bigText(data.getString("Message")));

								NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

								// Shares the "generic" channel with the plain app messages above.
								if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
								{
									NotificationChannel channel = new NotificationChannel("generic", "Stampora Messages", NotificationManager.IMPORTANCE_HIGH);
									notificationManager.createNotificationChannel(channel);
									notification.setChannelId("generic");
								}

								notificationManager.notify(notificationId, notification.build());
							}
							else
							{
								//Received Claimed Gift Message
								if (data.get("ClaimedGift") != null && data.get("ClaimedGift").equals("true"))
								{
									// Posts the voucher code to subscribers on the default
									// EventBus before the refresh requests, so open screens can
									// react without waiting for the pulls.
									EventBus.getDefault().post(new BusinessChangedEvent(data.getString("VoucherCode")));

									try
									{
										// Each extra asks TaskUIService for a separate pull, sent
										// as its own startService call. If starting a service
										// throws IllegalStateException, which Android O and later
										// do for background starts, the remaining calls in this
										// block are skipped and the message is otherwise ignored.
										Intent pullRewards = new Intent(this, TaskUIService.class);
										pullRewards.putExtra("PullMembershipRewards", true);
										startService(pullRewards);

										Intent pullMemberships = new Intent(this, TaskUIService.class);
										pullMemberships.putExtra("PullMemberships", true);
										startService(pullMemberships);

										Intent pullBusinessRewards = new Intent(this, TaskUIService.class);
										pullBusinessRewards.putExtra("PullBusinessRewards", true);
										startService(pullBusinessRewards);
									}
									catch(IllegalStateException ignored)
									{

									}
								}
								else
								{
									// A successful referral refreshes the same data as a claimed
									// gift, plus membership referral rewards. No EventBus event is
									// posted here.
									if(data.get("ReferralSuccess") != null && data.get("ReferralSuccess").equals("true"))
									{
										try
										{
											// Same failure rule as above: one
											// IllegalStateException skips the rest of these four
											// requests.
											Intent pullRewards = new Intent(this, TaskUIService.class);
											pullRewards.putExtra("PullMembershipRewards", true);
											startService(pullRewards);

											Intent pullMemberships = new Intent(this, TaskUIService.class);
											pullMemberships.putExtra("PullMemberships", true);
											startService(pullMemberships);

											Intent pullReferralRewards = new Intent(this, TaskUIService.class);
											pullReferralRewards.putExtra("PullMembershipReferralRewards", true);
											startService(pullReferralRewards);

											Intent pullBusinessRewards = new Intent(this, TaskUIService.class);
											pullBusinessRewards.putExtra("PullBusinessRewards", true);
											startService(pullBusinessRewards);
										}
										catch(IllegalStateException ignored)
										{

										}
									}
								}
							}
						}
					}
				}
			}
	}

	/**
	 * Firebase calls this whenever the device's registration token is issued or rotated. The new
	 * token must reach the backend, or pushes for this device stop arriving there.
	 */
	@Override
	public void onNewToken(String token)
	{
		// The superclass call comes first, so the base class handles the token before the app's
		// own registration runs.
		super.onNewToken(token);

		// FirebaseMessagingService runs this callback off the main thread, which the blocking
		// network work in sendTokenToServer relies on.
		sendTokenToServer(token);
	}
}
