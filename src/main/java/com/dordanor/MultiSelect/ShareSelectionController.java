/*
 * Lets the user pick photos from an album and share a link to them with another app. Below the
 * base grid sits a panel of share buttons, one per target found on the device plus a general one,
 * and its title tracks the selection count. A tap with nothing selected shows an alert. Otherwise
 * a background thread asks the cloud uploader to generate the share while a loading screen is
 * shown, and the result goes out as an ACTION_SEND intent through the system chooser. The chooser
 * reports the picked target to IntentChosenBroadcast, which logs it and notifies the main
 * activity.
 */
package com.dordanor.MultiSelect;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.MainActivity;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.BorderDrawable;
import com.dordanor.Views.Label;
import com.dordanor.Views.SimpleButton;
import com.dordanor.Views.StaticGridView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShareSelectionController extends BaseMultiSelectController
{
	/**
	 * Album whose selected photos are shared; fixed for the controller's lifetime.
	 */
	private final Album				mAlbum;
	/**
	 * Panel title rewritten by onSelectionChanged; null until createView runs.
	 */
	private Label					mButtonsTitle;

	public ShareSelectionController(@NonNull BaseActivity activity, @NonNull Album album)
	{
		super(activity);
		mAlbum = album;
		setQuads(album.getQuads());
		setTitle(StringsLocalizer.Localize("SHARE PHOTOS"));
	}

	@Nullable
	@Override
	protected View createView()
	{
		Context context = getActivity();
		View result = super.createView();

		LinearLayout contentLayout = getContentLayout();
		StaticGridView buttonsView = new StaticGridView(context);
		buttonsView.setBackground(BorderDrawable.create(context, StyleGuide.COLOR.BACKGROUND_LIGHT, StyleGuide.COLOR.SEPARATOR, 2));
		buttonsView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Buttons are built once here, so the targets reflect the apps installed when the view is
		// created.
		buttonsView.setCellViews(buildShareButtons());
		contentLayout.addView(buttonsView);
		// The panel joins an already built layout, so layout is requested again for both the
		// content and the grid.
		contentLayout.requestLayout();
		getGridView().requestLayout();

		mButtonsTitle = new Label(context);
		mButtonsTitle.setStyle(StyleGuide.Style.H3);
		mButtonsTitle.setColor(StyleGuide.COLOR.TITLE);
		mButtonsTitle.setGravity(Gravity.CENTER);
		buttonsView.setTitleView(mButtonsTitle);
		// Called after the title label exists to give it its initial text.
		onSelectionChanged();

		return result;
	}

	private List<View> buildShareButtons()
	{
		Context context = getActivity();
		ArrayList<View> result = new ArrayList<>();

		// Mail and More both share without a package, so each opens the full chooser for the
		// intent type.
		if (isMailClientPresent())
		{
			result.add(createButton("Menu/mail_share_menu", "Mail", new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					shareToApp(null, false, null, null);
				}
			}));
		}

		// Offered only on devices with telephony; the default SMS app's package limits the chooser
		// to it, and with no default SMS app the package is null and the chooser is unrestricted.
		if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
		{
			result.add(createButton("Menu/massage_share_menu", "Message", new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					shareToApp(Telephony.Sms.getDefaultSmsPackage(getActivity()), false, null, Intent.CATEGORY_DEFAULT);
				}
			}));
		}

		// App-specific buttons appear only when their package is installed and send the intent to
		// that package alone.
		if (isPackageInstalled("com.facebook.katana"))
		{
			result.add(createButton("Menu/facebook_share_menu", "Facebook", new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					shareToApp("com.facebook.katana", false, null, null);
				}
			}));
		}

		if (isPackageInstalled("com.whatsapp"))
		{
			result.add(createButton("Menu/whatsapp_share_menu", "WhatsApp", new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					shareToApp("com.whatsapp", false, null, null);
				}
			}));
		}

		if (isPackageInstalled("com.facebook.orca"))
		{
			result.add(createButton("Menu/messanger_share_menu", "Messenger", new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					shareToApp("com.facebook.orca", false, null, null);
				}
			}));
		}

		result.add(createButton("Menu/more_share_menu", "More", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareToApp(null, false, null, null);
			}
		}));

		return result;
	}

	private View createButton(String icon, String title, View.OnClickListener clickListener)
	{
		Context ctx = getActivity();
		SimpleButton btn = new SimpleButton(ctx);
		btn.setDrawable(IconFactory.getIconDrawable(icon, StyleGuide.COLOR.TITLE));
		btn.setText(StringsLocalizer.Localize(title));
		btn.setContentPlacement(SimpleButton.ContentPlacement.Center);
		btn.setInternalPadding(UIUtils.dpToPxi(10.0f, ctx));
		btn.getLabel().setStyle(StyleGuide.Style.REGULAR);
		btn.getLabel().setColor(StyleGuide.COLOR.TEXT_BODY);
		// A null listener leaves the button without a click action.
		if (clickListener != null)
		{
			btn.setOnClickListener(clickListener);
		}

		return btn;
	}

	private boolean isPackageInstalled(String packagename)
	{
		boolean result;
		try
		{
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which becomes false.
			getActivity().getPackageManager().getPackageInfo(packagename, 0);
			result = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			result = false;
		}

		return result;
	}

	public boolean isMailClientPresent()
	{
		// Asks whether any activity handles ACTION_SEND with the email MIME type; an empty result
		// hides the mail button.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		PackageManager packageManager = getActivity().getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

		return list.size() != 0;
	}

	@Override
	protected void onSelectionChanged()
	{
		int size = getSelectedIndexes().size();
		String title;
		// For example, 3 selected gives "Share 3 photos via", 1 gives the singular prompt, and 0
		// asks the user to select.
		if (size > 1)
		{
			title = StringsLocalizer.localize("Share %d photos via", size);
		}
		else if (size > 0)
		{
			title = StringsLocalizer.Localize("Share photo via");
		}
		else
		{
			title = StringsLocalizer.Localize("Select photos to share");
		}

		mButtonsTitle.setText(title);
	}

	private void showNoSelectionAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(StringsLocalizer.Localize("Please select the photos you\u2019d like to share first"));
		builder.setPositiveButton(StringsLocalizer.Localize("OK"), null);
		builder.create().show();
	}

	private void shareToApp(@Nullable final String packageId, boolean asHTML, final String customType, String category)
	{
		final List<AnnotatedQuad> quads = getSelectedQuads();
		// Share buttons stay tappable with an empty selection, so the check happens here.
		if (quads.size() <= 0)
		{
			showNoSelectionAlert();
		}
		else
		{
			// Every button passes asHTML false, so the performer receives a null html and
			// shareUsingIntent takes its plain-text branch.
			performShare(mAlbum, quads.toArray(new AnnotatedQuad[0]), asHTML, new SharePerformer()
			{
				@Override
				public void doShare(JSONObject shareData, Spanned html)
				{
					shareUsingIntent(shareData, html, packageId, customType, category);
				}
			});
		}
	}

	private void shareUsingIntent(JSONObject shareData, Spanned html, String packageId, String customType, String category)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, StringsLocalizer.Localize("Invite to my Dordanor moments"));
		// An HTML body goes out with the email type; otherwise the text is the "URL" value of the
		// share data, or empty if absent, typed as customType when given and plain text otherwise.
		if (html != null)
		{
			intent.putExtra(Intent.EXTRA_TEXT, html);
			intent.setType("message/rfc822");
		}
		else
		{
			intent.putExtra(Intent.EXTRA_TEXT, shareData.optString("URL"));
			intent.setType(customType != null ? customType : "text/plain");
		}
		// A package limits the chooser to that app's activities.
		if (packageId != null)
			intent.setPackage(packageId);

		if (category != null)
		{
			intent.addCategory(category);
		}

		// Reports the chosen target through IntentChosenBroadcast
		Intent callbackIntent = new Intent(getActivity(), IntentChosenBroadcast.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across shares; the
		// system fires it with EXTRA_CHOSEN_COMPONENT once the user picks a target.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		getActivity().startActivity(Intent.createChooser(intent, null, pendingIntent.getIntentSender()));
	}

	private void performShare(final Album album, final AnnotatedQuad quads[], final boolean asHTML, final SharePerformer performer)
	{
		// Requires the hosting activity to be a MainActivity, which supplies the cloud uploader.
		final CloudUploader cloudUploader = ((MainActivity)getActivity()).getCloudUploader();
		// Bound to the calling thread's looper, so the posted result, the stack change and the
		// chooser all run on that thread.
		final Handler handler = new Handler();
		final LoadingController loadingController = new LoadingController(getActivity());
		// Cancellation flag written by the back listener and read when the result is handled.
		final class State {
			boolean cancelled = false;
		};
		final State state = new State();
		final ShareSelectionController controller = this;
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs off the main thread while the loading screen shows; a null result means the
				// share could not be generated.
				final JSONObject shareData = cloudUploader.generateShare(album, quads, asHTML);
				Spanned html = null; 
				if (shareData != null && asHTML)
				{
					html = UIUtils.htmlToSpanned(shareData.optString("HTML"));
				}
				final Spanned finalHtml = html;
				// If back interrupted the thread, the result is discarded and nothing is posted;
				// interrupted() also clears the flag.
				if (!Thread.interrupted())
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Back already popped the loading screen and cancelled the share.
							if (state.cancelled) return;
							// Remove the loading screen pushed above this controller
							ControllerStack controllerStack = getControllerStack();
							controllerStack.popTo(controllerStack.indexOf(controller) - 1);
							if (shareData != null)
							{
								performer.doShare(shareData, finalHtml);
							}
							else if (!state.cancelled)
							{
								Toast.makeText(getActivity(), StringsLocalizer.Localize("Share failed"), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		},"ShareThread");
		// A daemon thread does not keep the process alive while a share is pending.
		thread.setDaemon(true);
		loadingController.setText(StringsLocalizer.Localize("Preparing a link with your photos..."));
		// Back stays enabled so the user can cancel the wait.
		loadingController.setBackDisabled(false);
		loadingController.setBackListener(new LoadingController.BackListener()
		{
			@Override
			public void onBack()
			{
				state.cancelled = true;
				thread.interrupt();
			}
		});
		// The loading screen is pushed before the thread starts, so the posted result always finds
		// it on the stack.
		getControllerStack().push(loadingController, ControllerStack.fadeTransition());
		thread.start();
	}

	@SuppressWarnings("WeakerAccess")
	public static class IntentChosenBroadcast extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String name = "Unknown";
			try
			{
				// A missing extra or a value that is not a ComponentName throws, and the name
				// stays "Unknown".
				name = ((ComponentName)intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)).getPackageName();
			}
			catch (Exception ignore)
			{}
			EventLogger.logEvent(getEventName(), "Target", name);
			// The success callback runs on the main thread and needs the current activity to be a
			// MainActivity.
			Promise.inMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					((MainActivity)BaseActivity.getCurrentActivity()).onSuccessfulShare();
				}
			});
		}

		/**
		 * Name under which the chosen target is logged; a subclass can override it.
		 */
		protected String getEventName()
		{
			return "SHARE_PHOTOS";
		}
	}

	/**
	 * Receives the generated share data on the main thread, with html set only for HTML shares.
	 */
	private interface SharePerformer
	{
		void doShare(JSONObject shareData, Spanned html);
	}
}
